package kr.pelvara.common.common;

import android.provider.Settings;

import java.util.Locale;

import kr.pelvara.common.util.Prefs;
import kr.pelvara.common.util.StringUtils;

/**
 * This is static, process-wide state: the chat partner. The default slots hold the random-chat
 * partner from the CONNECT push, the others the partner of the open room. Each OrDefault getter
 * returns the room value and falls back to its default only when that value is null.
 */
public class UserSession {
    private static String defaultPartnerClientType;
    private static String defaultPartnerAvatarLink;
    private static String defaultPartnerGender;
    private static String defaultPartnerNickname;
    private static String defaultPartnerToken;
    private static String partnerAvatarLink;
    private static String partnerGender;
    private static Long defaultPartnerUserId;
    private static String partnerToken;
    private static Long partnerUserId;
    private static String partnerNickname;
    private static String partnerClientType;
    private static Long roomId;
    private static String uniqueKey;

    /**
     * This clears only the default client type, token, user id and nickname. The room values,
     * the default avatar link and gender and the unique key all stay.
     */
    public static void clearSession() {
        setDefaultPartnerClientType(null);
        setDefaultPartnerToken(null);
        setDefaultPartnerUserId(null);
        setDefaultPartnerNickname(null);
    }

    /**
     * This needs AppContextHolder to already hold a context.
     */
    public static Locale getLocale() {
        return AppContextHolder.getContext().getResources().getConfiguration().locale;
    }

    public static String getPartnerAvatarLinkOrDefault() {
        return partnerAvatarLink == null ? defaultPartnerAvatarLink : partnerAvatarLink;
    }

    public static String getPartnerClientTypeOrDefault() {
        return partnerClientType != null ? partnerClientType : defaultPartnerClientType;
    }

    public static String getPartnerGenderOrDefault() {
        return partnerGender != null ? partnerGender : defaultPartnerGender;
    }

    public static String getPartnerNicknameOrDefault() {
        return partnerNickname != null ? partnerNickname : defaultPartnerNickname;
    }

    /**
     * This returns only the set value, without falling back to defaultPartnerAvatarLink.
     */
    public static String getPartnerAvatarLink() {
        return partnerAvatarLink;
    }

    public static String getPartnerTokenOrDefault() {
        return partnerToken == null ? defaultPartnerToken : partnerToken;
    }

    public static Long getPartnerUserIdOrDefault() {
        return partnerUserId != null ? partnerUserId : defaultPartnerUserId;
    }

    public static Long getRoomId() {
        return roomId;
    }

    // Raw values of the room slots, without the default fallback (RoomActivity saves them).
    public static String getPartnerToken() {
        return partnerToken;
    }

    public static String getPartnerClientType() {
        return partnerClientType;
    }

    public static Long getPartnerUserId() {
        return partnerUserId;
    }

    public static String getPartnerNickname() {
        return partnerNickname;
    }

    public static String getPartnerGender() {
        return partnerGender;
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
     * This is true when token matches either the default or the room partner's token.
     */
    public static boolean matchesPartnerToken(String token) {
        return StringUtils.areAllEqual(token, defaultPartnerToken)
                || StringUtils.areAllEqual(token, partnerToken);
    }

    public static void setDefaultPartnerAvatarLink(String defaultPartnerAvatarLink) {
        UserSession.defaultPartnerAvatarLink = defaultPartnerAvatarLink;
    }

    public static void setDefaultPartnerClientType(String defaultPartnerClientType) {
        UserSession.defaultPartnerClientType = defaultPartnerClientType;
    }

    public static void setDefaultPartnerGender(String defaultPartnerGender) {
        UserSession.defaultPartnerGender = defaultPartnerGender;
    }

    public static void setDefaultPartnerNickname(String defaultPartnerNickname) {
        UserSession.defaultPartnerNickname = defaultPartnerNickname;
    }

    public static void setPartnerAvatarLink(String partnerAvatarLink) {
        UserSession.partnerAvatarLink = partnerAvatarLink;
    }

    public static void setPartnerClientType(String partnerClientType) {
        UserSession.partnerClientType = partnerClientType;
    }

    public static void setPartnerGender(String partnerGender) {
        UserSession.partnerGender = partnerGender;
    }

    public static void setPartnerNickname(String partnerNickname) {
        UserSession.partnerNickname = partnerNickname;
    }

    public static void setPartnerToken(String partnerToken) {
        UserSession.partnerToken = partnerToken;
    }

    public static void setPartnerUserId(Long partnerUserId) {
        UserSession.partnerUserId = partnerUserId;
    }

    public static void setDefaultPartnerToken(String defaultPartnerToken) {
        UserSession.defaultPartnerToken = defaultPartnerToken;
    }

    public static void setDefaultPartnerUserId(Long defaultPartnerUserId) {
        UserSession.defaultPartnerUserId = defaultPartnerUserId;
    }

    public static void setRoomId(Long roomId) {
        UserSession.roomId = roomId;
    }
}
