package kr.pelvara.common.common;

import android.provider.Settings;

import java.util.Locale;

import kr.pelvara.common.util.Prefs;
import kr.pelvara.common.util.StringUtils;

/**
 * This is static, process-wide state. Each OrDefault getter returns the set value and falls back
 * to its default only when that value is null.
 */
public class UserSession {
    private static String defaultLanguage;
    private static String defaultCountryCode;
    private static String defaultRegion;
    private static String defaultAppVersion;
    private static String defaultUserName;
    private static String countryCode;
    private static String region;
    private static Long defaultUserId;
    private static String userName;
    private static Long userId;
    private static String appVersion;
    private static String language;
    private static Long pointBalance;
    private static String uniqueKey;

    /**
     * This clears only the default language, user name, user id and app version. The set values,
     * country code, region, point balance and unique key all stay.
     */
    public static void clearSession() {
        setDefaultLanguage(null);
        setDefaultUserName(null);
        setDefaultUserId(null);
        setDefaultAppVersion(null);
    }

    /**
     * This needs AppContextHolder to already hold a context.
     */
    public static Locale getLocale() {
        return AppContextHolder.getContext().getResources().getConfiguration().locale;
    }

    public static String getCountryCodeOrDefault() {
        return countryCode == null ? defaultCountryCode : countryCode;
    }

    public static String getLanguageOrDefault() {
        return language != null ? language : defaultLanguage;
    }

    public static String getRegionOrDefault() {
        return region != null ? region : defaultRegion;
    }

    public static String getAppVersionOrDefault() {
        return appVersion != null ? appVersion : defaultAppVersion;
    }

    /**
     * This returns only the set value, without falling back to defaultCountryCode.
     */
    public static String getCountryCode() {
        return countryCode;
    }

    public static String getUserNameOrDefault() {
        return userName == null ? defaultUserName : userName;
    }

    public static Long getUserIdOrDefault() {
        return userId != null ? userId : defaultUserId;
    }

    public static Long getPointBalance() {
        return pointBalance;
    }

    // Raw values of the room slots, without the default fallback (RoomActivity saves them).
    public static String getUserName() {
        return userName;
    }

    public static String getLanguage() {
        return language;
    }

    public static Long getUserId() {
        return userId;
    }

    public static String getAppVersion() {
        return appVersion;
    }

    public static String getRegion() {
        return region;
    }

    // Uses the stored key, or stores the device's ANDROID_ID on first use
    public synchronized static String getUniqueKey() {
        // The method is synchronized so that concurrent first calls store only one key. The key is
        // then cached in memory and in Prefs and reused across launches.
        if (uniqueKey == null) {
            if ((uniqueKey = Prefs.getString("user.unique.key", null)) == null) {
                uniqueKey = Settings.Secure.getString(AppContextHolder.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                Prefs.putString("user.unique.key", uniqueKey);
            }
        }

        return uniqueKey;
    }

    /**
     * This is true when name matches either the default or the current user name.
     */
    public static boolean matchesUserName(String name) {
        return StringUtils.areAllEqual(name, defaultUserName)
                || StringUtils.areAllEqual(name, userName);
    }

    public static void setDefaultCountryCode(String defaultCountryCode) {
        UserSession.defaultCountryCode = defaultCountryCode;
    }

    public static void setDefaultLanguage(String defaultLanguage) {
        UserSession.defaultLanguage = defaultLanguage;
    }

    public static void setDefaultRegion(String defaultRegion) {
        UserSession.defaultRegion = defaultRegion;
    }

    public static void setDefaultAppVersion(String defaultAppVersion) {
        UserSession.defaultAppVersion = defaultAppVersion;
    }

    public static void setCountryCode(String countryCode) {
        UserSession.countryCode = countryCode;
    }

    public static void setLanguage(String language) {
        UserSession.language = language;
    }

    public static void setRegion(String region) {
        UserSession.region = region;
    }

    public static void setAppVersion(String appVersion) {
        UserSession.appVersion = appVersion;
    }

    public static void setUserName(String userName) {
        UserSession.userName = userName;
    }

    public static void setUserId(Long userId) {
        UserSession.userId = userId;
    }

    public static void setDefaultUserName(String defaultUserName) {
        UserSession.defaultUserName = defaultUserName;
    }

    public static void setDefaultUserId(Long defaultUserId) {
        UserSession.defaultUserId = defaultUserId;
    }

    public static void setPointBalance(Long pointBalance) {
        UserSession.pointBalance = pointBalance;
    }
}
