/*
 * Matches text against a mobile-number pattern and picks a fallback for a null string.
 */
package kr.pelvara.common.util;

import java.util.Objects;
import java.util.regex.Pattern;

public final class PhoneNumberKt {
    private static Pattern phonePattern;

    public static final boolean isPhoneNumber(String text) {
        return phonePattern.matcher(text).find();
    }

    public static final String orDefault(String text, String defaultStr) {
        Objects.requireNonNull(defaultStr, "defaultStr");
        return text != null ? text : defaultStr;
    }

    static {
        // The whole text must be 01, then 0, 1 or 6 to 9, then 7 or 8 digits: "01012345678"
        // matches, "010-1234-5678" does not.
        Pattern pattern = Pattern.compile("^01(?:0|1|[6-9])(\\d{7}|\\d{8})$");
        phonePattern = pattern;
    }
}
