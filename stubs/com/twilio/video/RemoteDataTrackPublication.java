// Stand-in for Twilio Video (RemoteDataTrackPublication): a remote participant's published data track (type only).
package com.twilio.video;

public class RemoteDataTrackPublication {
    RemoteDataTrackPublication() {
    }
}
