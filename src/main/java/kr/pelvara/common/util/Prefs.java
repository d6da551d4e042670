/*
 * Static wrapper over one SharedPreferences file that init opens; init must run before any other
 * call, since every method uses the fields it sets. All writes go through one shared Editor and
 * commit synchronously after each change.
 */
package kr.pelvara.common.util;

import android.content.SharedPreferences;

import kr.pelvara.common.common.AppContextHolder;

public class Prefs {
    private static SharedPreferences prefs;
    private static SharedPreferences.Editor editor;

    public static void remove(String... keys) {
        for (String key : keys) {
            editor.remove(key);
            // Commits once per key, so removing n keys makes n synchronous writes.
            editor.commit();
        }

    }

    public static boolean contains(String key) {
        return prefs.contains(key);
    }

    public static boolean getBoolean(String key, boolean def) {
        return prefs.getBoolean(key, def);
    }

    public static String getString(String key, String def) {
        return prefs.getString(key, def);
    }

    public static void init() {
        prefs = AppContextHolder.getContext().getSharedPreferences("kr.pelvara.strangerchat", 0);
        editor = prefs.edit();
    }

    public static void putBoolean(String key, boolean value) {
        editor.putBoolean(key, value);
        // commit blocks until the write finishes; its success result is not checked.
        editor.commit();
    }

    public static void putString(String key, String value) {
        editor.putString(key, value);
        editor.commit();
    }
}
