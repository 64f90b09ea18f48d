// Stand-in for the WebRTC engine's VideoCapturer (the media engine's native fork is not served).
package org.webrtc;

public interface VideoCapturer {
  /** Receives the capturer's start/stop and its frames (the older byte-buffer and texture forms too). */
  interface CapturerObserver {
    void onCapturerStarted(boolean success);
    void onCapturerStopped();
    void onByteBufferFrameCaptured(byte[] data, int width, int height, int rotation, long timestamp);
    void onTextureFrameCaptured(int width, int height, int oesTextureId, float[] transformMatrix, int rotation, long timestamp);
    void onFrameCaptured(VideoFrame frame);
  }
}
