// Stand-in for the WebRTC engine's TextureBufferImpl (the media engine's native fork is not served).
package org.webrtc;

import android.graphics.Matrix;
import android.os.Handler;

/** A GL texture of the given size and type; release runs the release callback. */
public class TextureBufferImpl implements VideoFrame.TextureBuffer {
  private final int width;
  private final int height;
  private final Type type;
  private final int id;
  private final Matrix transformMatrix;
  private final Handler toI420Handler;
  private final YuvConverter yuvConverter;
  private final Runnable releaseCallback;

  public TextureBufferImpl(int width, int height, Type type, int id, Matrix transformMatrix, Handler toI420Handler,
      YuvConverter yuvConverter, Runnable releaseCallback) {
    this.width = width;
    this.height = height;
    this.type = type;
    this.id = id;
    this.transformMatrix = transformMatrix;
    this.toI420Handler = toI420Handler;
    this.yuvConverter = yuvConverter;
    this.releaseCallback = releaseCallback;
  }

  @Override public int getWidth() { return width; }
  @Override public int getHeight() { return height; }
  public Type getType() { return type; }
  public int getTextureId() { return id; }
  public Matrix getTransformMatrix() { return transformMatrix; }
  public Handler getToI420Handler() { return toI420Handler; }
  public YuvConverter getYuvConverter() { return yuvConverter; }

  @Override
  public VideoFrame.I420Buffer toI420() {
    // Always throws here; WebRTC converts the texture with its YuvConverter.
    throw new UnsupportedOperationException("Reading a texture needs the native engine's GL context");
  }

  @Override
  public void release() {
    if (releaseCallback != null) {
      // Runs on every call; WebRTC counts references and runs it once the count reaches zero.
      releaseCallback.run();
    }
  }
}
