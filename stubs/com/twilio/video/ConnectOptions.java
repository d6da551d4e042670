// Stand-in for Twilio Video (ConnectOptions): the access token, room name and local tracks of a
// connect; the stand-in room, which only this device is in, needs none of them.
package com.twilio.video;

import java.util.List;

public class ConnectOptions {

    private ConnectOptions() {
    }

    public static class Builder {

        public Builder(String accessToken) {
        }

        public Builder roomName(String roomName) {
            return this;
        }

        public Builder audioTracks(List<LocalAudioTrack> audioTracks) {
            return this;
        }

        public Builder videoTracks(List<LocalVideoTrack> videoTracks) {
            return this;
        }

        public ConnectOptions build() {
            return new ConnectOptions();
        }
    }
}
