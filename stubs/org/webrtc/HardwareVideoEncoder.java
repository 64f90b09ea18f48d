// Stand-in for the WebRTC engine's HardwareVideoEncoder (the media engine's native fork is not served).
package org.webrtc;

import java.util.Map;

/** No MediaCodec stands behind this stand-in: it can be made, told rates and released, but not started. */
class HardwareVideoEncoder implements VideoEncoder {
  private final String codecName;

  HardwareVideoEncoder(String codecName, VideoCodecType codecType, Integer surfaceColorFormat,
      Integer yuvColorFormat, Map<String, String> params, int keyFrameIntervalSec, int forceKeyFrameIntervalMs,
      BaseBitrateAdjuster bitrateAdjuster, EglBase14.Context sharedContext) {
    this.codecName = codecName;
  }

  @Override public String getImplementationName() { return codecName; }
  @Override public VideoCodecStatus initEncode(Settings settings, Callback callback) { return VideoCodecStatus.ERROR; }
  @Override public VideoCodecStatus release() { return VideoCodecStatus.OK; }
  @Override public VideoCodecStatus encode(VideoFrame frame, EncodeInfo info) { return VideoCodecStatus.ERROR; }
  @Override public VideoCodecStatus setChannelParameters(short packetLoss, long rtt) { return VideoCodecStatus.OK; }
  @Override public VideoCodecStatus setRateAllocation(BitrateAllocation allocation, int frameRate) { return VideoCodecStatus.OK; }
  @Override public ScalingSettings getScalingSettings() { return new ScalingSettings(); }
}
