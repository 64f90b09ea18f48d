/*
 * Splits one encode session across up to two HardwareVideoEncoder instances, so a single input can
 * go out as a full-size stream and a reduced stream. Each initEncode builds a fresh pair of
 * encoders, each with its own handler thread, and configures as many of them as the requested
 * stream count. encode, setRateAllocation and the other calls then fan out to the encoders by list
 * index. Encoder 0 gets the input resolution and the larger bitrate share, and encoder 1 gets a
 * 320x180 or 180x320 copy and the smaller share. A CallbackProxy per encoder stamps a simulcast
 * index on each encoded frame before passing it to the caller's callback.
 */
package org.webrtc;

import android.annotation.TargetApi;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@TargetApi(19)
class HardwareVideoEncoderSimulcastProxy implements VideoEncoder {
  private static final String TAG = "HardwareVideoEncoderSimulcastProxy";

  private String codecName;
  private VideoCodecType codecType;
  private Integer surfaceColorFormat;
  private Integer yuvColorFormat;
  private Map<String, String> params;

  /**
   * Encoders and handlers are index-aligned: createEncoders appends one of each per stream, and
   * release quits handler i after releasing encoder i.
   */
  private List<HardwareVideoEncoder> encoders = new ArrayList<>();
  private List<Handler> handlers = new ArrayList<>();
  /**
   * Set by initEncode; encode, setRateAllocation and allocateKbps branch on it and throw unless it
   * is 1 or 2.
   */
  private int actualEncoderCount;

  private int keyFrameIntervalSec;
  private int forceKeyFrameIntervalMs;
  private EglBase14.Context sharedContext;

  private static final int NUM_SIMULCAST_STREAMS = 2;
  private static final int BIG_STREAM_INDEX = 0;
  private static final int SMALL_STREAM_INDEX = 1;
  private static final int SMALL_STREAM_WIDTH = 320;
  private static final int SMALL_STREAM_HEIGHT = 180;
  private static final int SMALL_STREAM_MAX_BITRATE_KBPS = 200;
  /**
   * The small stream takes 20% of the total bitrate, capped at SMALL_STREAM_MAX_BITRATE_KBPS, and
   * setRateAllocation gives it 60% of the frame rate it receives.
   */
  private static final float SMALL_STREAM_BITRATE_RATIO = 0.2f;
  private static final float SMALL_STREAM_FPS_RATIO = 0.6f;

  /**
   * Wraps the caller's callback for one encoder and overwrites simulcastIdx on the
   * CodecSpecificInfo it receives before forwarding, so the caller can tell the two encoders'
   * output apart.
   */
  private class CallbackProxy implements Callback {
    private Callback callback;
    private int simulcastIdx;

    public CallbackProxy(Callback callback, int i) {
      this.callback = callback;
      this.simulcastIdx = i;
    }

    @Override
    public void onEncodedFrame(EncodedImage encodedImage, CodecSpecificInfo info) {
      info.simulcastIdx = simulcastIdx;
      callback.onEncodedFrame(encodedImage, info);
    }
  }

  public HardwareVideoEncoderSimulcastProxy(String codecName, VideoCodecType codecType,
      Integer surfaceColorFormat, Integer yuvColorFormat, Map<String, String> params,
      int keyFrameIntervalSec, int forceKeyFrameIntervalMs,
      EglBase14.Context sharedContext) {
    this.codecName = codecName;
    this.codecType = codecType;
    this.surfaceColorFormat = surfaceColorFormat;
    this.yuvColorFormat = yuvColorFormat;
    this.params = params;
    this.keyFrameIntervalSec = keyFrameIntervalSec;
    this.forceKeyFrameIntervalMs = forceKeyFrameIntervalMs;
    this.sharedContext = sharedContext;
  }

  @Override
  public String getImplementationName() {
    return TAG;
  }

  @Override
  public VideoCodecStatus initEncode(Settings settings, Callback callback) {
    // A count of 0 also passes this check; no encoder is then initialized and OK is returned, but
    // a later encode throws from its own check.
    check(settings.numberOfSimulcastStreams <= NUM_SIMULCAST_STREAMS);
    // Releasing first lets initEncode be called again: the previous encoders and handler threads
    // are torn down before createEncoders adds two new ones.
    release();
    createEncoders();

    // This must be set before allocateKbps is called below, because allocateKbps reads it.
    actualEncoderCount = settings.numberOfSimulcastStreams;

    for (int i = 0; i < actualEncoderCount; ++i) {
      // With two streams, encoder 0 (full size) reports simulcast index 1 and encoder 1 (small)
      // reports 0, so the small stream carries the lowest index; a lone encoder reports 0.
      int simulcastIdx = BIG_STREAM_INDEX;
      if (i == BIG_STREAM_INDEX) {
        simulcastIdx = SMALL_STREAM_INDEX;
      }
      if (actualEncoderCount == 1) {
        simulcastIdx = 0;
      }
      int width = settings.width;
      int height = settings.height;
      int fps = settings.maxFramerate;
      int startBitrate = settings.startBitrate;
      if (actualEncoderCount == 2) {
        if (i == SMALL_STREAM_INDEX) {
          // Small stream keeps the orientation of the input.
          width = settings.width > settings.height ? SMALL_STREAM_WIDTH : SMALL_STREAM_HEIGHT;
          height = settings.width > settings.height ? SMALL_STREAM_HEIGHT : SMALL_STREAM_WIDTH;
        }
        // The array is ordered {small, big}, so the small encoder reads element 0; for example, a
        // startBitrate of 800 gives {160, 640}, so encoder 1 starts at 160 kbps and encoder 0 at
        // 640.
        int[] bitrateSet = allocateKbps(settings.startBitrate);
        startBitrate = (i == SMALL_STREAM_INDEX) ? bitrateSet[BIG_STREAM_INDEX] : bitrateSet[SMALL_STREAM_INDEX];
      }
      Settings newSettings = new Settings(settings.numberOfCores, width,
          height, startBitrate, fps, settings.automaticResizeOn, 1);
      // A failure returns at once, so earlier encoders stay initialized and later ones are left
      // uninitialized.
      VideoCodecStatus status = initEncode(i, newSettings, new CallbackProxy(callback, simulcastIdx));
      if (status != VideoCodecStatus.OK) {
        Logging.e(TAG, "initEncode " + i + " failed:" + status.getNumber());
        return status;
      }
    }
    return VideoCodecStatus.OK;
  }

  @Override
  public VideoCodecStatus release() {
    // Errors from single encoders are only logged; every handler thread is still quit and both
    // lists are cleared, so release returns OK.
    for (int i = 0; i < encoders.size(); ++i) {
      VideoCodecStatus status = release(i);
      if (status != VideoCodecStatus.OK) {
        Logging.e(TAG, "release " + i + " failed:" + status.getNumber());
      }
      handlers.get(i).getLooper().quit();
    }
    encoders.clear();
    handlers.clear();
    return VideoCodecStatus.OK;
  }

  @Override
  public VideoCodecStatus encode(VideoFrame frame, EncodeInfo info) {
    check(actualEncoderCount == 1 || actualEncoderCount == 2);
    if (actualEncoderCount == 1) {
      return encode(BIG_STREAM_INDEX, frame, info);
    }
    // Encoder 0 gets the original frame first, and if it fails the small copy is not encoded.
    for (int i = 0; i < actualEncoderCount; ++i) {
      if (i == SMALL_STREAM_INDEX) {
        // The small copy converts the frame to I420 and scales the whole area. Orientation follows
        // buffer width against height, so 1280x720 gives 320x180, 720x1280 gives 180x320, and a
        // square frame gives 180x320.
        VideoFrame.I420Buffer smallI420Buffer = frame.getBuffer().toI420();
        final int smallFrameWidth = frame.getBuffer().getWidth() > frame.getBuffer().getHeight() ? SMALL_STREAM_WIDTH : SMALL_STREAM_HEIGHT;
        final int smallFrameHeight = frame.getBuffer().getWidth() > frame.getBuffer().getHeight() ? SMALL_STREAM_HEIGHT : SMALL_STREAM_WIDTH;
        VideoFrame newFrame = new VideoFrame(smallI420Buffer.cropAndScale(0, 0,
                frame.getBuffer().getWidth(), frame.getBuffer().getHeight(), smallFrameWidth, smallFrameHeight),
            frame.getRotation(), frame.getTimestampNs());
        // The intermediate I420 buffer is released right away, and newFrame is released after
        // encoding whether or not encoding succeeded.
        smallI420Buffer.release();
        VideoCodecStatus status = encode(i, newFrame, info);
        newFrame.release();
        if (VideoCodecStatus.OK != status) {
          Logging.e(TAG, "encode " + i + " failed:" + status.getNumber());
          return status;
        }
      } else {
        VideoCodecStatus status = encode(i, frame, info);
        if (VideoCodecStatus.OK != status) {
          Logging.e(TAG, "encode " + i + " failed:" + status.getNumber());
          return status;
        }
      }
    }
    return VideoCodecStatus.OK;
  }

  @Override
  public VideoCodecStatus setChannelParameters(short packetLoss, long rtt) {
    VideoCodecStatus status = VideoCodecStatus.OK;
    // Goes over every created encoder, which is two after any initEncode, and stops at the first
    // failure; with no encoders it returns OK.
    for (int i = 0; i < encoders.size(); ++i) {
      status = setChannelParameters(i, packetLoss, rtt);
      if (VideoCodecStatus.OK != status) {
        Logging.e(TAG, "setChannelParameters " + i + " failed:" + status.getNumber());
        return status;
      }
    }
    return status;
  }

  @Override
  public VideoCodecStatus setRateAllocation(BitrateAllocation allocation, int frameRate) {
    check(actualEncoderCount == 1 || actualEncoderCount == 2);
    if (actualEncoderCount == 1) {
      return setRateAllocation(0, allocation, frameRate);
    }
    // The allocation sum is in bps. For example, 1,000,000 bps gives 1000 kbps, which splits into
    // 200 small and 800 big, and each part is turned back into bps as a single-entry allocation.
    int sumKbps = allocation.getSum() / 1000;
    int[] bitrateSet = allocateKbps(sumKbps);
    BitrateAllocation smallStreamBitrates = new BitrateAllocation(new int[][]{{bitrateSet[BIG_STREAM_INDEX] * 1000}});
    BitrateAllocation bigStreamBitrates = new BitrateAllocation(new int[][]{{bitrateSet[SMALL_STREAM_INDEX] * 1000}});
    // Both encoders are updated even if the first call fails; the small one runs at 60% of
    // frameRate, truncated, so 30 fps gives 18.
    VideoCodecStatus result = setRateAllocation(1, smallStreamBitrates,
        (int)(frameRate * SMALL_STREAM_FPS_RATIO));
    VideoCodecStatus result2 = setRateAllocation(0, bigStreamBitrates, frameRate);
    if (VideoCodecStatus.OK == result && VideoCodecStatus.OK == result2) {
      return VideoCodecStatus.OK;
    }
    Logging.e(TAG, "setRateAllocation failed:" + result.getNumber() + "||"
        + result2.getNumber());
    // Encoder-specific codes are collapsed into ERROR when either call fails.
    return VideoCodecStatus.ERROR;
  }

  @Override
  public ScalingSettings getScalingSettings() {
    // Scaling decisions come from the full-size encoder; calling this before initEncode fails
    // because the list is empty.
    return getScalingSettings(BIG_STREAM_INDEX);
  }

  // Returns {small stream kbps, big stream kbps}.
  private int[] allocateKbps(int kbps) {
    check(actualEncoderCount == 1 || actualEncoderCount == 2);
    int smallStreamBandwidth;
    if (actualEncoderCount == 1) {
      // With one stream, the whole budget goes to the big entry.
      smallStreamBandwidth = 0;
    } else {
      // For example, 800 kbps gives 160 small and 640 big; 2000 kbps would give 400 small, but the
      // cap lowers it to 200, leaving 1800.
      smallStreamBandwidth = (int) (SMALL_STREAM_BITRATE_RATIO * kbps);
      smallStreamBandwidth = Math.min(smallStreamBandwidth, SMALL_STREAM_MAX_BITRATE_KBPS);
      kbps -= smallStreamBandwidth;
    }
    return new int[]{smallStreamBandwidth, kbps};
  }

  /**
   * Throws a RuntimeException with no message when the condition is false; it guards the
   * stream-count preconditions.
   */
  private void check(boolean predict) {
    if (!predict) {
      throw new RuntimeException();
    }
  }

  private void createEncoders() {
    // Always creates two encoders, whatever stream count is requested, each with its own
    // BaseBitrateAdjuster and a started HandlerThread named by its index.
    for (int i = 0; i < NUM_SIMULCAST_STREAMS; ++i) {
      encoders.add(new HardwareVideoEncoder(codecName, codecType, surfaceColorFormat,
          yuvColorFormat, params, keyFrameIntervalSec, forceKeyFrameIntervalMs,
          new BaseBitrateAdjuster(), sharedContext));
      HandlerThread thread = new HandlerThread("HardwareVideoEncoder_"+i);
      thread.start();
      Handler handler = new Handler(thread.getLooper());
      handlers.add(handler);
    }
  }

  /**
   * These private overloads route a call to one encoder by list index, and they throw if
   * initEncode has not yet created the encoders.
   */
  private VideoCodecStatus initEncode(int index, Settings settings, Callback callback) {
    return encoders.get(index).initEncode(settings, callback);
  }

  private VideoCodecStatus release(int index) {
    return encoders.get(index).release();
  }

  private VideoCodecStatus encode(int index, VideoFrame frame, EncodeInfo info) {
    return encoders.get(index).encode(frame, info);
  }

  private VideoCodecStatus setChannelParameters(int index, short packetLoss, long rtt) {
    return encoders.get(index).setChannelParameters(packetLoss, rtt);
  }

  private VideoCodecStatus setRateAllocation(int index, BitrateAllocation allocation,
      int frameRate) {
    return encoders.get(index).setRateAllocation(allocation, frameRate);
  }

  private ScalingSettings getScalingSettings(int index) {
    return encoders.get(index).getScalingSettings();
  }
}
