/*
 * Shows a bottom sheet where the meeting host can mute every non-publisher client, lock or unlock
 * the meeting, and switch four attendee permissions. onCreateView inflates the layout, then
 * initViews copies the current state into the widgets and initViewActions attaches handlers that
 * call the host manager. Permissions arrive asynchronously through a callback, while the lock
 * state is read directly from the current manager. initViews runs again after a successful lock or
 * unlock, and on each lock-status event received while the fragment is resumed. The create factory
 * passes the sheet height and the scroll flag through arguments, and onCreateDialog reads the flag
 * back into scrollEnabled.
 */
package com.alibaba.alimeeting.uisdk.detail.plugins.host.dialogs

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView

import androidx.lifecycle.Observer

import com.alibaba.alimeeting.uisdk.R
import com.alibaba.alimeeting.uisdk.core.AMUIPageTrace
import com.alibaba.alimeeting.uisdk.core.skeleton.AMUIFixedHeightBottomSheetFragment
import com.alibaba.alimeeting.uisdk.detail.AMUIManagerHolder
import com.alibaba.alimeeting.uisdk.event.AMUIEventBus
import com.alibaba.alimeeting.uisdk.event.AMUIMeetingLockStatusEvent
import com.alibaba.alimeeting.uisdk.utils.getBottomSheetHeight
import com.alibaba.alimeeting.uisdk.utils.shouldMuteAllClient
import com.alibaba.alimeeting.uisdk.utils.AMUISDKLogger
import com.alibaba.alimeeting.uisdk.widget.MeetingConfigSwitchView
import com.obravex.meeting.api.AMSDKActionCallBack
import com.obravex.meeting.api.host.AMSDKMeetingPermission
import com.obravex.meeting.api.host.AMSDKMeetingPermissionCallBack
import com.obravex.meeting.api.host.AMSDKPermission

class AMUIHostMeetingSettingsFragment : AMUIFixedHeightBottomSheetFragment() {
    init {
        checkMaxHeight = true
    }

    companion object {

        private const val KEY_PARAM_SCROLL_ENABLE = "needScroll"

        @JvmStatic
        fun create(context: Context): AMUIHostMeetingSettingsFragment {
            // The result gives both the pixel height, stored under KEY_PARAM_MAX_HEIGHT, and
            // whether the content needs scrolling. Keeping both in arguments lets them survive
            // fragment recreation.
            val param = getBottomSheetHeight(context, 372)
            return AMUIHostMeetingSettingsFragment().apply {
                arguments = Bundle().apply {
                    putInt(KEY_PARAM_MAX_HEIGHT, param.pxHeight)
                    putBoolean(KEY_PARAM_SCROLL_ENABLE, param.needScroll)
                }
            }
        }
    }

    /**
     * Stays false until onCreateDialog reads the arguments. The scroll touch listener reads it on
     * every touch, not once.
     */
    private var scrollEnabled = false

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // getBoolean on a null arguments bundle gives a null receiver, so the elvis makes
        // scrollEnabled false when no arguments were set.
        arguments?.getBoolean(KEY_PARAM_SCROLL_ENABLE, false).apply {
            scrollEnabled = this ?: false
        }
        return dialog
    }

    /**
     * The event payload is ignored and state is reread from the manager. The view is null once the
     * view is destroyed, so a late event does nothing.
     */
    private val lockStatusEventReceiver = Observer<AMUIMeetingLockStatusEvent> {
        view?.apply {
            initViews(this)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView =
                inflater.inflate(R.layout.layout_meeting_host_settings, container, false)
        // Widget state is filled first, and click and switch handlers are attached only afterwards
        // in initViewActions.
        initViews(rootView)
        initViewActions(rootView)
        return rootView
    }

    private fun initViews(contentView: View) {
        val curManager = AMUIManagerHolder.curManager
        curManager?.apply {
            this.hostManager?.apply {
                //update permission
                this.getMeetingPermission(object : AMSDKMeetingPermissionCallBack {
                    override fun onSuccess(permission: AMSDKMeetingPermission) {
                        // Each switch is set to the negation of its permission field. For example,
                        // unMuteAudio = true leaves the unmute-audio switch unchecked.
                        contentView.findViewById<MeetingConfigSwitchView>(R.id.configEnableAttendUnMuteAudio).setConfigChecked(!permission.unMuteAudio)
                        contentView.findViewById<MeetingConfigSwitchView>(R.id.configEnableAttendUnMuteVideo).setConfigChecked(!permission.unMuteVideo)
                        contentView.findViewById<MeetingConfigSwitchView>(R.id.configEnableAttendScreenShare).setConfigChecked(!permission.share)
                        contentView.findViewById<MeetingConfigSwitchView>(R.id.configEnableAttendChat).setConfigChecked(!permission.chat)
                    }

                    // On failure the switches keep whatever state they already had.
                    override fun onFailed(code: String, errMsg: String?) {}
                })
            }
        }

        val iconMuteAll = contentView.findViewById<ImageView>(R.id.iconMuteAll)
        // This is evaluated on every initViews call, so a later refresh can enable the icon again
        // after a mute-all tap disabled it.
        iconMuteAll.isEnabled = shouldMuteAllClient()
        //是否已经锁定
        val meetingLocked = AMUIManagerHolder.curManager?.isMeetingLocked ?: false

        AMUISDKLogger.d(this, "MeetingMasterSettings", "AMSDKMasterManager set iconChangeLockStatus $meetingLocked")
        // A null manager or null lock flag counts as unlocked. The icon's selected state mirrors
        // the lock, and the text names the action a tap will perform: unlock when locked, lock
        // otherwise.
        contentView.findViewById<ImageView>(R.id.iconChangeLockStatus).apply {
            isSelected = meetingLocked
        }
        if (meetingLocked) {
            contentView.findViewById<TextView>(R.id.txtChangeLockStatus).setText(R.string.meeting_action_unlock_meeting)
        } else {
            contentView.findViewById<TextView>(R.id.txtChangeLockStatus).setText(R.string.meeting_action_lock_meeting)
        }
        contentView.findViewById<MeetingConfigSwitchView>(R.id.configEnableAttendUnMuteAudio).setTitle(R.string.meeting_permission_setting_title_enable_unmute_audio)

        contentView.findViewById<MeetingConfigSwitchView>(R.id.configEnableAttendUnMuteVideo).setTitle(R.string.meeting_permission_setting_title_enable_unmute_video)

        contentView.findViewById<MeetingConfigSwitchView>(R.id.configEnableAttendScreenShare).setTitle(R.string.meeting_permission_setting_title_enable_screen_share)

        contentView.findViewById<MeetingConfigSwitchView>(R.id.configEnableAttendChat).setTitle(R.string.meeting_permission_setting_title_enable_chat)

        // Only the chat row's separator is hidden; the other three rows keep theirs.
        contentView.findViewById<MeetingConfigSwitchView>(R.id.configEnableAttendChat).findViewById<View>(R.id.itemSeparator).visibility =
            View.GONE
    }

    private fun initViewActions(parent: View) {
        // Mutes the audio of every client whose isPublisher is false, passing a null callback so
        // no per-client result is seen. The icon is then disabled and the tap is traced, whatever
        // happened to the mute calls.
        parent.findViewById<ImageView>(R.id.iconMuteAll).setOnClickListener {
            AMUIManagerHolder.curManager?.apply {
                allClients?.apply {
                    for (client in this) {
                        if (!client.isPublisher) {
                            client.muteAudio(true, null)
                        }
                    }
                }
            }
            parent.findViewById<ImageView>(R.id.iconMuteAll).isEnabled = false
            AMUIPageTrace.onPageEvent(getFragmentName(), "tapMuteAll")
        }

        parent.findViewById<ImageView>(R.id.iconChangeLockStatus).setOnClickListener {
            AMUIManagerHolder.curManager?.apply {
                val hostManager = this.hostManager
                val meetingLocked = isMeetingLocked
                // A null lock flag is treated as unlocked, so tapping then tries to lock the
                // meeting.
                if (meetingLocked ?: false) {
                    hostManager.unlockMeeting(object : AMSDKActionCallBack {
                        override fun onFailed(errCode: String, errorMsg: String?) {
                        }

                        //成功后刷新图标
                        override fun onSuccess() {
                            // A failed call leaves the icon and text unchanged. The null check on
                            // view skips the refresh if the view is already gone when the callback
                            // arrives.
                            view?.apply {
                                initViews(this)
                            }
                        }
                    })
                } else {
                    hostManager.lockMeeting(object : AMSDKActionCallBack {
                        override fun onFailed(errCode: String, errorMsg: String?) {
                        }

                        //成功后刷新图标
                        override fun onSuccess() {
                            view?.apply {
                                initViews(this)
                            }
                        }
                    })
                }
            }
        }

        // Each switch gets its own listener bound to one AMSDKPermission. The checked value is
        // sent as is, without the negation used when the switches are filled.
        parent.findViewById<MeetingConfigSwitchView>(R.id.configEnableAttendUnMuteAudio).setCheckedChangeListener(ConfigCheckChangeListener(AMSDKPermission.UnMuteAudio))
        parent.findViewById<MeetingConfigSwitchView>(R.id.configEnableAttendUnMuteVideo).setCheckedChangeListener(ConfigCheckChangeListener(AMSDKPermission.UnMuteVideo))
        parent.findViewById<MeetingConfigSwitchView>(R.id.configEnableAttendScreenShare).setCheckedChangeListener(ConfigCheckChangeListener(AMSDKPermission.ShareScreen))
        parent.findViewById<MeetingConfigSwitchView>(R.id.configEnableAttendChat).setCheckedChangeListener(ConfigCheckChangeListener(AMSDKPermission.Chat))

        //scroll
        parent.findViewById<ScrollView>(R.id.scrollContent).setOnTouchListener { v, event ->
            parent.findViewById<ScrollView>(R.id.scrollContent).requestDisallowInterceptTouchEvent(scrollEnabled)
            // When scrollEnabled is true the call above asks ancestors, such as the bottom sheet,
            // not to intercept this touch. Returning false still lets the ScrollView handle the
            // event itself.
            false
        }
    }

    /**
     * Has no reference to the fragment and reads the current manager on every change, so one
     * instance per permission is enough. Both success and failure results are ignored.
     */
    private class ConfigCheckChangeListener(val permission: AMSDKPermission) : CompoundButton.OnCheckedChangeListener {
        override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
            AMUIManagerHolder.curManager?.apply {
                hostManager?.setMeetingPermission(permission, isChecked, object : AMSDKActionCallBack {
                    override fun onSuccess() {
                    }

                    override fun onFailed(errCode: String, errorMsg: String?) {
                    }
                })
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // observeForever has no lifecycle owner, so lock events are received only between this
        // call and the removal in onPause. Events sent while paused never reach initViews.
        AMUIEventBus.meetingLockStatusEvent().observeForever(lockStatusEventReceiver)
    }

    override fun onPause() {
        super.onPause()
        // Without this removal, the fragment would keep being called back after it leaves the
        // screen.
        AMUIEventBus.meetingLockStatusEvent().removeObserver(lockStatusEventReceiver)
    }

    /**
     * The sheet and the dialog both use the same invite bottom-sheet style.
     */
    override fun getSheetTheme(): Int {
        return R.style.AliMeetingUI_BottomSheet_Invite
    }

    override fun getTheme(): Int {
        return R.style.AliMeetingUI_BottomSheet_Invite
    }

    /**
     * This name labels the page events sent to AMUIPageTrace, such as the mute-all tap.
     */
    override fun getFragmentName(): String {
        return "PageHostMeetingSettings"
    }
}
