// Stand-in for the WebRTC engine's SoftwareVideoEncoderFactory (the media engine's native fork is not served).
package org.webrtc;

/** Software encoders are native code; this stand-in offers none. */
public class SoftwareVideoEncoderFactory implements VideoEncoderFactory {
  @Override public VideoEncoder createEncoder(VideoCodecInfo info) { return null; }
  @Override public VideoCodecInfo[] getSupportedCodecs() { return new VideoCodecInfo[0]; }
  @Override public boolean isH264HwSupported() { return false; }
}
