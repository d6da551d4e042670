// Stand-in for Twilio Video's bundled WebRTC (tvi.webrtc.VideoSink): something video frames can be
// drawn into (no frames flow in the stand-in).
package tvi.webrtc;

/**
 * Lacks WebRTC's onFrame method.
 */
public interface VideoSink {
}
