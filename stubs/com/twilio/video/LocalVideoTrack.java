// Stand-in for Twilio Video (LocalVideoTrack): the camera track; enable/disable and release (no
// frames are captured or reach a sink).
package com.twilio.video;

import android.content.Context;

import tvi.webrtc.VideoCapturer;
import tvi.webrtc.VideoSink;

public class LocalVideoTrack {

    private boolean released;

    private LocalVideoTrack() {
    }

    public static LocalVideoTrack create(Context context, boolean enabled, VideoCapturer videoCapturer) {
        return new LocalVideoTrack();
    }

    public synchronized void addSink(VideoSink sink) {
    }

    public synchronized boolean enable(boolean enabled) {
        // The argument is not stored, unlike Twilio, which enables or disables the track.
        return !released;
    }

    public synchronized void release() {
        released = true;
    }
}
