// Stand-in for the WebRTC engine's VideoCodecStatus (the media engine's native fork is not served).
package org.webrtc;

public enum VideoCodecStatus {
  OK(0),
  ERROR(-1);

  private final int number;

  VideoCodecStatus(int number) {
    this.number = number;
  }

  public int getNumber() { return number; }
}
