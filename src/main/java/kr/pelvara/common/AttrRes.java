/*
 * Exposes one int literal, attrId, as a compile-time constant for other classes.
 */
package kr.pelvara.common;

public final class AttrRes {
    public static final int attrId = 2130771980;
}
