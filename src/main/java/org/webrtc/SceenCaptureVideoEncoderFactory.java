/*
 * Picks a video encoder per codec, preferring the hardware factory and falling back to the
 * software one, and lists the codecs that either factory supports. createEncoder asks both
 * factories and keeps the hardware encoder whenever one is returned. H.264 hardware support is
 * answered by the hardware factory alone.
 */
package org.webrtc;

import java.util.Arrays;
import java.util.LinkedHashSet;

import javax.annotation.Nullable;

/** Factory for creating VideoEncoders that prefers hardware encoders and falls back to software ones. */
public class SceenCaptureVideoEncoderFactory implements VideoEncoderFactory {
    private final VideoEncoderFactory hardwareVideoEncoderFactory;
    private final VideoEncoderFactory softwareVideoEncoderFactory;

  public SceenCaptureVideoEncoderFactory(boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {
    this.hardwareVideoEncoderFactory = new HardwareVideoEncoderFactory(null, enableIntelVp8Encoder, enableH264HighProfile);
    this.softwareVideoEncoderFactory = new SoftwareVideoEncoderFactory();
  }

  SceenCaptureVideoEncoderFactory(VideoEncoderFactory hardwareVideoEncoderFactory) {
    this.hardwareVideoEncoderFactory = hardwareVideoEncoderFactory;
    this.softwareVideoEncoderFactory = new SoftwareVideoEncoderFactory();
  }

  @Override
  @Nullable
  public VideoEncoder createEncoder(VideoCodecInfo info) {
      // Both factories are asked on each call; the software encoder is returned only when the
      // hardware factory gives null, so the result is null if the software factory also returns
      // null.
      VideoEncoder softwareEncoder = softwareVideoEncoderFactory.createEncoder(info);
      VideoEncoder hardwareEncoder = hardwareVideoEncoderFactory.createEncoder(info);
      if (hardwareEncoder != null) {
        return hardwareEncoder;
      } else {
        return softwareEncoder;
      }
  }

  @Override
  public VideoCodecInfo[] getSupportedCodecs() {
      Logging.e("TAG", "jdoe getSupportedCodecs");
    // A LinkedHashSet keeps insertion order and drops equal entries, so hardware H264 and VP8 plus
    // software VP8 and VP9 yield H264, VP8, VP9.
    LinkedHashSet<VideoCodecInfo> supportedCodecInfos = new LinkedHashSet<VideoCodecInfo>();

    /* Add hardware codecs first, since we prefer them over software based ones. */
    supportedCodecInfos.addAll(Arrays.asList(hardwareVideoEncoderFactory.getSupportedCodecs()));
    supportedCodecInfos.addAll(Arrays.asList(softwareVideoEncoderFactory.getSupportedCodecs()));


    return supportedCodecInfos.toArray(new VideoCodecInfo[supportedCodecInfos.size()]);
  }

  @Override
  public boolean isH264HwSupported() {
    return hardwareVideoEncoderFactory.isH264HwSupported();
  }
}
