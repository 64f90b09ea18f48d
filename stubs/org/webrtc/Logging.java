// Stand-in for the WebRTC engine's Logging (the media engine's native fork is not served).
package org.webrtc;

import android.util.Log;

/** Engine log, written to the Android log. */
public class Logging {
  public static void d(String tag, String message) { Log.d(tag, message); }
  public static void w(String tag, String message) { Log.w(tag, message); }
  public static void e(String tag, String message) { Log.e(tag, message); }
}
