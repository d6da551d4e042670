package kr.pelvara.common.util;

import android.text.TextUtils;

public abstract class StringUtils {
    /**
     * @param string a nullable string
     * @return string if string is neither null nor empty, otherwise returns an empty string
     */
    public static String orEmpty(String string) {
        return isAnyEmpty(string) ? "" : string;
    }

    /**
     * True as soon as one argument is null or has length zero; an empty argument list returns
     * false.
     */
    public static boolean isAnyEmpty(String... strings) {
        for (String string : strings) if (TextUtils.isEmpty(string)) return true;
        return false;
    }

    public static boolean areAllEqual(String... strings) {
        // Any null or empty entry gives false, even when every entry is the same empty string.
        if (isAnyEmpty(strings)) return false;
        String first = strings[0];
        for (String string : strings) if (!first.equals(string)) return false;
        return true;
    }
}
