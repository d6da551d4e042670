// Stand-in for Twilio Video (Video): connect gives a Room that reports onConnected on the main looper.
package com.twilio.video;

import android.content.Context;

public abstract class Video {

    private Video() {
    }

    public static Room connect(Context context, ConnectOptions connectOptions, Room.Listener roomListener) {
        // The options are ignored, so no access token is checked.
        Room room = new Room(roomListener);
        room.connect();
        return room;
    }
}
