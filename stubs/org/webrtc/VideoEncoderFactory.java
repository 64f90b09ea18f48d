// Stand-in for the WebRTC engine's VideoEncoderFactory (the media engine's native fork is not served).
package org.webrtc;

import javax.annotation.Nullable;

public interface VideoEncoderFactory {
  /** The encoder for the codec, or null when the factory has none. */
  @Nullable
  VideoEncoder createEncoder(VideoCodecInfo info);

  VideoCodecInfo[] getSupportedCodecs();

  boolean isH264HwSupported();
}
