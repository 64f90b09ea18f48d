/*
 * Hosts a meeting client's video as one texture render view inside a floating window layout that
 * is inflated once at construction. showClient builds and initialises a new renderer, releases
 * whatever was shown before, then registers the new view with the client and adds it as a child.
 * curShowClient and curRenderView always change together, and release undoes showClient's
 * attachment step by step. initLayout and the status and speaker callbacks are empty, so the
 * content changes only through showClient and release.
 */
package com.alibaba.alimeeting.uisdk.detail.plugins.floating

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import com.alibaba.alimeeting.uisdk.AMUIFloatingShowConfig
import com.alibaba.alimeeting.uisdk.IAMUIFloatingLayout
import com.alibaba.alimeeting.uisdk.R
import com.alibaba.alimeeting.uisdk.utils.dpToPx
import com.obravex.meeting.api.member.AMSDKMeetingClient
import com.obravex.meeting.api.member.AMSDKStatusEvent
import com.obravex.meeting.api.render.AMSDKEglBase
import com.obravex.meeting.api.render.AMSDKScalingType
import com.obravex.meeting.api.render.AMSDKTextureRenderView

class AMUIAudioFloatingLayout : RelativeLayout,
	IAMUIFloatingLayout {


	/**
	 * Set together in showClient and cleared together in release; both null means no client is
	 * currently rendered.
	 */
	private var curShowClient: AMSDKMeetingClient? = null
	private var curRenderView: AMSDKTextureRenderView? = null

	/**
	 * Converted to pixels once at construction; every render view added later gets this fixed
	 * size, whatever config initLayout receives.
	 */
	private val layoutWidth = dpToPx(context, 90)
	private val layoutHeight = dpToPx(context, 120)

	constructor(context: Context) : this(context, null)
	constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
	/**
	 * The layout is inflated with attachToRoot true, so its children sit directly in this view,
	 * under any render view added later.
	 */
	constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
		LayoutInflater.from(context)
			.inflate(R.layout.layout_meeting_video_floating_window, this, true)
	}

	override fun contentView(): View {
		// The drag helper sets its touch listener on this returned view, so touches anywhere on
		// the layout drive dragging and clicks.
		return this
	}

	override fun showClient(client: AMSDKMeetingClient, eglBase: AMSDKEglBase) {
		// The renderer is built and initialised with the shared EGL base before anything is
		// released, so the old view stays until its replacement is ready.
		val renderView = AMSDKTextureRenderView(context).apply {
			this.init(eglBase)
			this.setScalingType(
				AMSDKScalingType.SCALE_ASPECT_FILL,
				AMSDKScalingType.SCALE_ASPECT_BALANCED
			)
		}
		// The view of the client shown before is replaced by this 90 × 120 dp child.
		release()
		curShowClient = client
		curRenderView = renderView
		client.addRenderView(renderView)
		this.addView(
			renderView, LayoutParams(
				layoutWidth, layoutHeight
			)
		)
	}

	override fun initLayout(floatingSize: AMUIFloatingShowConfig) {
	}

	override fun release() {
		// Order matters: the view is detached from its client first, then removed from this
		// layout, and only then is the renderer released.
		curShowClient?.removeRenderView(curRenderView)
		removeView(curRenderView)
		curRenderView?.release()
		curShowClient = null
		curRenderView = null
	}

	override fun onClientStatusChanged(client: AMSDKMeetingClient, event: AMSDKStatusEvent, onlineCounts: Int) {
	}

	override fun onMainSpeakerChanged(
		client: AMSDKMeetingClient,
		eglBase: AMSDKEglBase,
		onlineCounts: Int
	) {
	}

}
