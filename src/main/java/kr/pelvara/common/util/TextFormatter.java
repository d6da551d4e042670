/*
 * Turns country codes, language codes and dates into display text, names in the default locale.
 */
package kr.pelvara.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import kr.pelvara.common.StringRes;
import kr.pelvara.common.common.AppContextHolder;

public class TextFormatter {
    public static String countryName(String code) {
        // An empty code, as StringUtils.isAnyEmpty decides, gives ""; otherwise e.g. "KR" gives
        // that country's name in the default locale.
        return StringUtils.isAnyEmpty(code) ? "" : (new Locale("", code)).getDisplayCountry();
    }

    public static String timeAgo(Date date) {
        if (date == null) {
            return "";
        } else {
            long timeAgo = (new Date()).getTime() - date.getTime();
            // Whole minutes elapsed; a future date gives a negative value, which the max below
            // shows as 0.
            long minute = timeAgo / 1000L / 60L;
            String prettyDate;
            if (minute < 60L) {
                prettyDate = String.format(AppContextHolder.getString(StringRes.minutesAgo), Math.max(minute, 0L));
            } else {
                // E.g. 150 minutes gives 2 hours; from 1440 minutes on, the absolute date format
                // is used instead.
                long hour = minute / 60L;
                if (hour < 24L) {
                    prettyDate = String.format(AppContextHolder.getString(StringRes.hoursAgo), hour);
                } else {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yy.MM.dd HH:mm");
                    prettyDate = dateFormat.format(date);
                }
            }

            return prettyDate;
        }
    }

    public static String languageName(String code) {
        return (new Locale(code)).getDisplayLanguage();
    }
}
