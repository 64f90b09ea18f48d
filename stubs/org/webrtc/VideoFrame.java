// Stand-in for the WebRTC engine's VideoFrame (the media engine's native fork is not served).
package org.webrtc;

/** A frame: its buffer, rotation in degrees and capture time in nanoseconds. */
public class VideoFrame {
  public interface Buffer {
    int getWidth();
    int getHeight();
    I420Buffer toI420();
    void release();
  }

  public interface I420Buffer extends Buffer {
    Buffer cropAndScale(int cropX, int cropY, int cropWidth, int cropHeight, int scaleWidth, int scaleHeight);
  }

  public interface TextureBuffer extends Buffer {
    enum Type { OES, RGB }
  }

  private final Buffer buffer;
  private final int rotation;
  private final long timestampNs;

  public VideoFrame(Buffer buffer, int rotation, long timestampNs) {
    this.buffer = buffer;
    this.rotation = rotation;
    this.timestampNs = timestampNs;
  }

  public Buffer getBuffer() { return buffer; }
  public int getRotation() { return rotation; }
  public long getTimestampNs() { return timestampNs; }
  public void release() { buffer.release(); }
}
