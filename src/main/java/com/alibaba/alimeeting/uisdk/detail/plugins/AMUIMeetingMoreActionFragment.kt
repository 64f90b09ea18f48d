/*
 * Builds a bottom-sheet menu whose rows are decided once, in onCreateView, from the arguments
 * packed by create and from global state (the current presenter and AMUIMeetingConfigHelper). Each
 * row is added through addItem, which runs the row's action and then dismisses the sheet. Clicks
 * reach the page through the listener given to setClickListener; with no listener, a tap only
 * closes the sheet.
 */
package com.alibaba.alimeeting.uisdk.detail.plugins

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.alibaba.alimeeting.uisdk.R
import com.alibaba.alimeeting.uisdk.core.skeleton.AMUIFixedHeightBottomSheetFragment
import com.alibaba.alimeeting.uisdk.detail.AMUIManagerHolder
import com.alibaba.alimeeting.uisdk.detail.IAMUIMeetingControlClickListener
import com.alibaba.alimeeting.uisdk.detail.plugins.host.dialogs.AMUIHostMeetingSettingsFragment
import com.alibaba.alimeeting.uisdk.detail.utils.AMUIMeetingConfigHelper

/**
 * The More sheet of the meeting page: data saver and beauty (with video), call all (when calling
 * is offered) and, for a host, the host settings. Every item closes the sheet.
 */
class AMUIMeetingMoreActionFragment : AMUIFixedHeightBottomSheetFragment() {

    companion object {
        /**
         * Argument keys; create writes them and onCreateView reads them.
         */
        private const val KEY_VIDEO_DISABLED = "videoDisabled"
        private const val KEY_SAVE_FLOW_OPEN = "saveFlowOpen"

        @JvmStatic
        fun create(context: Context, videoDisabled: Boolean, saveFlowOpen: Boolean): AMUIMeetingMoreActionFragment {
            return AMUIMeetingMoreActionFragment().apply {
                arguments = Bundle().apply {
                    putBoolean(KEY_VIDEO_DISABLED, videoDisabled)
                    putBoolean(KEY_SAVE_FLOW_OPEN, saveFlowOpen)
                }
            }
        }
    }

    private var mClickListener: IAMUIMeetingControlClickListener? = null

    /**
     * Returns this so it can be chained after create.
     */
    fun setClickListener(listener: IAMUIMeetingControlClickListener?): AMUIMeetingMoreActionFragment {
        mClickListener = listener
        return this
    }

    override fun getFragmentName(): String = "PageMoreAction"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Reuses the member-operate sheet layout, with its title set to More.
        val contentView = inflater.inflate(R.layout.layout_meeting_member_operate_fragment, container, false)
        contentView.findViewById<TextView>(R.id.userName).setText(R.string.meeting_action_more)
        val menuContainer = contentView.findViewById<LinearLayout>(R.id.menuContainer)
        // Missing arguments read as false, so the video rows are shown.
        val videoDisabled = arguments?.getBoolean(KEY_VIDEO_DISABLED, false) ?: false
        val presenter = AMUIManagerHolder.curDetailPresenter
        if (!videoDisabled) {
            val saveFlowOpen = arguments?.getBoolean(KEY_SAVE_FLOW_OPEN, false) ?: false
            // The title reflects the state passed at creation and is not refreshed while the sheet
            // is open.
            addItem(inflater, menuContainer,
                if (saveFlowOpen) R.string.meeting_saveflow_toast_open else R.string.meeting_saveflow_toast_close) {
                mClickListener?.onOpenSaveFlowClick()
            }
            // With no current presenter the beauty row is left out.
            if (presenter?.isBeautifyEnable() == true) {
                addItem(inflater, menuContainer,
                    if (presenter.isBeautifyOpen()) R.string.meeting_beauty_switch_on else R.string.meeting_beauty_switch_off) {
                    mClickListener?.onOpenBeautifyModeClick()
                }
            }
        }
        if (AMUIMeetingConfigHelper.canCallMember()) {
            addItem(inflater, menuContainer, R.string.meeting_more_action_call_all) {
                mClickListener?.onCallAllMemberClick()
            }
        }
        if (AMUIMeetingConfigHelper.isHostEnabled() && AMUIMeetingConfigHelper.hasHostPermission()) {
            addItem(inflater, menuContainer, R.string.meeting_host_settings_title) {
                // Opens nothing when the fragment is no longer attached to an activity.
                activity?.let { AMUIHostMeetingSettingsFragment.create(it).safeShow(it, "host_settings") }
            }
        }
        contentView.findViewById<View>(R.id.btnCancel).setOnClickListener { dismiss() }
        return contentView
    }

    private fun addItem(inflater: LayoutInflater, container: LinearLayout, titleRes: Int, action: () -> Unit) {
        val itemView = inflater.inflate(R.layout.layout_meeting_menu_item, container, false)
        itemView.findViewById<TextView>(R.id.itemTitle).setText(titleRes)
        itemView.setOnClickListener {
            // The action runs before the dismiss.
            action()
            dismiss()
        }
        container.addView(itemView)
    }
}
