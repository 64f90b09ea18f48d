// Stand-in for the WebRTC engine's VideoCodecType (the media engine's native fork is not served).
package org.webrtc;

/** Codec kind handed to the encoders; the code here names no value. */
public enum VideoCodecType {}
