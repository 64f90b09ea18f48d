/*
 * Shows one meeting client in a floating card: a texture render view placed under an inflated
 * layout that holds a name label, an avatar and an audio indicator. initLayout must run before the
 * first showClient, because showClient reads the stored config to size the render view. showClient
 * builds the render view once and then reuses it, moving it from the previous client to the new
 * one, and updateClientStatus picks video or avatar. The renderer events object sets
 * firstFrameRendered and later reveals the view on the main thread, and release tears the view
 * down and clears that flag.
 */
package com.alibaba.alimeeting.uisdk.detail.plugins.floating

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView

import com.alibaba.alimeeting.uisdk.AMUIFloatingShowConfig
import com.alibaba.alimeeting.uisdk.IAMUIFloatingLayout
import com.alibaba.alimeeting.uisdk.R
import com.alibaba.alimeeting.uisdk.detail.AMUIManagerHolder
import com.alibaba.alimeeting.uisdk.utils.AMUISDKLogger
import com.alibaba.alimeeting.uisdk.utils.bindClientAvatar
import com.alibaba.alimeeting.uisdk.utils.getClientName
import com.alibaba.alimeeting.uisdk.widget.AMUIAvatarLayout
import com.obravex.meeting.api.member.AMSDKMeetingClient
import com.obravex.meeting.api.member.AMSDKStatusEvent
import com.obravex.meeting.api.render.AMSDKEglBase
import com.obravex.meeting.api.render.AMSDKScalingType
import com.obravex.meeting.api.render.AMSDKTextureRenderView

class AMUIVideoFloatingLayout : CardView, IAMUIFloatingLayout {

    companion object {
        const val TAG = "VideoFloatingLayout"
    }

    /**
     * Set only by initLayout; reading it earlier, as showClient does when it builds the render
     * view, throws UninitializedPropertyAccessException.
     */
    private lateinit var floatingShowDetail: AMUIFloatingShowConfig
    var curRenderView: AMSDKTextureRenderView? = null
    /**
     * Set to true by the renderer events on the first frame; while it is false, updateClientStatus
     * keeps the render view invisible even when the client's video is on.
     */
    var firstFrameRendered = false

    /**
     * Client whose render view is attached; its uuid decides whether later status events are
     * handled.
     */
    private var curShowClient: AMSDKMeetingClient? = null

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        LayoutInflater.from(context).inflate(R.layout.layout_meeting_video_floating_window, this, true)
    }

    override fun contentView(): View {
        return this
    }

    override fun initLayout(floatingSize: AMUIFloatingShowConfig) {
        floatingShowDetail = floatingSize
        val avatarView = findViewById<AMUIAvatarLayout>(R.id.floatingVideoAvatar)
            .findViewById<ImageView>(R.id.avatarView)
        avatarView.layoutParams?.apply {
            // The avatar image is a square at 60% of the configured width, so a width of 200 gives
            // 120 by 120.
            width = (0.6f * floatingSize.with).toInt()
            height = (0.6f * floatingSize.with).toInt()
        }
        setCardBackgroundColor(Color.TRANSPARENT)
        radius = floatingSize.radius.toFloat()
    }

    override fun showClient(client: AMSDKMeetingClient, eglBase: AMSDKEglBase) {
        AMUISDKLogger.d(this, TAG, "showClient ${client.name} ${client.isVideoOn}")
        // The events object is built with the client and eglBase of this first call and keeps them
        // when the view later moves to another client.
        val renderView = curRenderView ?: run {
            val renderView = AMSDKTextureRenderView(context)
            renderView.init(eglBase, AMUIVideoFloatingRendererEvents(this, eglBase, client))
            renderView.setScalingType(
                AMSDKScalingType.SCALE_ASPECT_FILL,
                AMSDKScalingType.SCALE_ASPECT_BALANCED
            )
            renderView.setAutoRelease(false)
            // Starts hidden, so the avatar stays in view until a frame has been drawn.
            renderView.visibility = View.INVISIBLE
            val params = FrameLayout.LayoutParams(floatingShowDetail.with, floatingShowDetail.height)
            client.addRenderView(renderView)
            // Index 0 puts the video under the inflated name, avatar and audio views, so they draw
            // on top of it.
            addView(renderView, 0, params)
            renderView
        }
        curRenderView = renderView
        // For the same uuid only the labels and visibility are refreshed; a new client takes the
        // view over from the old one first.
        if (curShowClient != null && client.uuid == curShowClient?.uuid) {
            updateClientStatus(client)
        } else {
            curShowClient?.removeRenderView(curRenderView)
            curShowClient = client
            curShowClient?.addRenderView(curRenderView)
            updateClientStatus(client)
        }
    }

    private fun updateClientStatus(client: AMSDKMeetingClient) {
        findViewById<TextView>(R.id.txtClientName).text = client.getClientName()

        // Video is used only when the client is both online and has video on; otherwise the avatar
        // is bound and shown over the hidden view.
        if (client.isOnline && client.isVideoOn) {
            client.addRenderView(curRenderView)
            findViewById<AMUIAvatarLayout>(R.id.floatingVideoAvatar).visibility = View.GONE
            if (firstFrameRendered) {
                curRenderView?.visibility = View.VISIBLE
            } else {
                curRenderView?.visibility = View.INVISIBLE
            }
        } else {
            findViewById<AMUIAvatarLayout>(R.id.floatingVideoAvatar).visibility = View.VISIBLE
            curRenderView?.visibility = View.INVISIBLE
            client.bindClientAvatar(findViewById<AMUIAvatarLayout>(R.id.floatingVideoAvatar))
        }

        findViewById<ImageView>(R.id.audioIndicator)
            .setBackgroundResource(
                if (client.isAudioOn) R.drawable.ic_meeting_new_grid_voice_enable
                else R.drawable.ic_meeting_new_grid_voice_mute
            )
    }


    override fun onMainSpeakerChanged(client: AMSDKMeetingClient, eglBase: AMSDKEglBase, onlineCounts: Int) {
        // With 2 or fewer online the card keeps its client, so a count of 2 is skipped and 3
        // switches.
        if (onlineCounts > 2) {
            AMUISDKLogger.d(this, TAG, "handle mainSpeaker change ${client.name}")
            showClient(client, eglBase)
        } else {
            AMUISDKLogger.d(this, TAG, "skip mainSpeaker change ${client.name}")
        }
    }


    override fun onClientStatusChanged(client: AMSDKMeetingClient, event: AMSDKStatusEvent, onlineCounts: Int) {
        // Events for clients other than the one shown are ignored.
        if (client.uuid != curShowClient?.uuid) {
            AMUISDKLogger.d(this, TAG, "skip client status change ${client.name}")
            return
        }
        AMUISDKLogger.d(this, TAG, "handle client status change $event ${client.name}")
        // A STATUS_ONLINE event for a client that is now offline means the shown client left; the
        // local publisher is shown instead, and the return skips refreshing the offline client.
        // With no presenter or publisher, it falls through to updateClientStatus.
        if (event == AMSDKStatusEvent.STATUS_ONLINE && !client.isOnline) {
            // 当前用户离线, 显示本地用户
            AMUIManagerHolder.curDetailPresenter?.apply {
                meetingManager?.publisherClient?.let {
                    AMUISDKLogger.d(this@AMUIVideoFloatingLayout, TAG, "show publisher when current client offline")
                    showClient(it, getEglBase())
                    return
                }
            }
        }

        updateClientStatus(client)
    }

    override fun release() {
        AMUISDKLogger.d(this, TAG, "release")
        // The view is detached and removed from the layout before it is released. The fields are
        // then cleared, so the next showClient builds a new view that waits for its own first frame.
        curShowClient?.removeRenderView(curRenderView)
        removeView(curRenderView)
        curRenderView?.release()
        curShowClient = null
        curRenderView = null
        firstFrameRendered = false
    }

}
