// Stand-in for Twilio Video (RemoteVideoTrack): a remote participant's video (the stand-in room has
// no remote participant, so none is made and no frames reach a sink).
package com.twilio.video;

import tvi.webrtc.VideoSink;

public class RemoteVideoTrack {

    RemoteVideoTrack() {
    }

    /**
     * The sink is ignored; Twilio renders frames into it.
     */
    public void addSink(VideoSink sink) {
    }
}
