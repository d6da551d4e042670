// Stand-in for Twilio Video (LocalVideoTrack): the camera track; keeps its sinks, enable/disable
// and release (no frames are captured).
package com.twilio.video;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import tvi.webrtc.VideoCapturer;
import tvi.webrtc.VideoSink;

public class LocalVideoTrack {

    private final List<VideoSink> sinks = new ArrayList<>();
    private boolean enabled;
    private boolean released;

    private LocalVideoTrack(boolean enabled) {
        this.enabled = enabled;
    }

    public static LocalVideoTrack create(Context context, boolean enabled, VideoCapturer videoCapturer) {
        return new LocalVideoTrack(enabled);
    }

    public synchronized void addSink(VideoSink sink) {
        if (!released) sinks.add(sink);
    }

    public synchronized boolean enable(boolean enabled) {
        if (released) return false;
        this.enabled = enabled;
        return true;
    }

    public synchronized void release() {
        released = true;
        sinks.clear();
    }
}
