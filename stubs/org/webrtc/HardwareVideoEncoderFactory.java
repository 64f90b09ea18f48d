// Stand-in for the WebRTC engine's HardwareVideoEncoderFactory (the media engine's native fork is not served).
package org.webrtc;

/** Hardware encoders come from the native engine; this stand-in offers none. */
public class HardwareVideoEncoderFactory implements VideoEncoderFactory {
  public HardwareVideoEncoderFactory(EglBase14.Context sharedContext, boolean enableIntelVp8Encoder,
      boolean enableH264HighProfile) {}

  @Override public VideoEncoder createEncoder(VideoCodecInfo info) { return null; }
  @Override public VideoCodecInfo[] getSupportedCodecs() { return new VideoCodecInfo[0]; }
  @Override public boolean isH264HwSupported() { return false; }
}
