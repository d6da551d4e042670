package kr.pelvara.common.util;

/**
 * ThemeManager.applyTheme treats DEFAULT the same way as LIGHT.
 */
public enum Theme {
    /**
     * Use the light app theme
     */
    LIGHT,
    /**
     * Use the dark app theme
     */
    DARK,
    /**
     * Use the default app theme
     */
    DEFAULT
}
