/*
 * Shows a bottom sheet of actions for one meeting client and forwards the chosen action to a
 * listener. The caller sets the client with setData and the listener with setClickListener before
 * the view is created, because onCreateView builds the menu at once from mClient.
 * getOperationMenus decides which actions appear from several inputs: whether the client is the
 * publisher, whether it is online, the manager's host mode and permission settings, and phone
 * attributes. A row click calls the listener for its action type and then dismisses the sheet,
 * while the cancel button only dismisses it.
 */
package com.alibaba.alimeeting.uisdk.detail.plugins.member

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import com.alibaba.alimeeting.uisdk.R
import com.alibaba.alimeeting.uisdk.core.skeleton.AMUIFixedHeightBottomSheetFragment
import com.alibaba.alimeeting.uisdk.detail.AMUIManagerHolder
import com.alibaba.alimeeting.uisdk.detail.utils.AMUIMeetingConfigHelper
import com.alibaba.alimeeting.uisdk.detail.utils.AMUIMeetingUtils
import com.alibaba.alimeeting.uisdk.utils.getClientName
import com.obravex.meeting.api.member.AMSDKCallType
import com.obravex.meeting.api.member.AMSDKClientType
import com.obravex.meeting.api.member.AMSDKMeetingClient

class AMUIMemberOperateMenuFragment : AMUIFixedHeightBottomSheetFragment() {

    private var mContentView: View? = null

    private var mClient: AMSDKMeetingClient? = null

    /**
     * Set to true once an offline client has an extensionPhone attribute, and read right after to
     * pick the cell phone row's title; nothing in this class resets it, so it stays true for later
     * menu builds on this instance.
     */
    var mHasAlilang: Boolean = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mContentView = inflater.inflate(R.layout.layout_meeting_member_operate_fragment, container, false)
        mContentView?.also {
            initViews(it, inflater)
        }
        return mContentView
    }

    private var mClickListener: IAMUIMemberMenuClickListener? = null

    /**
     * Action kinds a row can carry; the click handler maps each to a listener call, with the MUTE
     * pair and the HANGUP pair sharing one call each.
     */
    private enum class AMUIOperateMenu {
        MUTE_HIM,
        HANGUP_HIM,
        CALL_PHONE,
        CALL_ALILANG,
        MUTE_SELF,
        HANGUP_SELF,
        CANCEL_CALL,
        CHANGE_MASTER_PERMISSION,
        SET_CLIENT_PERMISSION,
    }


    fun setClickListener(listener: IAMUIMemberMenuClickListener?) {
        this.mClickListener = listener
    }

    fun setData(client: AMSDKMeetingClient?) {
        this.mClient = client
    }

    /**
     * Runs from onCreateView with the freshly inflated layout, so mClient must already be set. A
     * null client, null context, missing current manager or an empty action list calls
     * dismissAllowingStateLoss and returns before the title and cancel button are set up.
     */
    private fun initViews(parent: View, inflater: LayoutInflater) {
        val title = parent.findViewById<TextView>(R.id.userName)
        val cancel = parent.findViewById<TextView>(R.id.btnCancel)
        val menus = getOperationMenus(parent.context, mClient)
        if (menus.isNullOrEmpty()) {
            dismissAllowingStateLoss()
            return
        }
        // Each row is inflated against menuContainer only for its layout params and is attached by
        // addView at the end of the loop, after its title, color and click handler are set, so
        // rows appear in list order.
        menus.forEach { menuItem ->
            val itemView = inflater.inflate(
                    R.layout.layout_meeting_menu_item,
                    parent.findViewById<LinearLayout>(R.id.menuContainer),
                    false
            )
            itemView.findViewById<TextView>(R.id.itemTitle).also {
                it.text = menuItem.title
            }
            itemView.findViewById<TextView>(R.id.itemTitle).also {
                it.setTextColor(menuItem.titleColor)
            }
            // If mClient or mClickListener is null the click calls nothing but still dismisses the
            // sheet.
            itemView.setOnClickListener {
                mClient?.also { client ->
                    mClickListener?.also { listener ->
                        when (menuItem.type) {
                            AMUIOperateMenu.MUTE_HIM, AMUIOperateMenu.MUTE_SELF -> {
                                // Passes the current isAudioOn as the listener's second argument
                                // for both the local and remote mute rows.
                                listener.muteClient(client, client.isAudioOn)
                            }
                            AMUIOperateMenu.CALL_PHONE -> {
                                listener.callClient(client, AMSDKCallType.CELL_PHONE)
                            }
                            AMUIOperateMenu.HANGUP_HIM, AMUIOperateMenu.HANGUP_SELF -> {
                                listener.hangUpClient(client)
                            }
                            AMUIOperateMenu.CALL_ALILANG -> {
                                listener.callClient(client, AMSDKCallType.EXTENSION_PHONE)
                            }
                            AMUIOperateMenu.CANCEL_CALL->{
                                listener.stopCalling(client)
                            }
                            AMUIOperateMenu.SET_CLIENT_PERMISSION -> {
                                listener.startSetClientPermission(client)
                            }
                            AMUIOperateMenu.CHANGE_MASTER_PERMISSION -> {
                                listener.changeClientMasterPermission(client)
                            }
                        }
                    }
                }
                dismiss()
            }
            parent.findViewById<LinearLayout>(R.id.menuContainer).addView(itemView)
        }
        // Phone users get their name inside the phone-user title format, and everyone else gets
        // the plain client name; with no client the title keeps its layout text.
        mClient?.also { client ->
            if(AMUIMeetingUtils.isPhoneUser(client)) {
                title.text = title.context.getString(R.string.meeting_member_operation_title_phone_user,client.getClientName())
            } else {
                title.text = client.getClientName()
            }
        }
        cancel.setOnClickListener {
            dismiss()
        }
    }

    /**
     * Returns null when the client, the context or the current manager is missing. Otherwise it
     * returns a list in display order that may be empty, for example for an online remote client
     * in host mode when the local user lacks host permission.
     */
    private fun getOperationMenus(context: Context?, client: AMSDKMeetingClient?): List<AMUIOperateMenuItem>? {
        if (client == null || context == null) return null
        val list: MutableList<AMUIOperateMenuItem>
        val manager = AMUIManagerHolder.curManager ?: return null

        // Resolves the title string and color from the context right away, so each item holds
        // final text and a color int; rows given no color use meeting_member_list_add.
        fun createMenu(
                menu: AMUIOperateMenu,
                @StringRes titleRes: Int,
                @ColorRes titleColor: Int = R.color.meeting_member_list_add
        ): AMUIOperateMenuItem {
            return AMUIOperateMenuItem(
                    menu,
                    context.getString(titleRes),
                    ContextCompat.getColor(context, titleColor)
            )
        }

        list = mutableListOf()
        // Branches are tried in order: the local publisher first, whatever its online state, then
        // online remote clients, then every other client. That last group gets call rows only from
        // its extensionPhone and cellPhone attributes, so with neither set the list is empty and
        // the sheet closes.
        when {
            // 是自己，静音与挂断
            client.isPublisher -> {
                // The title reads mute while audio is on and quit-mute otherwise; the same rule
                // titles the MUTE_HIM rows below.
                list.add(
                        createMenu(
                                AMUIOperateMenu.MUTE_SELF,
                                titleRes = if (client.isAudioOn) {
                                    R.string.meeting_member_menu_mute_self
                                } else {
                                    R.string.meeting_quit_mute
                                }
                        )
                )
                list.add(
                        createMenu(
                                AMUIOperateMenu.HANGUP_SELF,
                                R.string.meeting_member_menu_hangup_self,
                                R.color.meeting_member_actions_positive
                        )
                )
            }
            // 是其他用户且在线
            client.isOnline -> {
                when {
                    // In host mode nothing is listed unless
                    // AMUIMeetingConfigHelper.hasHostPermission() is true; then the order is mute,
                    // any master or permission rows, then hangup.
                    manager.isHostEnabled -> {
                        if (AMUIMeetingConfigHelper.hasHostPermission()) {
                            list.add(
                                    createMenu(
                                            AMUIOperateMenu.MUTE_HIM,
                                            titleRes = if (client.isAudioOn) R.string.meeting_member_menu_mute_hime else R.string.meeting_quit_mute
                                    )
                            )
                            // Phone users never get master or permission rows. A client that is
                            // already host can only be demoted, and only when the local publisher
                            // is the creator; any other client gets both the set-as-master and
                            // set-permission rows.
                            if (!AMUIMeetingUtils.isPhoneUser(client)) {
                                if (client.isHost) {
                                    val publisher = AMUIManagerHolder.curManager?.publisherClient
                                    if (publisher != null && publisher.isCreator) {
                                        // 授权操作
                                        list.add(
                                                createMenu(AMUIOperateMenu.CHANGE_MASTER_PERMISSION, R.string.meeting_action_set_as_not_master)
                                        )
                                    }
                                } else {
                                    list.add(
                                            createMenu(
                                                    AMUIOperateMenu.CHANGE_MASTER_PERMISSION,
                                                    titleRes = R.string.meeting_action_set_as_master
                                            )
                                    )
                                    list.add(
                                            createMenu(
                                                    AMUIOperateMenu.SET_CLIENT_PERMISSION,
                                                    titleRes = R.string.meeting_action_set_client_permission
                                            )
                                    )
                                }

                            }
                            list.add(
                                    createMenu(
                                            AMUIOperateMenu.HANGUP_HIM,
                                            R.string.meeting_member_menu_hangup_him,
                                            R.color.meeting_member_actions_positive
                                    )
                            )
                        }
                    }
                    else -> {
                        // Outside host mode the local user counts as host only if the publisher is
                        // the creator, and a null publisher counts as not host. For example, a
                        // non-creator with onlyHostCanMuteAudio true and onlyHostCanHangUpClient
                        // false sees cancel-call (when the client is ringing) and hangup, but no
                        // mute row.
                        val isHost = manager.publisherClient?.isCreator == true
                        if (client.isRinging) {
                            if (isHost || !AMUIMeetingConfigHelper.onlyHostCanHangUpClient()) {
                                list.add(
                                        createMenu(
                                                AMUIOperateMenu.CANCEL_CALL,
                                                R.string.meeting_member_menu_stop_call
                                        )
                                )
                            }
                        }
                        if (isHost || !AMUIMeetingConfigHelper.onlyHostCanMuteAudio()) {
                            list.add(
                                    createMenu(
                                            AMUIOperateMenu.MUTE_HIM,
                                            titleRes = if (client.isAudioOn) R.string.meeting_member_menu_mute_hime else R.string.meeting_quit_mute
                                    )
                            )
                        }
                        if (isHost || !AMUIMeetingConfigHelper.onlyHostCanHangUpClient()) {
                            list.add(
                                    createMenu(
                                            AMUIOperateMenu.HANGUP_HIM,
                                            R.string.meeting_member_menu_hangup_him,
                                            R.color.meeting_member_actions_positive
                                    )
                            )
                        }
                    }
                }

            }

            else -> {
                // 不在线
                if (!TextUtils.isEmpty(client.getAttribute("extensionPhone"))) {
                    // Set before the cell phone row is built so that row can pick its title.
                    // Meeting rooms get the room-call title on this row and other client types the
                    // extension-call title.
                    mHasAlilang = true
                    list.add(
                            createMenu(
                                    AMUIOperateMenu.CALL_ALILANG,
                                    titleRes = if (client.clientType == AMSDKClientType.TYPE_MEETING_ROOM) R.string.meeting_member_menu_call_room else R.string.meeting_member_menu_call_alilang
                            )
                    )
                }
                if (!TextUtils.isEmpty(client.getAttribute("cellPhone"))) {
                    // With both attributes set, this row follows the extension row and uses the
                    // call-phone title. With only cellPhone set it uses the call-him title, unless
                    // mHasAlilang is still true from an earlier build.
                    list.add(
                            createMenu(
                                    AMUIOperateMenu.CALL_PHONE,
                                    titleRes = if (!mHasAlilang) R.string.meeting_member_menu_call_him else R.string.meeting_member_menu_call_phone
                            )
                    )
                }
            }
        }
        return list
    }


    override fun getFragmentName(): String {
        return "PageClientOperation"
    }

    /**
     * Holds one row's action type with its already resolved title text and color int.
     */
    private class AMUIOperateMenuItem(
            val type: AMUIOperateMenu,
            val title: String,
            val titleColor: Int
    )
}
