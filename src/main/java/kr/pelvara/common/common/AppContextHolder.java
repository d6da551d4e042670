/*
 * Keeps one process-wide Context in a static field; setContext must run before getString, which
 * otherwise throws on null.
 */
package kr.pelvara.common.common;

import android.content.Context;

public class AppContextHolder {
    private static Context context;

    public static Context getContext() {
        return context;
    }

    public static String getString(int resId) {
        return context.getString(resId);
    }

    public static void setContext(Context context) {
        AppContextHolder.context = context;
    }
}
