/*
 * Maps names to int string resource ids for code in this package. The upper block holds literal
 * ids in lettered series; those values are fixed in source and don't change when the R class is
 * regenerated. The lower block reads each id from R.string, so it follows the generated resources.
 * Several lower names are aliases for one resource, and because aliases share a value, an id
 * comparison can't tell which name was used.
 */
package kr.pelvara.common;

public final class StringRes {
    /**
     * Capital series with no suffix. Values rise from A to Z (2131886177 for A up to 2131886286
     * for Z) but with gaps: F is 2131886182 and G is 2131886184. So a value can't be worked out
     * from its letter.
     */
    public static final int stringResA = 2131886177;
    /**
     * The 0 series lies above every unsuffixed capital. A0 is 2131886397 against A's 2131886177,
     * and the series ends with Z0 at 2131886457.
     */
    public static final int stringResA0 = 2131886397;
    /**
     * The 1 series exists only for A through G, from 2131886495 to 2131886502, the highest
     * literals in the class.
     */
    public static final int stringResA1 = 2131886495;
    public static final int stringResB = 2131886178;
    public static final int stringResB0 = 2131886402;
    public static final int stringResB1 = 2131886497;
    public static final int stringResC = 2131886179;
    public static final int stringResC0 = 2131886403;
    public static final int stringResC1 = 2131886498;
    public static final int stringResD = 2131886180;
    public static final int stringResD0 = 2131886405;
    public static final int stringResD1 = 2131886499;
    public static final int stringResE = 2131886181;
    public static final int stringResE0 = 2131886406;
    public static final int stringResE1 = 2131886500;
    public static final int stringResF = 2131886182;
    public static final int stringResF0 = 2131886411;
    public static final int stringResF1 = 2131886501;
    public static final int stringResG = 2131886184;
    public static final int stringResG0 = 2131886412;
    public static final int stringResG1 = 2131886502;
    /**
     * From H to Z each letter has only the plain and 0 constants. A name such as stringResH1 does
     * not exist.
     */
    public static final int stringResH = 2131886190;
    public static final int stringResH0 = 2131886415;
    public static final int stringResI = 2131886193;
    public static final int stringResI0 = 2131886418;
    public static final int stringResJ = 2131886194;
    public static final int stringResJ0 = 2131886419;
    public static final int stringResK = 2131886197;
    public static final int stringResK0 = 2131886421;
    public static final int stringResL = 2131886200;
    public static final int stringResL0 = 2131886422;
    public static final int stringResM = 2131886202;
    public static final int stringResM0 = 2131886430;
    public static final int stringResN = 2131886211;
    public static final int stringResN0 = 2131886431;
    public static final int stringResO = 2131886266;
    public static final int stringResO0 = 2131886432;
    public static final int stringResP = 2131886268;
    public static final int stringResP0 = 2131886434;
    public static final int stringResQ = 2131886269;
    public static final int stringResQ0 = 2131886435;
    public static final int stringResR = 2131886270;
    public static final int stringResR0 = 2131886436;
    public static final int stringResS = 2131886271;
    public static final int stringResS0 = 2131886437;
    public static final int stringResT = 2131886272;
    public static final int stringResT0 = 2131886438;
    public static final int stringResU = 2131886273;
    public static final int stringResU0 = 2131886447;
    public static final int stringResV = 2131886276;
    public static final int stringResV0 = 2131886452;
    public static final int stringResW = 2131886277;
    public static final int stringResW0 = 2131886453;
    public static final int stringResX = 2131886278;
    public static final int stringResX0 = 2131886455;
    public static final int stringResY = 2131886282;
    public static final int stringResY0 = 2131886456;
    public static final int stringResZ = 2131886286;
    public static final int stringResZ0 = 2131886457;
    /**
     * Lowercase series, named with Small, with plain, 0 and 1 constants for every letter A to Z.
     * Plain values run from 2131886107 to 2131886157, below every capital literal. In ascending
     * value the whole literal table therefore goes: small, capital, small 0, capital 0, small 1,
     * capital 1.
     */
    public static final int stringResSmallA = 2131886107;
    /**
     * Small 0 begins at 2131886287, one above stringResZ, and ends at 2131886395, just below
     * stringResA0.
     */
    public static final int stringResSmallA0 = 2131886287;
    /**
     * Small 1 runs from 2131886458 to 2131886494, between stringResZ0 and stringResA1. Since the
     * six series don't overlap and each one rises strictly, no two literals in the class are
     * equal.
     */
    public static final int stringResSmallA1 = 2131886458;
    public static final int stringResSmallB = 2131886108;
    public static final int stringResSmallB0 = 2131886288;
    public static final int stringResSmallB1 = 2131886459;
    public static final int stringResSmallC = 2131886111;
    public static final int stringResSmallC0 = 2131886292;
    public static final int stringResSmallC1 = 2131886461;
    public static final int stringResSmallD = 2131886112;
    public static final int stringResSmallD0 = 2131886293;
    public static final int stringResSmallD1 = 2131886462;
    public static final int stringResSmallE = 2131886114;
    public static final int stringResSmallE0 = 2131886294;
    public static final int stringResSmallE1 = 2131886463;
    public static final int stringResSmallF = 2131886115;
    public static final int stringResSmallF0 = 2131886306;
    public static final int stringResSmallF1 = 2131886464;
    public static final int stringResSmallG = 2131886119;
    public static final int stringResSmallG0 = 2131886307;
    public static final int stringResSmallG1 = 2131886468;
    public static final int stringResSmallH = 2131886125;
    public static final int stringResSmallH0 = 2131886308;
    public static final int stringResSmallH1 = 2131886469;
    public static final int stringResSmallI = 2131886126;
    public static final int stringResSmallI0 = 2131886309;
    public static final int stringResSmallI1 = 2131886470;
    public static final int stringResSmallJ = 2131886128;
    public static final int stringResSmallJ0 = 2131886315;
    public static final int stringResSmallJ1 = 2131886471;
    public static final int stringResSmallK = 2131886129;
    public static final int stringResSmallK0 = 2131886317;
    public static final int stringResSmallK1 = 2131886472;
    public static final int stringResSmallL = 2131886130;
    public static final int stringResSmallL0 = 2131886318;
    public static final int stringResSmallL1 = 2131886473;
    public static final int stringResSmallM = 2131886131;
    public static final int stringResSmallM0 = 2131886336;
    public static final int stringResSmallM1 = 2131886474;
    public static final int stringResSmallN = 2131886132;
    public static final int stringResSmallN0 = 2131886373;
    public static final int stringResSmallN1 = 2131886475;
    public static final int stringResSmallO = 2131886133;
    public static final int stringResSmallO0 = 2131886374;
    public static final int stringResSmallO1 = 2131886477;
    public static final int stringResSmallP = 2131886135;
    public static final int stringResSmallP0 = 2131886376;
    public static final int stringResSmallP1 = 2131886478;
    public static final int stringResSmallQ = 2131886136;
    public static final int stringResSmallQ0 = 2131886377;
    public static final int stringResSmallQ1 = 2131886479;
    /**
     * Gaps occur inside the lowercase series too: Q is 2131886136 and R is 2131886140. A
     * neighbour's value doesn't predict the next one.
     */
    public static final int stringResSmallR = 2131886140;
    public static final int stringResSmallR0 = 2131886378;
    public static final int stringResSmallR1 = 2131886481;
    public static final int stringResSmallS = 2131886142;
    public static final int stringResSmallS0 = 2131886379;
    public static final int stringResSmallS1 = 2131886485;
    public static final int stringResSmallT = 2131886143;
    public static final int stringResSmallT0 = 2131886380;
    public static final int stringResSmallT1 = 2131886486;
    public static final int stringResSmallU = 2131886145;
    public static final int stringResSmallU0 = 2131886381;
    public static final int stringResSmallU1 = 2131886488;
    public static final int stringResSmallV = 2131886150;
    public static final int stringResSmallV0 = 2131886382;
    public static final int stringResSmallV1 = 2131886489;
    public static final int stringResSmallW = 2131886151;
    public static final int stringResSmallW0 = 2131886383;
    public static final int stringResSmallW1 = 2131886490;
    public static final int stringResSmallX = 2131886152;
    public static final int stringResSmallX0 = 2131886384;
    public static final int stringResSmallX1 = 2131886491;
    public static final int stringResSmallY = 2131886156;
    public static final int stringResSmallY0 = 2131886394;
    public static final int stringResSmallY1 = 2131886492;
    public static final int stringResSmallZ = 2131886157;
    public static final int stringResSmallZ0 = 2131886395;
    public static final int stringResSmallZ1 = 2131886494;
    /**
     * Named strings, each equal to its R.string value; where two names mean one text they share it.
     */
    public static final int addRoom = R.string.addRoom;
    /**
     * These are references, not literals. A renamed or removed R.string entry fails compilation
     * here instead of pointing at another text.
     */
    public static final int addRoomMessage = R.string.addRoomMessage;
    /**
     * Alias: this and timeout_image_already_viewed both take
     * R.string.timeout_image_already_viewed, so the two names always give the same text.
     */
    public static final int already_viewed_image = R.string.timeout_image_already_viewed;
    public static final int audioMessageNotification = R.string.audioMessageNotification;
    public static final int autoGreetingMessage = R.string.autoGreetingMessage;
    public static final int avatar_select_message = R.string.avatar_select_message;
    public static final int avatar_select_title = R.string.avatar_select_title;
    /**
     * The Java name is camelCase while the resource is billing_unavailable. Search for the
     * resource name when tracing where the text comes from.
     */
    public static final int billingUnavailable = R.string.billing_unavailable;
    public static final int block = R.string.block;
    public static final int blockedUsersTitle = R.string.blockedUsersTitle;
    public static final int cacheDirName = R.string.cacheDirName;
    public static final int calling = R.string.calling;
    public static final int camera_notice_message = R.string.camera_notice_message;
    public static final int camera_notice_title = R.string.camera_notice_title;
    public static final int cancel = R.string.cancel;
    /**
     * Same id as cancel above. Editing R.string.cancel changes both, and code that compares ids
     * sees them as one.
     */
    public static final int cancelLabel = R.string.cancel;
    public static final int confirm = R.string.confirm;
    public static final int confirm_block_user = R.string.confirm_block_user;
    public static final int confirm_delete_message = R.string.confirm_delete_message;
    public static final int copy_complete = R.string.copy_complete;
    public static final int cropTitle = R.string.cropTitle;
    public static final int databaseName = R.string.databaseName;
    public static final int delete = R.string.delete;
    public static final int deleteAutoGreetingMessage = R.string.deleteAutoGreetingMessage;
    public static final int empty_message_content = R.string.empty_message_content;
    public static final int end_call_message = R.string.end_call_message;
    public static final int end_call_title = R.string.end_call_title;
    public static final int face_talk = R.string.face_talk;
    public static final int facetalk_description = R.string.facetalk_description;
    public static final int facetalk_join_description = R.string.facetalk_join_description;
    public static final int file_provider_authority = R.string.file_provider_authority;
    public static final int fileTooLarge = R.string.fileTooLarge;
    public static final int findOtherUserTitle = R.string.findOtherUserTitle;
    public static final int gifTooLarge = R.string.gifTooLarge;
    public static final int hoursAgo = R.string.hoursAgo;
    public static final int imageMessageNotification = R.string.imageMessageNotification;
    public static final int matchingHistoryTitle = R.string.matchingHistoryTitle;
    public static final int messageTooLong = R.string.messageTooLong;
    public static final int minutesAgo = R.string.minutesAgo;
    public static final int n_seconds_timeout_message = R.string.n_seconds_timeout_message;
    public static final int need_bulk_message_point = R.string.need_bulk_message_point;
    /**
     * not_connected_message and notConnectedMessage are one id, as are not_connected_title and
     * notConnectedTitle. Either spelling works, and the pair always changes together.
     */
    public static final int not_connected_message = R.string.not_connected_message;
    public static final int not_connected_title = R.string.not_connected_title;
    /**
     * Shares R.string.not_enough_point with notEnoughPointsMessage below.
     */
    public static final int not_enough_point = R.string.not_enough_point;
    /**
     * Second name for R.string.not_connected_message, kept alongside the snake_case spelling.
     */
    public static final int notConnectedMessage = R.string.not_connected_message;
    public static final int notConnectedTitle = R.string.not_connected_title;
    /**
     * Same value as not_enough_point above.
     */
    public static final int notEnoughPointsMessage = R.string.not_enough_point;
    public static final int notificationTitle = R.string.notificationTitle;
    public static final int ok = R.string.ok;
    public static final int partner_disconnected = R.string.partner_disconnected;
    public static final int permission_denied = R.string.permission_denied;
    public static final int premiumSubscription = R.string.premiumSubscription;
    public static final int recommend_mail = R.string.recommend_mail;
    public static final int reconnecting = R.string.reconnecting;
    public static final int report_completed = R.string.report_completed;
    public static final int report_reason_required = R.string.report_reason_required;
    public static final int roomCreated = R.string.roomCreated;
    public static final int roomIdMissing = R.string.roomIdMissing;
    public static final int select_all_options = R.string.select_all_options;
    public static final int send = R.string.send;
    /**
     * Alias of send. Both point at R.string.send.
     */
    public static final int sendButtonLabel = R.string.send;
    public static final int sendGifMessage = R.string.sendGifMessage;
    public static final int sendGifTitle = R.string.sendGifTitle;
    public static final int sendMailMessage = R.string.sendMailMessage;
    public static final int sendMailTitle = R.string.sendMailTitle;
    public static final int sendVideoMessage = R.string.sendVideoMessage;
    public static final int sendVideoTitle = R.string.sendVideoTitle;
    public static final int sentMessage = R.string.sentMessage;
    public static final int subscriptionActiveUntil = R.string.subscriptionActiveUntil;
    public static final int subscriptionCanceledUntil = R.string.subscriptionCanceledUntil;
    /**
     * The one name here that differs from its resource: it takes R.string.month, so editing that
     * resource changes every use of subscriptionPeriod.
     */
    public static final int subscriptionPeriod = R.string.month;
    public static final int success_bulk_message = R.string.success_bulk_message;
    /**
     * Same resource that already_viewed_image points at.
     */
    public static final int timeout_image_already_viewed = R.string.timeout_image_already_viewed;
    public static final int title_bulk_message = R.string.title_bulk_message;
    public static final int title_mail_box = R.string.title_mail_box;
    public static final int videoMessageNotification = R.string.videoMessageNotification;
    public static final int voice_talk = R.string.voice_talk;
    public static final int voicetalk_description = R.string.voicetalk_description;
    public static final int voicetalk_join_description = R.string.voicetalk_join_description;
    public static final int wrongMacroCode = R.string.wrongMacroCode;
}
