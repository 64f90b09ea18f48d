// Stand-in for the WebRTC engine's CalledByNative (the media engine's native fork is not served).
package org.webrtc;

/** Marks a member that native code calls. */
public @interface CalledByNative {}
