// Stand-in for Twilio Video (RemoteVideoTrackPublication): a remote participant's published video track (type only).
package com.twilio.video;

public class RemoteVideoTrackPublication {
    RemoteVideoTrackPublication() {
    }
}
