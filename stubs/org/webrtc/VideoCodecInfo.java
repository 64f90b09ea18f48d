// Stand-in for the WebRTC engine's VideoCodecInfo (the media engine's native fork is not served).
package org.webrtc;

/** A codec that an encoder factory offers. */
public class VideoCodecInfo {}
