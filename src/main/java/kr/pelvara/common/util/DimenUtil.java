/*
 * For Java callers; the cast truncates, so a converted 10.7 px becomes 10.
 */
package kr.pelvara.common.util;

/**
 * Whole-pixel dp conversion through DpConverter; the fraction is dropped.
 */
public final class DimenUtil {
    private DimenUtil() {
    }

    public static int dpToPx(int dp) {
        return (int) DpConverter.instance.dpToPx(dp);
    }
}
