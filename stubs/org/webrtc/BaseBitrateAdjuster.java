// Stand-in for the WebRTC engine's BaseBitrateAdjuster (the media engine's native fork is not served).
package org.webrtc;

/** Bitrate adjuster handed to each hardware encoder. */
class BaseBitrateAdjuster {}
