/*
 * Gathers the layout ids of screens, dialogs, fragments and list items in one class, mixing
 * snake_case and camelCase exactly as the layout files are named. Each field name equals the
 * R.layout name it copies, so when a layout is renamed its field here must be renamed too.
 */
package kr.pelvara.common;

/**
 * Every field is a compile-time int constant equal to the R value of the same name (layout ids).
 * Code that reads one holds a copy of the number, so callers must be recompiled when R changes.
 */
public final class LayoutIds {
    public static final int activity_bulk_message = R.layout.activity_bulk_message;
    public static final int activity_mail_box = R.layout.activity_mail_box;
    public static final int activity_twilio_voice = R.layout.activity_twilio_voice;
    public static final int activityAvatarSelect = R.layout.activityAvatarSelect;
    public static final int activityBlockedUser = R.layout.activityBlockedUser;
    public static final int activityFindOtherUser = R.layout.activityFindOtherUser;
    public static final int activityMatchingHistory = R.layout.activityMatchingHistory;
    public static final int addGreetingDialog = R.layout.addGreetingDialog;
    public static final int audioRecordDialog = R.layout.audioRecordDialog;
    public static final int autoGreetingActivity = R.layout.autoGreetingActivity;
    public static final int dialog_phone_auth = R.layout.dialog_phone_auth;
    public static final int dialog_report = R.layout.dialog_report;
    public static final int dialogSendMail = R.layout.dialogSendMail;
    public static final int fragment_facetalk = R.layout.fragment_facetalk;
    public static final int fragment_voicetalk = R.layout.fragment_voicetalk;
    /**
     * item_message and messageItem are two different layouts, each with its own R.layout entry.
     */
    public static final int item_message = R.layout.item_message;
    public static final int itemAvatar = R.layout.itemAvatar;
    public static final int itemBlockedUser = R.layout.itemBlockedUser;
    public static final int itemMatchingHistory = R.layout.itemMatchingHistory;
    public static final int itemOtherUser = R.layout.itemOtherUser;
    public static final int layout_attach_view = R.layout.layout_attach_view;
    public static final int macroCodeVerify = R.layout.macroCodeVerify;
    public static final int messageItem = R.layout.messageItem;
    public static final int premiumSubscription = R.layout.premiumSubscription;
}
