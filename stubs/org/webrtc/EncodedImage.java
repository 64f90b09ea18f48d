// Stand-in for the WebRTC engine's EncodedImage (the media engine's native fork is not served).
package org.webrtc;

/** An encoded frame, handed from the encoder to its callback. */
public class EncodedImage {}
