/*
 * The constant names must match the server's strings, so renaming one breaks matching.
 */
package kr.pelvara.common;

/**
 * A user's gender as the server names it. UNKNOWN is also the "any" preferred gender.
 */
public enum Gender {
    MALE,
    FEMALE,
    UNKNOWN
}
