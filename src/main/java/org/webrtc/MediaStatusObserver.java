/*
 * Callbacks invoked from native code with log text, per-peer connection status and desktop capture
 * stats.
 */
package org.webrtc;

public interface MediaStatusObserver {
  @CalledByNative
  void funcSlsLogCallback(String log);
  @CalledByNative
  void funcConnectionStatusCallback(int streamType, String peerId, String quality, String status);
  @CalledByNative
  void OnDesktopCaptureStats(final String desktopPeerId);
}
