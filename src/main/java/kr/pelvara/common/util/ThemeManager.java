package kr.pelvara.common.util;

import androidx.appcompat.app.AppCompatDelegate;

import kotlin.jvm.internal.Intrinsics;

public final class ThemeManager {
    public static final void applyDefaultTheme() {
        applyTheme$default(null, 1, null);
    }

    /**
     * If bit 0 of i is set, the passed theme is replaced by null, so the stored preference
     * applies; obj is never read.
     */
    public static void applyTheme$default(Theme theme, int i, Object obj) {
        if ((i & 1) != 0) {
            theme = null;
        }
        applyTheme(theme);
    }

    public static final void applyTheme(Theme theme) {
        if (theme == null) {
            // LIGHT is used when no mode is stored. A stored value that matches no Theme constant
            // makes valueOf throw IllegalArgumentException.
            String string = Prefs.getString("theme.mode", Theme.LIGHT.name());
            Intrinsics.checkNotNullExpressionValue(string, "getString(SrPreference.THEME_MODE, Theme.LIGHT.name)");
            theme = Theme.valueOf(string);
        }
        switch (theme) {
            case DEFAULT:
            case LIGHT:
                // 1 is AppCompatDelegate.MODE_NIGHT_NO, and 2 below is MODE_NIGHT_YES.
                AppCompatDelegate.setDefaultNightMode(1);
                break;
            case DARK:
                AppCompatDelegate.setDefaultNightMode(2);
                break;
            default:
                break;
        }
    }
}
