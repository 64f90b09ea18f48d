/*
 * Builds a settings row with a title text and an on/off switch, both inflated from a layout at
 * construction. Every accessor looks up configTitle or configSwitch by id on each call instead of
 * caching the view, so the inflated layout must contain both ids. Callers set the title from a
 * string or a resource, read or set the checked state, and attach a listener for user toggles.
 */
package com.alibaba.alimeeting.uisdk.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.CompoundButton
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import com.alibaba.alimeeting.uisdk.R

class MeetingConfigSwitchView : ConstraintLayout {

    constructor(context: Context?) : this(context, null)

    constructor(context: Context?, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        LayoutInflater.from(context).inflate(R.layout.layout_meeting_ui_config_setting, this, true)
    }

    /**
     * Passing null removes any listener set before.
     */
    fun setCheckedChangeListener(listener: CompoundButton.OnCheckedChangeListener?) {
        val switchView = findViewById<SwitchCompat>(R.id.configSwitch)
        switchView.setOnCheckedChangeListener(listener)
    }

    fun setTitle(title: String) {
        val titleView = findViewById<TextView>(R.id.configTitle)
        titleView.text = title
    }

    /**
     * Resolves the resource through this view's context, then uses the plain-string overload.
     */
    fun setTitle(@StringRes res: Int) {
        setTitle(context.getString(res))
    }

    /**
     * Setting the state from code also calls any registered OnCheckedChangeListener when the value
     * actually changes, as CompoundButton does.
     */
    fun setConfigChecked(isChecked: Boolean) {
        val switchView = findViewById<SwitchCompat>(R.id.configSwitch)
        switchView.isChecked = isChecked
    }

    fun configChecked(): Boolean {
        val switchView = findViewById<SwitchCompat>(R.id.configSwitch)
        return switchView.isChecked
    }
}
