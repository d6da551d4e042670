package kr.pelvara.common.twilio;

import com.twilio.video.Room;
import com.twilio.video.TwilioException;

/**
 * An adapter class for {@link Room.Listener}. Inherit from this class
 * and only override the functions you need.
 */
public abstract class RoomListenerAdapter implements Room.Listener {
    /**
     * Connect failure, disconnect and the recording callbacks do nothing unless overridden; e
     * carries the failure cause.
     */
    @Override
    public void onConnectFailure(Room room, TwilioException e) {
    }

    @Override
    public void onDisconnected(Room room, TwilioException e) {
    }

    @Override
    public void onRecordingStarted(Room room) {
    }

    @Override
    public void onRecordingStopped(Room room) {
    }
}
