// Stand-in for the WebRTC engine's YuvConverter (the media engine's native fork is not served).
package org.webrtc;

/** Texture-to-I420 converter; only handed on with texture buffers here. */
public class YuvConverter {}
