/*
 * Two icon ids, playIcon and stopIcon, read through this class instead of through R.
 */
package kr.pelvara.common;

/**
 * Every field is a compile-time int constant equal to the R value of the same name (drawable resource ids).
 * Code that reads one holds a copy of the number, so callers must be recompiled when R changes.
 */
public final class DrawableIds {
    public static final int playIcon = R.drawable.playIcon;
    public static final int stopIcon = R.drawable.stopIcon;
}
