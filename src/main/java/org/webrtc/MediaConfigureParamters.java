/*
 * Static facade over native configuration: parse hands a config string to native code, and each
 * getter reads one video, audio, logging, codec or beauty setting back from native code on every
 * call, with nothing cached in Java.
 */
package org.webrtc;

public class MediaConfigureParamters {
  /**
   * Returns whatever nativeParse returns; every method here ends in a JNI call, so using any of
   * them before the native library is loaded throws UnsatisfiedLinkError.
   */
  public static boolean parse(String cfg) {
    return nativeParse(cfg);
  }
  public static int getConfigVideoWidth() {
    return nativeGetConfigVideoWidth();
  }
  public static int getConfigVideoHeight() {
    return nativeGetConfigVideoHeight();
  }
  public static int getConfigVideoFps() {
    return nativeGetConfigVideoFps();
  }
  public static int getAudioSource() { return nativeGetAudioSource();}
  public static int getAudioSampleRate() { return nativeGetAudioSampleRate();}
  public static boolean webrtcSlsLogEnabled() {
    return nativeEnableWebrtcSlsLog();
  }
  public static int webrtcSlsLogMaxBytes() {
    return nativeWebrtcSlsLogMaxBytes();
  }
  public static boolean hardwareEncode264Enabled() {
    return nativeUseHardwareEncode264();
  }
  public static boolean hardwareDecoder264Enabled() {
    return nativeUseHardwareDecoder264();
  }

  public static boolean enableBeauty() { return nativeEnableBeauty(); }
  private static native boolean nativeParse(String cfg);
  private static native int nativeGetConfigVideoWidth();
  private static native int nativeGetConfigVideoHeight();
  private static native int nativeGetConfigVideoFps();
  private static native int nativeGetAudioSource();
  private static native int nativeGetAudioSampleRate();
  private static native boolean nativeEnableWebrtcSlsLog();
  private static native int nativeWebrtcSlsLogMaxBytes();
  private static native boolean nativeUseHardwareEncode264();
  private static native boolean nativeUseHardwareDecoder264();
  private static native boolean nativeEnableBeauty();
}
