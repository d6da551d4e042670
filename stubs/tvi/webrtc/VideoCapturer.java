// Stand-in for Twilio Video's bundled WebRTC (tvi.webrtc.VideoCapturer): a video source for a
// LocalVideoTrack (no camera is opened in the stand-in).
package tvi.webrtc;

/**
 * Declares no methods, unlike WebRTC's capturer.
 */
public interface VideoCapturer {
}
