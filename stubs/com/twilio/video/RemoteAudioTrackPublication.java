// Stand-in for Twilio Video (RemoteAudioTrackPublication): a remote participant's published audio track (type only).
package com.twilio.video;

public class RemoteAudioTrackPublication {
    RemoteAudioTrackPublication() {
    }
}
