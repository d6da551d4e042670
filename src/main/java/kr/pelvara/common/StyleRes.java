/*
 * Exposes one int literal, styleId, as a compile-time constant for other classes.
 */
package kr.pelvara.common;

public final class StyleRes {
    public static final int styleId = 2131820544;
}
