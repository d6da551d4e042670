// Stand-in for Twilio Video (RemoteVideoTrack): a remote participant's video; addSink keeps the sinks
// (the stand-in room has no remote participant, so none is made).
package com.twilio.video;

import java.util.ArrayList;
import java.util.List;

import tvi.webrtc.VideoSink;

public class RemoteVideoTrack {

    private final List<VideoSink> sinks = new ArrayList<>();

    RemoteVideoTrack() {
    }

    public void addSink(VideoSink sink) {
        sinks.add(sink);
    }
}
