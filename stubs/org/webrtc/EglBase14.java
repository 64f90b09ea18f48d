// Stand-in for the WebRTC engine's EglBase14 (the media engine's native fork is not served).
package org.webrtc;

public class EglBase14 {
  /** A shared EGL context, handed to the encoders. */
  public static class Context {}
}
