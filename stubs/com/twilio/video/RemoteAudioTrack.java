// Stand-in for Twilio Video (RemoteAudioTrack): a remote participant's audio (the stand-in room has none).
package com.twilio.video;

public class RemoteAudioTrack {
    RemoteAudioTrack() {
    }
}
