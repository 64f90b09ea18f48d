/*
 * A member-list tab header that inflates its own layout, which has a title, a "new" badge and a
 * selection indicator. The selected state is not stored in a field. It lives in the indicator's
 * visibility: setItemSelect writes it and isItemSelected reads it back. Selecting a tab also hides
 * its badge.
 */
package com.alibaba.alimeeting.uisdk.detail.widget

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import com.alibaba.alimeeting.uisdk.R
import com.alibaba.alimeeting.uisdk.utils.dpToPx

class AMUIMemberListTabItemView(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) :
    RelativeLayout(context, attrs, defStyleAttr) {
    constructor(context: Context?, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context?) : this(context, null)

    init {
        LayoutInflater.from(context).inflate(R.layout.layout_meeting_member_list_tab_item, this, true)
        // 16dp of horizontal padding, converted to pixels for the current screen density.
        val padding = dpToPx(context, 16)
        setPadding(padding, 0, padding, 0)
        // This is deferred with post because layoutParams is null until a parent has added the
        // view. The height is then changed on the existing params object.
        post {
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
        }
    }

    fun setTitle(@StringRes resId: Int) {
        // Each call looks the view up again by id, and so do the other setters.
        findViewById<TextView>(R.id.tabTitle).setText(resId)
    }

    fun showNewFlag(show: Boolean) {
        if (show) {
            findViewById<View>(R.id.tabNewFlag).visibility = View.VISIBLE
        } else {
            findViewById<View>(R.id.tabNewFlag).visibility = View.GONE
        }
    }

    /**
     * The same color tints both the indicator and the title so they stay in step.
     */
    fun setItemSelect(select: Boolean) {
        val color = if (select) {
            ContextCompat.getColor(context, R.color.meeting_member_list_tab_select)
        } else {
            ContextCompat.getColor(context, R.color.meeting_member_list_tab_unSelect)
        }
        findViewById<View>(R.id.tabSelectFlag).setBackgroundColor(color)
        findViewById<TextView>(R.id.tabTitle).setTextColor(color)
        if (select) {
            findViewById<View>(R.id.tabSelectFlag).visibility = View.VISIBLE
            showNewFlag(false)
        } else {
            // INVISIBLE rather than GONE keeps the indicator's space, so the tab does not change
            // size when selection moves.
            findViewById<View>(R.id.tabSelectFlag).visibility = View.INVISIBLE
        }
    }

    fun isItemSelected(): Boolean {
        // This only reflects the last setItemSelect call. It is false before the first call if the
        // layout starts with the indicator hidden.
        return findViewById<View>(R.id.tabSelectFlag).visibility == View.VISIBLE
    }

    fun setOrientation(start: Boolean) {
        // true aligns the children to the start edge and false to the end edge, using
        // RelativeLayout's horizontal gravity.
        if (start) {
            setHorizontalGravity(Gravity.START)
        } else {
            setHorizontalGravity(Gravity.END)
        }
    }
}
