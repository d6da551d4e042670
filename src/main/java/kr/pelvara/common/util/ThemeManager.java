package kr.pelvara.common.util;

import androidx.appcompat.app.AppCompatDelegate;

public final class ThemeManager {
    public static final void applyDefaultTheme() {
        applyTheme$default(null, 1, null);
    }

    /**
     * If bit 0 of mask is set, the passed theme is replaced by null, so the stored preference
     * applies; marker is never read.
     */
    public static void applyTheme$default(Theme theme, int mask, Object marker) {
        if ((mask & 1) != 0) {
            theme = null;
        }
        applyTheme(theme);
    }

    public static final void applyTheme(Theme theme) {
        if (theme == null) {
            // LIGHT is used when no mode is stored. A stored value that matches no Theme constant
            // makes valueOf throw IllegalArgumentException.
            String storedMode = Prefs.getString("theme.mode", Theme.LIGHT.name());
            theme = Theme.valueOf(storedMode);
        }
        switch (theme) {
            case DEFAULT:
            case LIGHT:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                break;
            case DARK:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                break;
            default:
                break;
        }
    }
}
