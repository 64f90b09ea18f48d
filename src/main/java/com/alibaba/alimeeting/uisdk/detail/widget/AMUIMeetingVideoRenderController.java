/*
 * Drives one video tile. setClient binds a meeting client to a container view and shows either a
 * texture render view or an avatar: video needs video on, the stream ready and a small video
 * available. It then refreshes the name, signal, beauty and voice or ringing indicators, and MCU
 * or screen-share settings come last. The render view is created lazily and attached to the client
 * held through a weak reference. Switching clients detaches it from the previous one first.
 * release() frees it so a later setClient builds a new one, and this object, as renderer listener,
 * hides the avatar after the first frame.
 */
package com.alibaba.alimeeting.uisdk.detail.widget;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.alimeeting.uisdk.R;
import com.alibaba.alimeeting.uisdk.detail.AMUIManagerHolder;
import com.alibaba.alimeeting.uisdk.detail.utils.AMUIMeetingUtils;
import com.alibaba.alimeeting.uisdk.utils.AMUIMeetingUIUtilsKt;
import com.alibaba.alimeeting.uisdk.utils.AMUISchedulerUtils;
import com.alibaba.alimeeting.uisdk.widget.AMUIAvatarLayout;
import com.obravex.meeting.api.AMSDKMeetingManager;
import com.obravex.meeting.api.AMSDKNetworkStatus;
import com.obravex.meeting.api.member.AMSDKClientType;
import com.obravex.meeting.api.member.AMSDKMeetingClient;
import com.obravex.meeting.api.render.AMSDKEglBase;
import com.obravex.meeting.api.render.AMSDKRendererEvents;
import com.obravex.meeting.api.render.AMSDKScalingType;
import com.obravex.meeting.api.render.AMSDKTextureRenderView;

import java.lang.ref.WeakReference;

/**
 * 集成AMSDKRendererEvents.会议视频视图控制器.视频渲染及提供基本的用户信息展示
 */
public class AMUIMeetingVideoRenderController implements AMSDKRendererEvents {
    private static final String TAG = "AMUIMeetingVideoRenderController";

    /**
     * Fraction of tile width and of tile height that updateViewSize gives the avatar, e.g. a
     * 300x300 tile gets a 99x99 avatar; being public static and mutable, a change affects every
     * controller.
     */
    public static float AVATAR_PRESENT = 0.33f;

    /**
     * Scales the name and signal margins with tile width in updateViewSize: a 310 px wide tile
     * gives (int)(0.06451613 * 310) = 20 px.
     */
    private float marginRatio = 0.06451613f;

    private AMSDKEglBase mEglBase;
    private ImageView mBeautyIndicator;
    private ViewGroup mViewContainer;
    private TextView mUserNameTxt;       // name
    private ImageView mSignalIndicator; // 网络信号
    private ImageView mVoiceIndicator;    // 声音
    private AMUIAvatarLayout mUserAvatar;
    private TextView mIsRingState; // 是否振铃中

    private AMSDKTextureRenderView mVideoRender; // 视频渲染

    /**
     * Held weakly so this tile does not keep the client alive; get() can return null once it is
     * collected, so uses here check it before calling through.
     */
    private WeakReference<AMSDKMeetingClient> mMeetingClient; //会议client

    /**
     * 初始化&关联UI相关点
     */
    public AMUIMeetingVideoRenderController(View view, AMSDKEglBase eglBase) {
        // The view must be a ViewGroup or this cast throws; with a null view every child field and
        // mEglBase stay null.
        mViewContainer = (ViewGroup) view;

        if (view != null) {
            mUserNameTxt = view.findViewById(R.id.user_name);
            mSignalIndicator = view.findViewById(R.id.signal_indicator);
            mVoiceIndicator = view.findViewById(R.id.voice_indicator);
            mUserAvatar = view.findViewById(R.id.user_avatar);
            mIsRingState = view.findViewById(R.id.is_ring_state);
            mBeautyIndicator = view.findViewById(R.id.beauty_indicator);

            // Kept only to hand to each render view that initRenderView creates.
            this.mEglBase = eglBase;
        }
    }

    /**
     * Safe to call again for the same client to refresh the tile; nothing happens if either
     * argument is null.
     */
    public void setClient(final Context context, final AMSDKMeetingClient client) {
        if (client != null && context != null) {

            if (client.isVideoOn() && client.isStreamReady()
                    && AMUIMeetingUtils.hasSmallVideo(client)) {
                // 视频
                initRenderView(context); // 创建
                // initRenderView reuses an existing unreleased view, so repeated refreshes do not
                // stack render views in the container.
                if (mVideoRender != null) {
                    mVideoRender.setVisibility(View.VISIBLE);
                }

                // Compares by uuid: a different client first takes the render view off the old
                // one; the same uuid keeps the reference; a missing or collected reference adopts
                // the new client.
                if (mMeetingClient != null && mMeetingClient.get() != null) {
                    if (!mMeetingClient.get().getUuid().equals(client.getUuid())) {
                        // 换了client.需要先移除上一个client的视图
                        mMeetingClient.get().removeRenderView(mVideoRender);

                        mMeetingClient = new WeakReference<AMSDKMeetingClient>(client);

                    }
                } else {
                    mMeetingClient = new WeakReference<AMSDKMeetingClient>(client);
                }

                // Runs on every video refresh, including when the tracked client has not changed.
                client.addRenderView(mVideoRender);
                mUserAvatar.setVisibility(View.GONE);

            } else {
                // 头像
                if (mVideoRender != null) {
                    // Only hidden, not released, so switching back to video reuses the same render
                    // view.
                    mVideoRender.setVisibility(View.GONE);
                }
                // A client shown before in this tile gives up the render view, and this client
                // becomes the tracked one.
                if (mMeetingClient != null && mMeetingClient.get() != null
                        && !mMeetingClient.get().getUuid().equals(client.getUuid())) {
                    // Unlike the video branch, a missing or collected reference is not replaced
                    // here, so the client stays untracked until it shows video.
                    mMeetingClient.get().removeRenderView(mVideoRender);
                    mMeetingClient = new WeakReference<AMSDKMeetingClient>(client);
                }

                AMUIMeetingUIUtilsKt.bindClientAvatar(client, mUserAvatar);
                mUserAvatar.setVisibility(View.VISIBLE);
            }

            if (client.isPublisher()) {
                mUserNameTxt.setVisibility(View.VISIBLE);
                // The local publisher gets the localized self label instead of its name.
                mUserNameTxt.setText(context.getString(R.string.meeting_flag_self));
            } else {
                mUserNameTxt.setVisibility(View.VISIBLE);
                mUserNameTxt.setText(AMUIMeetingUIUtilsKt.getClientName(client));
            }

            // 网络信号
            int resid = getSignalDrawableRes(client);
            // Zero means the client is null or offline, so the indicator is hidden rather than
            // showing a stale icon.
            if (resid != 0) {
                mSignalIndicator.setVisibility(View.VISIBLE);
                mSignalIndicator.setImageDrawable(context.getResources().getDrawable(resid));
            } else {
                mSignalIndicator.setVisibility(View.GONE);
            }

            // Applied after the resource check, so the publisher's signal stays hidden whatever
            // its network state.
            if (client.isPublisher()) {
                // 自己不展示网络状况
                mSignalIndicator.setVisibility(View.GONE);
            }

            // 显示是否有美颜
            showBeautifyIndicator(context, client);

            // 音频
            if (client.isRinging()) {
                // While ringing, the ring-state text takes the voice indicator's place.
                mVoiceIndicator.setVisibility(View.GONE);
                mIsRingState.setText(R.string.meeting_is_ring);
                mIsRingState.setVisibility(View.VISIBLE);
            } else {
                // 设置是否静音
                mVoiceIndicator.setVisibility(View.VISIBLE);
                mIsRingState.setVisibility(View.GONE);

                // The animation needs both talking and audio on; a client reported as talking but
                // muted falls through to the mute icon.
                if (client.isTalking() && client.isAudioOn()) {
                    // 说话的灯效果
                    AnimationDrawable drawable = (AnimationDrawable) context.getResources().getDrawable(R.drawable.bg_meeting_video_talking_anim2);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        mVoiceIndicator.setBackground(drawable);
                    } else {
                        mVoiceIndicator.setBackgroundDrawable(drawable);
                    }

                    // Starting only when not running keeps a refresh from restarting an animation
                    // already in progress.
                    if (drawable != null && !drawable.isRunning()) drawable.start();
                } else {
                    int voiceRes = client.isAudioOn() ?
                            R.drawable.ic_meeting_new_grid_voice_enable : R.drawable.ic_meeting_new_grid_voice_mute;

                    // Replaces any talking animation set earlier as the background.
                    mVoiceIndicator.setBackgroundResource(voiceRes);
                }
            }

            // These checks run last so they override the visibility set above; MCU uses INVISIBLE,
            // which keeps the views' layout space.
            if (client.getClientType() == AMSDKClientType.TYPE_MCU) {
                // MCU
                mUserNameTxt.setVisibility(View.INVISIBLE);
                mSignalIndicator.setVisibility(View.INVISIBLE);
                mVoiceIndicator.setVisibility(View.INVISIBLE);

            } else if (client.getClientType() == AMSDKClientType.TYPE_SCREEN_SHARE) {
                // 共享屏幕
                mVoiceIndicator.setVisibility(View.GONE);
                // Screen share reuses the ring-state text view for the sharing label.
                mIsRingState.setText(R.string.meeting_is_sharing);
                mIsRingState.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Builds a render view only when none exists or the last one was released, initialised with
     * the shared EGL base, this object as event listener, no mirroring and two scaling types.
     */
    private void initRenderView(Context context) {
        if (mVideoRender != null && !mVideoRender.isReleased()) {
            return;
        }

        mVideoRender = new AMSDKTextureRenderView(context);
        mVideoRender.init(mEglBase, this);
        mVideoRender.setMirror(false);
        mVideoRender.setScalingType(AMSDKScalingType.SCALE_ASPECT_FILL, AMSDKScalingType.SCALE_ASPECT_BALANCED);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // Index 0 places the video beneath the other children so the name, indicators and avatar
        // draw on top of it.
        mViewContainer.addView(mVideoRender, 0, lp);
    }

    /**
     * 网络质量和状态对应的图标
     */
    public static int getSignalDrawableRes(AMSDKMeetingClient client) {
        // Zero is returned for a null or offline client and tells setClient to hide the indicator.
        int resId = 0;

        if (client != null && client.isOnline()) {
            AMSDKNetworkStatus networkStatus = client.getNetworkStatus();

            // A weak or disconnected status wins over the quality grade and always shows the worst
            // icon.
            if (networkStatus == AMSDKNetworkStatus.WEAK || networkStatus == AMSDKNetworkStatus.DISCONNECT) {
                resId = R.drawable.ic_meeting_new_signal_very_bad;
            } else {

                // Grades five and four share the top icon; any grade other than two to five falls
                // to the worst icon, e.g. an online normal client at GRADE_THREE gets the good
                // icon.
                switch (client.getNetworkQuality()) {
                    case GRADE_FIVE:
                    case GRADE_FOUR:
                        resId = R.drawable.ic_meeting_new_signal_great;
                        break;
                    case GRADE_THREE:
                        resId = R.drawable.ic_meeting_new_signal_good;
                        break;
                    case GRADE_TWO:
                        resId = R.drawable.ic_meeting_new_signal_bad;
                        break;
                    default:
                        resId = R.drawable.ic_meeting_new_signal_very_bad;
                        break;
                }
            }
        }

        return resId;
    }

    /**
     * 释放资源
     */
    public void release() {
        // Does nothing when no render view exists, so a tile that only ever showed an avatar keeps
        // its indicators.
        if (mVideoRender != null) {
            if (mMeetingClient != null && mMeetingClient.get() != null) {
                // Detach from the client, remove from the container, then release and null it, so
                // initRenderView builds a fresh view next time.
                mMeetingClient.get().removeRenderView(mVideoRender);
            }
            mViewContainer.removeView(mVideoRender);
            mVideoRender.release();
            mVideoRender = null;

            // Resets the overlays; the beauty indicator and ring-state text are left as they are.
            mUserAvatar.setVisibility(View.GONE);
            mUserNameTxt.setText("");
            mSignalIndicator.setVisibility(View.GONE);
            mVoiceIndicator.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the container to exact pixels and scales overlays from it: width 310 and height 620
     * give a 20 px margin and a 102x204 avatar. The casts require the children to carry
     * FrameLayout parameters.
     */
    public void updateViewSize(int width, int height) {
        int margin = (int) (marginRatio * width);
        ViewGroup.LayoutParams lp = mViewContainer.getLayoutParams();
        lp.width = width;
        lp.height = height;
        mViewContainer.setLayoutParams(lp);

        FrameLayout.LayoutParams flParams = (FrameLayout.LayoutParams) mUserNameTxt.getLayoutParams();
        flParams.topMargin = margin;
        flParams.leftMargin = margin;
        mUserNameTxt.setLayoutParams(flParams);

        flParams = (FrameLayout.LayoutParams) mSignalIndicator.getLayoutParams();
        flParams.topMargin = margin;
        flParams.rightMargin = margin;
        mSignalIndicator.setLayoutParams(flParams);

        flParams = (FrameLayout.LayoutParams) mUserAvatar.getLayoutParams();
        flParams.width = (int) (width * AVATAR_PRESENT);
        flParams.height = (int) (height * AVATAR_PRESENT);
        mUserAvatar.setLayoutParams(flParams);
    }

    /**
     * The container fills its parent and the avatar becomes a fixed 80 dp square; the name and
     * signal margins keep their last values.
     */
    public void updateViewFullScreen() {
        ViewGroup.LayoutParams lp = mViewContainer.getLayoutParams();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        mViewContainer.setLayoutParams(lp);

        FrameLayout.LayoutParams flParams = (FrameLayout.LayoutParams) mUserAvatar.getLayoutParams();
        Context context = mViewContainer.getContext();
        flParams.width = AMUIMeetingUIUtilsKt.dpToPx(context, 80);
        flParams.height = AMUIMeetingUIUtilsKt.dpToPx(context, 80);
        mUserAvatar.setLayoutParams(flParams);
    }


    /**
     * 可能是其他线程
     */
    @Override
    public void onFirstFrameRendered() {
        // The renderer callback may arrive off the main thread, so the view change is posted
        // there.
        AMUISchedulerUtils.scheduleMain(new Runnable() {
            @Override
            public void run() {
                // Re-checks the tracked client at run time, since it may have been collected or
                // turned its video off between the frame and this callback.
                if (mMeetingClient.get() != null
                        && mMeetingClient.get().isStreamReady()
                        && mMeetingClient.get().isVideoOn()) {
                    mUserAvatar.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Resolution changes are ignored; the scaling types from initRenderView handle layout.
     */
    @Override
    public void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation) {
    }

    public void hideTopLayer() {
        mUserNameTxt.setVisibility(View.GONE);
        mSignalIndicator.setVisibility(View.GONE);
        mVoiceIndicator.setVisibility(View.GONE);
    }

    /**
     * Shows all three regardless of the publisher or MCU state setClient applied; a later
     * setClient restores those rules.
     */
    public void showTopLayer() {
        mUserNameTxt.setVisibility(View.VISIBLE);
        mSignalIndicator.setVisibility(View.VISIBLE);
        mVoiceIndicator.setVisibility(View.VISIBLE);
    }

    /**
     * 仅自己开启视频且美颜可用时展示
     */
    private void showBeautifyIndicator(Context context, AMSDKMeetingClient client) {
        // Shown only for the local publisher with video on, and only when a current manager
        // reports the beautifier available; the icon then reflects whether it is opened.
        if (client.isPublisher() && client.isVideoOn()) {
            AMSDKMeetingManager meetingManager = AMUIManagerHolder.getCurManager();

            if (meetingManager == null) {
                mBeautyIndicator.setVisibility(View.GONE);
                return;
            }

            if (!meetingManager.isBeautifierAvailable()) {
                mBeautyIndicator.setVisibility(View.GONE);
                return;
            }

            mBeautyIndicator.setVisibility(View.VISIBLE);
            if (meetingManager.isBeautifierOpened()) {
                mBeautyIndicator.setImageResource(R.drawable.ic_meeting_beauty_on);
            } else {
                mBeautyIndicator.setImageResource(R.drawable.ic_meeting_beauty_off);
            }

        } else {
            mBeautyIndicator.setVisibility(View.GONE);
        }
    }
}
