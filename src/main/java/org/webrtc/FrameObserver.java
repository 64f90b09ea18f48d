/*
 * Receives captured screen frames, one VideoFrame per call.
 */
package org.webrtc;

public interface FrameObserver {
  void onScreenFrameCaptured(VideoFrame frame);
}
