// Stand-in for Twilio Video (LocalAudioTrack): the microphone track; enable/disable and release
// (no audio is captured).
package com.twilio.video;

import android.content.Context;

public class LocalAudioTrack {

    private boolean enabled;
    private boolean released;

    private LocalAudioTrack(boolean enabled) {
        this.enabled = enabled;
    }

    public static LocalAudioTrack create(Context context, boolean enabled) {
        // Never returns null, whereas Twilio's create returns null when the track cannot be made.
        return new LocalAudioTrack(enabled);
    }

    public synchronized boolean enable(boolean enabled) {
        if (released) return false;
        this.enabled = enabled;
        return true;
    }

    public synchronized boolean isEnabled() {
        return !released && enabled;
    }

    public synchronized void release() {
        released = true;
    }
}
