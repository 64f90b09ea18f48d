// Stand-in for the WebRTC engine's VideoEncoder (the media engine's native fork is not served).
package org.webrtc;

public interface VideoEncoder {
  class Settings {
    public final int numberOfCores;
    public final int width;
    public final int height;
    public final int startBitrate; // kbps
    public final int maxFramerate;
    public final boolean automaticResizeOn;
    public final int numberOfSimulcastStreams;

    public Settings(int numberOfCores, int width, int height, int startBitrate, int maxFramerate,
        boolean automaticResizeOn, int numberOfSimulcastStreams) {
      this.numberOfCores = numberOfCores;
      this.width = width;
      this.height = height;
      this.startBitrate = startBitrate;
      this.maxFramerate = maxFramerate;
      this.automaticResizeOn = automaticResizeOn;
      this.numberOfSimulcastStreams = numberOfSimulcastStreams;
    }
  }

  /**
   * Empty in this stub; WebRTC's EncodeInfo carries the requested frame types.
   */
  class EncodeInfo {}

  class CodecSpecificInfo {
    public int simulcastIdx;
  }

  /** Bitrates in bps per spatial layer and temporal layer. */
  class BitrateAllocation {
    private final int[][] bitratesBps;

    public BitrateAllocation(int[][] bitratesBps) {
      this.bitratesBps = bitratesBps;
    }

    public int getSum() {
      int sum = 0;
      for (int[] layer : bitratesBps) {
        for (int bitrate : layer) {
          sum += bitrate;
        }
      }
      return sum;
    }
  }

  /**
   * Empty in this stub; WebRTC's holds whether quality scaling is on and its QP thresholds.
   */
  class ScalingSettings {}

  interface Callback {
    void onEncodedFrame(EncodedImage frame, CodecSpecificInfo info);
  }

  String getImplementationName();
  VideoCodecStatus initEncode(Settings settings, Callback encodeCallback);
  VideoCodecStatus release();
  VideoCodecStatus encode(VideoFrame frame, EncodeInfo info);
  VideoCodecStatus setChannelParameters(short packetLoss, long roundTripTimeMs);
  VideoCodecStatus setRateAllocation(BitrateAllocation allocation, int framerate);
  ScalingSettings getScalingSettings();
}
