// Stand-in for Twilio Video (Room): a room this device alone is in; connect reports onConnected on
// the main looper with no remote participant, disconnect reports onDisconnected.
package com.twilio.video;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Room {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final Listener listener;
    private final List<RemoteParticipant> remoteParticipants = new ArrayList<>();
    private boolean connected;

    Room(Listener listener) {
        this.listener = listener;
    }

    void connect() {
        MAIN.post(() -> {
            synchronized (this) {
                if (connected) return;
                connected = true;
            }
            // Connecting always succeeds; onConnectFailure, reconnect, participant and recording
            // callbacks are never called here.
            listener.onConnected(this);
        });
    }

    public List<RemoteParticipant> getRemoteParticipants() {
        return new ArrayList<>(remoteParticipants);
    }

    public void disconnect() {
        MAIN.post(() -> {
            synchronized (this) {
                if (!connected) return;
                connected = false;
            }
            listener.onDisconnected(this, null);
        });
    }

    public interface Listener {
        void onConnected(Room room);

        void onConnectFailure(Room room, TwilioException twilioException);

        void onReconnecting(Room room, TwilioException twilioException);

        void onReconnected(Room room);

        void onDisconnected(Room room, TwilioException twilioException);

        void onParticipantConnected(Room room, RemoteParticipant remoteParticipant);

        void onParticipantDisconnected(Room room, RemoteParticipant remoteParticipant);

        void onRecordingStarted(Room room);

        void onRecordingStopped(Room room);
    }
}
