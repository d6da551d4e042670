// Stand-in for Twilio Video (RemoteDataTrack): a remote participant's data track (type only).
package com.twilio.video;

public class RemoteDataTrack {
    RemoteDataTrack() {
    }
}
