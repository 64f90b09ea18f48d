package com.alibaba.alimeeting.uisdk.detail

import android.text.TextUtils
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.alibaba.alimeeting.uisdk.R
import com.alibaba.alimeeting.uisdk.core.skeleton.AMUIMeetingBaseActivity
import com.alibaba.alimeeting.uisdk.detail.plugins.AMUILeaveMeetingFragment
import com.alibaba.alimeeting.uisdk.detail.plugins.emoji.IAMUIEmojiSelectListener
import com.alibaba.alimeeting.uisdk.detail.utils.AMUIMeetingUtils
import com.alibaba.alimeeting.uisdk.detail.widget.AMUIBeautifySwitcher
import com.alibaba.alimeeting.uisdk.detail.widget.AMUIMeetingTipsView
import com.alibaba.alimeeting.uisdk.detail.widget.AMUIRenderListAdapter
import com.alibaba.alimeeting.uisdk.utils.bindClientAvatar
import com.alibaba.alimeeting.uisdk.utils.getClientName
import com.alibaba.alimeeting.uisdk.utils.showMeetingToast
import com.alibaba.alimeeting.uisdk.widget.AMUIAvatarLayout
import com.obravex.meeting.api.AMSDKNetworkStatus
import com.obravex.meeting.api.member.AMSDKClientType
import com.obravex.meeting.api.member.AMSDKMeetingClient
import com.obravex.meeting.api.member.AMSDKStatusEvent
import com.obravex.meeting.api.render.AMSDKTextureRenderView

class AMUIMeetingDetailActivity : AMUIMeetingBaseActivity(), IAMUIMeetingDetailView,
    IAMUIMeetingControlClickListener, AMUIRenderListAdapter.IAMUIRenderListClickListener,
    AMUILeaveMeetingFragment.IAMUILeaveMeetingListener, AMUIBeautifySwitcher.IAMUISwitchStateChangeListener,
    IAMUIEmojiSelectListener {

    private var mFSAvatarContainer: View? = null
    private var mFSAvatarView: AMUIAvatarLayout? = null
    private var mFSRenderView: AMSDKTextureRenderView? = null
    private var mFullScreenClient: AMSDKMeetingClient? = null

    private var mMainSpeaker: AMSDKMeetingClient? = null
    private var mMainSpeakerLy: ConstraintLayout? = null
    private var mMainSpeakerTxt: TextView? = null
    private var mRenderListAdapter: AMUIRenderListAdapter? = null

    private lateinit var meetingDetailPresenter: AMUIMeetingDetailPresenter

    private lateinit var mMeetingTopTipView : AMUIMeetingTipsView

    /**
     * 用户在线状态变化，比如加入会议，或者离开会议
     */
    override fun onClientOnlineStatusChange(client: AMSDKMeetingClient, event: AMSDKStatusEvent, onlineCount: Int, offlineCount: Int) {
        if (client.isOnline) {
            checkMeetingJoinedUI()
            if (client.clientType == AMSDKClientType.TYPE_SCREEN_SHARE) {
                makeClientFullScreen(client)
                showShareScreenToast(client)
            } else {
                // Save-flow mode turns video off for every new non-screen-share client. Otherwise
                // remote clients get video on only when the join config enables video. The !!
                // throws if there is no current join config.
                if (meetingDetailPresenter.saveFlowModeOpen)
                    client.enableVideo(false,null)
                else if(!client.isPublisher && AMUIManagerHolder.getCurJoinConfig()!!.enableVideo)
                    client.enableVideo(true,null)

                // 不是自己或者 MCU 才显示
                showJoinToast(client)
            }
            // In MCU mode the client goes through addMCUClient instead of the render list.
            if (meetingDetailPresenter.isMcu()) {
                addMCUClient(client)
            } else {
                mRenderListAdapter!!.addUser(client)
            }
        } else {
            if (mFullScreenClient != null) {
                if (client.uuid == mFullScreenClient!!.uuid) {
                    quitFullscreen()
                }
                // The stop-share toast only shows while some client is full screen.
                if (client.clientType == AMSDKClientType.TYPE_SCREEN_SHARE) {
                    showStopShareToast(client)
                }
            }
            mRenderListAdapter!!.removeUserById(client.uuid)
            // Screen-share and MCU streams leaving never get a leave toast.
            if (client.clientType != AMSDKClientType.TYPE_SCREEN_SHARE && client.clientType != AMSDKClientType.TYPE_MCU) {
                showLeaveToast(client)
            }
            // Only the banner is hidden here. mMainSpeaker keeps pointing at the departed client.
            if (mMainSpeaker!=null) {
                if(mMainSpeaker!!.uuid == client.uuid) {
                    mMainSpeakerLy!!.visibility = View.GONE
                }
            }
        }
        // The layout is recomputed after every join or leave.
        adjustViewLayoutParams(AMUIMeetingUtils.isScreenLand(),true)
    }

    /**
     * 显示入会提示
     */
    private fun showJoinToast(clients: List<AMSDKMeetingClient>?) {
        clients ?: return
        val validClients = ArrayList<AMSDKMeetingClient>()
        for (client in clients) {
            if (client.isOnline) {
                validClients.add(client)
            }
        }
        // Up to two online clients get one toast each. Three or more get a single summary naming
        // the first three plus the total, e.g. five clients show names 0, 1 and 2 with the count
        // 5.
        if (validClients.size < 3) {
            for (client in validClients) {
                showJoinToast(client)
            }
        } else {
            showMeetingToast(this,
                    getString(R.string.meeting_join_multiple_tip,
                            validClients[0].getClientName(),
                            validClients[1].getClientName(),
                            validClients[2].getClientName(),
                            validClients.size))
        }
    }

    private fun showJoinToast(client: AMSDKMeetingClient) {
        if (!client.isPublisher && client.clientType != AMSDKClientType.TYPE_MCU) {
            showMeetingToast(this, getString(R.string.meeting_join_single_tip, client.getClientName()))
        }
    }

    /**
     * 显示离开会议提示
     */
    private fun showLeaveToast(clients: List<AMSDKMeetingClient>) {
        // Needs a non-empty list, which onUserListRemoved checks. With one or two clients, only
        // clients[0] is named.
        if (clients.size < 3) {
            showLeaveToast(clients[0])
        } else {
            showMeetingToast(this,
                    getString(R.string.meeting_leave_multiple_tip,
                            clients[0].getClientName(),
                            clients[1].getClientName(),
                            clients[2].getClientName(),
                            clients.size
                    ))
        }
    }

    private fun showLeaveToast(client: AMSDKMeetingClient) {
        showMeetingToast(this, getString(R.string.meeting_leave_single_tip, client.getClientName()))
    }


    /**
     * 分享屏幕提示
     */
    private fun showShareScreenToast(client: AMSDKMeetingClient) {
        showMeetingToast(this, getString(R.string.meeting_share_tip, client.getClientName() ?: ""))
    }

    /**
     * 停止分享屏幕提示
     */
    private fun showStopShareToast(client: AMSDKMeetingClient) {
        showMeetingToast(this, getString(R.string.meeting_stop_share_tip, client.getClientName() ?: ""))
    }

    /**
     * 用户列表移除
     */
    fun onUserListRemoved(clients: List<AMSDKMeetingClient>?) {
        clients?.let {
            if (it.size > 0) {
                val removeUserIdList = ArrayList<String>()
                clients.forEach { client -> removeUserIdList.add(client.uuid) }
                mRenderListAdapter!!.removeUsers(removeUserIdList)

                showLeaveToast(clients)
                adjustViewLayoutParams(AMUIMeetingUtils.isScreenLand(), true)

            }
        }
    }

    /**
     * 用户自身状态变化，声音变化或者是视频变化
     */
    override fun onClientStatusChange(client: AMSDKMeetingClient, event: AMSDKStatusEvent) {
        when (event) {
            AMSDKStatusEvent.STATUS_AUDIO -> {
            mRenderListAdapter!!.updateUser(client)
            }
            AMSDKStatusEvent.STATUS_VIDEO,
            AMSDKStatusEvent.STATUS_STREAM_READY -> {
                mRenderListAdapter!!.updateUser(client)
            }
            AMSDKStatusEvent.STATUS_MAIN_SPEAKER -> showMainSpeaker(client)
            AMSDKStatusEvent.STATUS_NETWORK_QUALITY -> {
                mRenderListAdapter!!.updateUser(client)
                networkQualityHandle(client)
            }
            AMSDKStatusEvent.STATUS_RINGING -> {
                // Ringing clients show in the list before they join. Once ringing stops, they are
                // removed if offline or updated if online. In MCU mode the list is untouched, but
                // the layout is still recomputed.
                if (!meetingDetailPresenter.isMcu()) {
                    if (client.isRinging) {
                        mRenderListAdapter!!.addUser(client)
                    } else if (!client.isRinging && !client.isOnline) {
                        mRenderListAdapter!!.removeUserById(client.uuid)
                    } else if (!client.isRinging && client.isOnline) {
                        mRenderListAdapter!!.updateUser(client)
                    }
                }
                adjustViewLayoutParams(AMUIMeetingUtils.isScreenLand(),true)
            }
            AMSDKStatusEvent.STATUS_TALKING -> {
                mRenderListAdapter!!.updateUser(client)
            }
            else -> {}
        }

        // These run for every event, including those the when above ignores.
        syncFullScreenViews(client,event)
        syncPublisherBtnState(client)
    }

    // 如果全屏小画面数据，那么需要同步更新全屏小画面的渲染
    private fun syncFullScreenViews(client: AMSDKMeetingClient?, event: AMSDKStatusEvent) {
        val smallFSLayout = findViewById<View>(R.id.singleFullScreenLayout)
        // This only applies while the single full-screen layout is shown.
        if (smallFSLayout.visibility != View.VISIBLE) return
        if (client == null || mFullScreenClient == null) return

        val uuid = client.uuid
        val fullScreenClientUid = mFullScreenClient!!.uuid

        if (TextUtils.isEmpty(uuid) || TextUtils.isEmpty(fullScreenClientUid)) {
            return
        }
        if (uuid == fullScreenClientUid) {
            when (event) {
                AMSDKStatusEvent.STATUS_VIDEO -> {
                    if (client.isStreamReady && client.isVideoOn) {
                        // The render view is created lazily and attached to the client only once.
                        // Later video events just toggle visibility.
                        if (mFSRenderView == null) {
                            initRenderView()
                            mFSRenderView?.let { client.addRenderView(it) }
                        }
                        // initRenderView may leave the view null, and then the avatar stays
                        // visible.
                        if (mFSRenderView != null) {
                            mFSAvatarContainer!!.visibility = View.GONE
                            mFSRenderView!!.visibility = View.VISIBLE
                        }
                    } else {
                        mFSRenderView?.visibility = View.GONE
                        mFSAvatarView?.let { client.bindClientAvatar(it) }
                        mFSAvatarContainer?.visibility = View.VISIBLE
                    }
                    checkBeautifyConfig(client)
                }

                AMSDKStatusEvent.STATUS_NETWORK_QUALITY -> {
                    updateFullScreenNetIndicator(client)
                }

                else -> {
                }
            }
        }
    }

    // 对齐当前自身的音视频状态
    private fun syncPublisherBtnState(client: AMSDKMeetingClient) {
        if(client.isPublisher) {
            // The audio button takes a muted flag, so the value is inverted.
            updateAudioStatus(!client.isAudioOn)
            // Camera button state is only synced when the join config enables video.
            if(AMUIManagerHolder.getCurJoinConfig()!!.enableVideo)
                updateCameraStatus(client.isVideoOn)
        }
    }

    /**
     * 网络质量变化，弱网或者断开时显示顶部的提示
     */
    private fun networkQualityHandle(client: AMSDKMeetingClient) {
        val status = client.networkStatus
        // Weak-network and disconnect tips are shown only for our own client or the current main
        // speaker.
        if (status == AMSDKNetworkStatus.WEAK) {
            if(client.isPublisher) {
                showTipWithCloseAction(getString(R.string.meeting_network_quliay_badself), R.drawable.ic_meeting_tip_close)
            }else if (mMainSpeaker != null && client.uuid == mMainSpeaker!!.uuid) {
                showTipWithCloseAction(getString(R.string.meeting_network_quality_bad, client.getClientName()), R.drawable.ic_meeting_tip_close)
            }
        } else if(status == AMSDKNetworkStatus.DISCONNECT) {
            if(!client.isPublisher) {
                if (mMainSpeaker != null && client.uuid == mMainSpeaker!!.uuid)
                    showTipWithCloseAction(getString(R.string.meeting_disconnected, client.getClientName()), R.drawable.ic_meeting_tip_close)
            } else {
                showTipWithCloseAction(getString(R.string.meeting_disconnected_self), R.drawable.ic_meeting_tip_close)
            }
        } else {
            // Clears the top tip only for our own client or the current main speaker; any other
            // client returns early. Since && binds tighter than ||, a null mMainSpeaker makes the
            // first clause true, so the !! after it is never reached with null.
            if (!client.isPublisher && mMainSpeaker == null || !client.isPublisher && client.uuid != mMainSpeaker!!.uuid)
                return
            mMeetingTopTipView.visibility = View.GONE
        }
    }

    private fun showMainSpeaker(client: AMSDKMeetingClient?) {
        client ?: return
        // The speaker is recorded even when the banner ends up hidden.
        mMainSpeaker = client
        // The banner only shows when the list has more than one item.
        if (mRenderListAdapter!!.itemCount > 1) {
            mMainSpeakerLy!!.visibility = View.VISIBLE
            val mainSpeakerText = resources.getString(R.string.meeting_main_speaker,
                    mMainSpeaker.getClientName())
            mMainSpeakerTxt!!.text = mainSpeakerText
            mMainSpeakerLy!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // mMainSpeaker is read at click time, so a click follows the latest speaker.
                    // The online check skips a speaker who left after the banner appeared.
                    if(mMainSpeaker!=null && mMainSpeaker!!.isOnline)
                        makeClientFullScreen(mMainSpeaker)
                }

            })
        } else {
            mMainSpeakerLy!!.visibility = View.GONE
        }

    }

}
