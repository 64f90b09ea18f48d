/*
 * Sits between a video capturer and a downstream CapturerObserver, passing start and stop through
 * unchanged and optionally swapping texture frames for a filtered copy. When enabled, each texture
 * frame goes through a native filter that returns a new texture id. That id is wrapped as an RGB
 * texture buffer and forwarded, while every other frame passes through untouched. The native
 * context is created lazily on the first filtered frame and freed by dispose.
 */
package org.webrtc;

import android.content.Context;
import android.content.res.AssetManager;

public class RTCBeautify implements VideoCapturer.CapturerObserver {
    private final Context mContext;
    private static final String TAG = "RTCBeautify";

    private VideoCapturer.CapturerObserver capturerObserver;
    private final AssetManager assetManager;

    /**
     * A value of 0 means no native context yet; onFrameCaptured creates one on demand, so after
     * dispose a later enabled frame builds a new one.
     */
    private long beautifyContext = 0;

    private boolean enabled = false;
    
    public RTCBeautify(Context context, VideoCapturer.CapturerObserver capturerObserver) {
        this.mContext = context;
        this.capturerObserver = capturerObserver;

        this.assetManager = this.mContext.getAssets();
        
        Logging.d(TAG, "ctor");
    }

    @Override
    public void onCapturerStarted(boolean success) {
        this.capturerObserver.onCapturerStarted(success);
    }

    @Override
    public void onCapturerStopped() {
        this.capturerObserver.onCapturerStopped();
    }

    @Override
    public void onByteBufferFrameCaptured(byte[] data, int width, int height, int rotation, long timestamp) {
        throw new UnsupportedOperationException("Deprecated and not implemented.");
    }

    @Override
    public void onTextureFrameCaptured(int width, int height, int oesTextureId, float[] transformMatrix, int rotation, long timestamp) {
        throw new UnsupportedOperationException("Deprecated and not implemented.");
    }

    @Override
    public void onFrameCaptured(VideoFrame frame) {
      // Only texture buffers are filtered; with filtering off, every frame is passed on unchanged.
      if (enabled && (frame.getBuffer() instanceof VideoFrame.TextureBuffer)) {
         TextureBufferImpl texBuf = (TextureBufferImpl)frame.getBuffer();
         
         int width = texBuf.getWidth();
         int height = texBuf.getHeight();
         
         if (beautifyContext == 0) {
            beautifyContext = nativeInitContext(assetManager);
         }

         boolean is_oes_texture = (texBuf.getType() == VideoFrame.TextureBuffer.Type.OES);

         // Rotation is passed to the filter as 0, and the frame's own rotation is carried on the
         // new VideoFrame instead.
         int new_texid = nativeProcessFrame(beautifyContext, texBuf.getTextureId(), width, height, 0, is_oes_texture);

         // A zero texture id means the native filter failed, and the frame is dropped rather than
         // forwarded.
         if (0 == new_texid) {
             Logging.e(TAG, "Beautify frame error.");
             return;
         }

         // The new buffer keeps the source's transform matrix and conversion helpers but is typed
         // RGB, because the filter's output is a new texture rather than the OES source.
         VideoFrame.TextureBuffer m_frame_texture = new TextureBufferImpl(width, height, VideoFrame.TextureBuffer.Type.RGB, 
            new_texid, texBuf.getTransformMatrix(), texBuf.getToI420Handler(), texBuf.getYuvConverter(), null);
         VideoFrame beautifyFrame = new VideoFrame(m_frame_texture, frame.getRotation(), frame.getTimestampNs());
         this.capturerObserver.onFrameCaptured(beautifyFrame);
         // Released after forwarding; the incoming frame is not released here.
         beautifyFrame.release();
      } 
      else {
         if (enabled) {
            Logging.w(TAG, "Just support texture frame, skiped!");   
         }
    
         this.capturerObserver.onFrameCaptured(frame);
      }
     
    }

    public void dispose() {
        Logging.d(TAG, "dispose");

        nativeDestroyContext(this.beautifyContext);
        this.beautifyContext = 0;
    }

    /**
     * Takes effect on the next onFrameCaptured call; while enabled, each non-texture frame logs a
     * warning.
     */
    public void setEnabled(boolean enabled) {
        Logging.d(TAG, "setEnabled:" + enabled);
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    private static native long nativeInitContext(AssetManager assetManager);
    private static native void nativeDestroyContext(long context);
    private static native int nativeProcessFrame(long context, int textureid, int width, int height, int rotation, boolean isoes);
}
