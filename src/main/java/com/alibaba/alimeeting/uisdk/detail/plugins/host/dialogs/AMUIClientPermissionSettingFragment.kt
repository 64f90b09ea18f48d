/*
 * Shows a bottom sheet where a host sets one meeting client's permissions to unmute audio, unmute
 * video and share the screen. The companion create method packs the client uuid, an optional list
 * of permissions to offer and a height config into the fragment arguments. onCreateDialog reads
 * them back into fields before onCreateView uses them, so the view setup relies on that call
 * order. initViews picks which switches to show, sets their titles and fills their states from the
 * host manager's callback. Confirm sends one setClientPermission request for each visible switch
 * and then closes the sheet.
 */
package com.alibaba.alimeeting.uisdk.detail.plugins.host.dialogs

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.isVisible
import com.alibaba.alimeeting.uisdk.R
import com.alibaba.alimeeting.uisdk.core.skeleton.AMUIFixedHeightBottomSheetFragment
import com.alibaba.alimeeting.uisdk.detail.AMUIManagerHolder
import com.alibaba.alimeeting.uisdk.utils.AMUISDKLogger
import com.alibaba.alimeeting.uisdk.utils.getBottomSheetHeight
import com.alibaba.alimeeting.uisdk.widget.MeetingConfigSwitchView
import com.obravex.meeting.api.host.AMSDKClientPermission
import com.obravex.meeting.api.host.AMSDKClientPermissionCallBack
import com.obravex.meeting.api.host.AMSDKPermission

class AMUIClientPermissionSettingFragment : AMUIFixedHeightBottomSheetFragment() {

    private var scrollEnabled: Boolean = false
    private var configPermissions: Array<AMSDKPermission>? = null
    private var clientPermission: AMSDKClientPermission? = null
    /**
     * Empty when the argument is missing; onCreateView then dismisses before any view setup.
     */
    private var clientUuid: String? = null

    init {
        // Set in the initializer so it is already in place when the base sheet's lifecycle
        // callbacks run.
        checkMaxHeight = true
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)

        // If the arguments are absent, these fall back to no scrolling and an empty uuid. The
        // permission list is null when it is absent or is not an Array of AMSDKPermission.
        scrollEnabled = arguments?.getBoolean(KEY_PARAM_SCROLL_ENABLE, false) ?: false
        clientUuid = arguments?.getString(KEY_PARAM_CLIENT_UUID, "") ?: ""
        configPermissions = arguments?.getSerializable(KEY_PARAM_PERMISSION) as? Array<AMSDKPermission>

        return dialog
    }

    //inflate content view
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val contentView = inflater.inflate(R.layout.layout_meeting_client_permission_settings, container, false)
        // A null or empty uuid closes the sheet at once and returns the unbound layout. This keeps
        // the clientUuid!! call in initViews from ever seeing null.
        if (TextUtils.isEmpty(clientUuid)) {
            dismiss()
            return contentView
        }
        initViews(contentView)
        initViewActions(contentView)

        return contentView
    }

    private fun initViewActions(contentView: View) {
        contentView.findViewById<TextView>(R.id.btnCancel).setOnClickListener {
            dismiss()
        }
        contentView.findViewById<TextView>(R.id.btnConfirm).setOnClickListener {
            val audioConfig = contentView.findViewById<MeetingConfigSwitchView>(R.id.configEnableAttendUnMuteAudio)
            val videoConfig = contentView.findViewById<MeetingConfigSwitchView>(R.id.configEnableAttendUnMuteVideo)
            val shareConfig = contentView.findViewById<MeetingConfigSwitchView>(R.id.configEnableAttendScreenShare)
            // A hidden switch yields null, and setClientPermission then skips that permission
            // instead of sending its state. For example, if only the audio switch is visible, one
            // request goes out for UnMuteAudio.
            val audioPermission = if (audioConfig.isVisible) audioConfig.configChecked() else null
            val videoPermission = if (videoConfig.isVisible) videoConfig.configChecked() else null
            val sharePermission = if (shareConfig.isVisible) shareConfig.configChecked() else null
            setClientPermission(audioPermission, videoPermission, sharePermission)
            // Dismisses right after the requests are issued; each request passes a null callback,
            // so its result is not observed here.
            dismiss()
        }
    }

    private fun setClientPermission(audioPermission: Boolean?, videoPermission: Boolean?, shareScreen: Boolean?) {
        // Nothing is sent if there is no current manager or host manager, or if getClient finds no
        // client for the uuid. Each non-null flag becomes its own request for that client.
        AMUIManagerHolder.curManager?.hostManager?.let { hostManager ->
            val client = AMUIManagerHolder.curManager?.getClient(clientUuid)
            client?.let {
                audioPermission?.let {
                    hostManager.setClientPermission(client.uuid, AMSDKPermission.UnMuteAudio, it, null)
                }
                videoPermission?.let {
                    hostManager.setClientPermission(client.uuid, AMSDKPermission.UnMuteVideo, it, null)
                }
                shareScreen?.let {
                    hostManager.setClientPermission(client.uuid, AMSDKPermission.ShareScreen, it, null)
                }
            }
        }
    }

    private fun initViews(contentView: View) {
        // A null list makes all three switches visible. A non-null list shows only the switches it
        // names and ignores other permission values; the rest keep the visibility set in the
        // layout, and an empty array turns none on.
        if (configPermissions == null) {
            contentView.findViewById<MeetingConfigSwitchView>(R.id.configEnableAttendUnMuteAudio).isVisible = true
            contentView.findViewById<MeetingConfigSwitchView>(R.id.configEnableAttendUnMuteVideo).isVisible = true
            contentView.findViewById<MeetingConfigSwitchView>(R.id.configEnableAttendScreenShare).isVisible = true
        } else {
            configPermissions?.let {
                it.forEach { permission ->
                    when (permission) {
                        AMSDKPermission.UnMuteAudio -> contentView.findViewById<MeetingConfigSwitchView>(R.id.configEnableAttendUnMuteAudio).isVisible = true
                        AMSDKPermission.UnMuteVideo -> contentView.findViewById<MeetingConfigSwitchView>(R.id.configEnableAttendUnMuteVideo).isVisible = true
                        AMSDKPermission.ShareScreen -> contentView.findViewById<MeetingConfigSwitchView>(R.id.configEnableAttendScreenShare).isVisible = true
                        else -> {
                        }
                    }
                }
            }
        }
        contentView.findViewById<MeetingConfigSwitchView>(R.id.configEnableAttendUnMuteAudio).setTitle(R.string.meeting_permission_setting_title_enable_unmute_audio)
        contentView.findViewById<MeetingConfigSwitchView>(R.id.configEnableAttendUnMuteVideo).setTitle(R.string.meeting_permission_setting_title_enable_unmute_video)
        contentView.findViewById<MeetingConfigSwitchView>(R.id.configEnableAttendScreenShare).setTitle(R.string.meeting_permission_setting_title_enable_screen_share)
        // The switch states come only from this callback. Until onSuccess runs, they keep their
        // layout state, so pressing confirm earlier sends that state. A failure is only logged and
        // leaves the switches unchanged.
        AMUIManagerHolder.curManager?.hostManager?.getClientPermission(clientUuid!!, object : AMSDKClientPermissionCallBack {
            override fun onSuccess(clientPermission: AMSDKClientPermission) {
                this@AMUIClientPermissionSettingFragment.clientPermission = clientPermission

                contentView.findViewById<MeetingConfigSwitchView>(R.id.configEnableAttendUnMuteAudio).setConfigChecked(clientPermission.unMuteAudio)
                contentView.findViewById<MeetingConfigSwitchView>(R.id.configEnableAttendUnMuteVideo).setConfigChecked(clientPermission.unMuteVideo)
                contentView.findViewById<MeetingConfigSwitchView>(R.id.configEnableAttendScreenShare).setConfigChecked(clientPermission.share)
            }

            override fun onFailed(code: String, errMsg: String?) {
                AMUISDKLogger.d(this, TAG, "getClientPermission failed, ${code}, ${errMsg}")
            }

        })
    }

    override fun getFragmentName(): String {
        return "PageClientPermissionSettings"
    }

    companion object {

        private const val TAG = "ClientPermissionSetting"
        private const val KEY_PARAM_SCROLL_ENABLE = "needScroll"
        private const val KEY_PARAM_CLIENT_UUID = "ClientUuid"
        private const val KEY_PARAM_PERMISSION = "permissionList"

        @JvmStatic
        fun create(context: Context,
                   clientUuid: String,
                   permissions: Array<AMSDKPermission>?
        ): AMUIClientPermissionSettingFragment {

            // The returned pxHeight is stored under the base class's KEY_PARAM_MAX_HEIGHT key, and
            // needScroll is stored under this class's scroll key, which onCreateDialog reads.
            val heightParamConfig = getBottomSheetHeight(context, 276)
            val clientPermissionFragment = AMUIClientPermissionSettingFragment()
            val bundle = Bundle()
            bundle.putInt(KEY_PARAM_MAX_HEIGHT, heightParamConfig.pxHeight)
            bundle.putBoolean(KEY_PARAM_SCROLL_ENABLE, heightParamConfig.needScroll)
            bundle.putString(KEY_PARAM_CLIENT_UUID, clientUuid)
            // A null array is stored as null and read back as null, so the sheet then offers all
            // three switches.
            bundle.putSerializable(KEY_PARAM_PERMISSION, permissions)
            clientPermissionFragment.arguments = bundle
            return clientPermissionFragment
        }
    }
}
