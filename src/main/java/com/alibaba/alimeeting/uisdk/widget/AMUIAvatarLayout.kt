/*
 * Builds a composite avatar view by inflating the meeting avatar layout into itself at
 * construction, then hands out the inflated avatarView child through contentView, typed only as
 * Any.
 */
package com.alibaba.alimeeting.uisdk.widget

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import com.alibaba.alimeeting.uisdk.R

class AMUIAvatarLayout : RelativeLayout {

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        // With attachToRoot set to true, the inflated views become children of this RelativeLayout
        // directly, so nothing further has to add them.
        LayoutInflater.from(context).inflate(R.layout.layout_meeting_avatar, this, true)
    }

    @SuppressLint("WrongViewCast")
    fun contentView(): Any {
        return findViewById<View>(R.id.avatarView)
    }
}
