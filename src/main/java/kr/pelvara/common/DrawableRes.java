/*
 * Holds on/off pairs for the microphone and the speaker, plus three read-check marks, one for each
 * step: sent, received and read.
 */
package kr.pelvara.common;

/**
 * Every field is a compile-time int constant equal to the R value of the same name (drawable resource ids).
 * Code that reads one holds a copy of the number, so callers must be recompiled when R changes.
 */
public final class DrawableRes {
    /**
     * Each pair has one _off and one _on drawable with separate ids.
     */
    public static final int mic_off = R.drawable.mic_off;
    public static final int mic_on = R.drawable.mic_on;
    public static final int read_check_read = R.drawable.read_check_read;
    public static final int read_check_received = R.drawable.read_check_received;
    public static final int read_check_sent = R.drawable.read_check_sent;
    public static final int speaker_off = R.drawable.speaker_off;
    public static final int speaker_on = R.drawable.speaker_on;
}
