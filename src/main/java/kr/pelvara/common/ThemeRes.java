/*
 * Exposes one int literal, themeId, as a compile-time constant for other classes.
 */
package kr.pelvara.common;

public final class ThemeRes {
    public static final int themeId = 2131951626;
}
