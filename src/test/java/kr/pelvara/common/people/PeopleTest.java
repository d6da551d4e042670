/*
 * Robolectric tests for the blocked-user, user-search, matching-history and mailbox screens, and
 * for the report, mail, point-transfer and nickname dialogs, run against the test server. Other
 * users are separate clients keyed "k-" plus their nickname and driven through asOther, while this
 * device goes through chatService(). Screens are opened with open(), rows are read by adapter
 * position, and menu items are tapped by their exact visible title. Dialogs are added by hand with
 * show(). The events list collects every PointChangeEvent posted while a test runs, so each point
 * charge can be checked in order against the server balance.
 */
package kr.pelvara.common.people;

import static kr.pelvara.common.util.ChatServiceProvider.chatService;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.google.gson.JsonParser;
import java.util.UUID;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import java.util.ArrayList;
import java.util.List;
import kotlin.Unit;
import kr.pelvara.common.bus.EventBus;
import kr.pelvara.common.bus.event.PointChangeEvent;
import kr.pelvara.common.widget.NicknameFragment;
import kr.pelvara.common.widget.PointTransferFragment;
import kr.pelvara.common.widget.ReportDialogFragment;
import kr.pelvara.common.HostTest;
import kr.pelvara.common.R;
import kr.pelvara.common.chatting.http.ConnectForm;
import kr.pelvara.common.common.UserSession;
import kr.pelvara.common.friend.BlockedUserActivity;
import kr.pelvara.common.friend.FindOtherUserActivity;
import kr.pelvara.common.friend.SendMailDialog;
import kr.pelvara.common.matching.MatchingHistoryActivity;
import kr.pelvara.common.message.BulkMessageActivity;
import kr.pelvara.common.message.MailBoxActivity;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** The people screens and dialogs, driven as their callers drive them, against the server. */
public class PeopleTest extends HostTest {
    @Before
    public void collectPointEvents() {
        // Subscribes once per test instance. The events field is already initialised because field
        // initialisers run before @Before.
        EventBus.getInstance().observeEvent(PointChangeEvent.class).subscribe(e -> events.add(e.getPoint()));
    }

    private static String nick(String prefix) {
        // Eight characters of a random UUID make each nickname unique, so searches find only this
        // test's user.
        return prefix + UUID.randomUUID().toString().substring(0, 8);
    }

    /** Another client (key "k-" + nickname) with that nickname; returns its id. */
    private static long userIdOf(String nickname) throws Exception {
        String key = "k-" + nickname;
        // The nickname is set first so that the profile read next, and later searches, see it.
        asOther(key, "PUT", "api/v1/ranchatusers/nickname", "{\"nickname\":\"" + nickname + "\"}");
        String answer = asOther(key, "GET", "api/v1/ranchatusers", null);
        // The first four characters of the reply are dropped before it is parsed as a JSON object
        // with a userId field.
        return JsonParser.parseString(answer.substring(4)).getAsJsonObject().get("userId").getAsLong();
    }

    private static <T extends Activity> T open(Class<T> type) {
        T activity = Robolectric.buildActivity(type).setup().get();
        // Setup only starts the screen's loading; settling lets the first load run before the test
        // looks at it.
        settle();
        return activity;
    }

    private static View row(Activity activity, int list, int position) {
        RecyclerView recycler = activity.findViewById(list);
        // findViewHolderForAdapterPosition returns null for a position that is not laid out, and
        // this line then throws.
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private static View find(View view, String text) {
        // Searches depth-first and returns the first TextView whose whole text equals the given
        // text, or null.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the item with this title in the sheet menu that is showing. */
    private static void pick(String title) {
        Dialog sheet = ShadowDialog.getLatestDialog();
        // Settling before the search lets the sheet lay out its items. A missing title makes find
        // return null and the click throw.
        settle();
        find(sheet.getWindow().getDecorView(), title).performClick();
        settle();
    }

    private static boolean mailDialogShown(AppCompatActivity activity) {
        SendMailDialog dialog = (SendMailDialog) activity.getSupportFragmentManager().findFragmentByTag("SendMailDialog");
        // Counts only a SendMailDialog whose user is set, not any fragment under that tag.
        return dialog != null && dialog.getUser() != null;
    }

    private static <T extends DialogFragment> T show(FragmentActivity host, T dialog) {
        // The commit is asynchronous, and settling runs it so requireView works for the caller.
        // Every dialog is added under the tag "d".
        host.getSupportFragmentManager().beginTransaction().add(dialog, "d").commit();
        settle();
        return dialog;
    }

    /** PointChangeEvents posted from now on. */
    private final List<Integer> events = new ArrayList<>();

    @Test
    public void blockedUsersUnblockAndReload() throws Exception {
        String nick = nick("bl");
        long blockedId = userIdOf(nick);
        // Blocking through the service before the screen opens gives the list exactly one row.
        chatService().blockUser(blockedId).blockingAwait();
        BlockedUserActivity activity = open(BlockedUserActivity.class);
        await(() -> visibleText(activity.findViewById(android.R.id.content)).contains(nick));
        row(activity, R.id.recyclerView, 0).performClick();
        pick("Unblock");
        // After unblocking, the list reloads empty, and the server confirms that no blocked users
        // remain.
        await(() -> ((RecyclerView) activity.findViewById(R.id.recyclerView)).getAdapter().getItemCount() == 0);
        assertTrue(chatService().getBlockedUsers().blockingFirst().isEmpty());
    }

    @Test
    public void findUsersByNicknameThenMailOrRoom() throws Exception {
        String nick = nick("Fo");
        userIdOf(nick);
        server.grant(UserSession.getUniqueKey(), 100, false);
        FindOtherUserActivity activity = open(FindOtherUserActivity.class);
        EditText field = activity.findViewById(R.id.editTextNickname);
        // The field strips spaces as text is set: " f o" plus four characters plus a space becomes
        // "fo" and those characters. The search is not case-sensitive, since the row shows the
        // nickname starting with "Fo".
        field.setText(" f o" + nick.substring(2, 6) + " ");
        assertEquals("fo" + nick.substring(2, 6), field.getText().toString());
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        await(() -> ((RecyclerView) activity.findViewById(R.id.recyclerViewUsers)).getAdapter() != null);
        settle();
        TextView name = row(activity, R.id.recyclerViewUsers, 0).findViewById(R.id.textViewNickname);
        assertEquals(nick, name.getText().toString());
        Spanned spanned = (Spanned) name.getText();
        // The highlight covers the matched query only. For a nickname "Fo1a2b..." the query
        // "fo1a2b" is six characters, so every span must start at 0 and end at or before 6.
        ForegroundColorSpan[] spans = spanned.getSpans(0, nick.length(), ForegroundColorSpan.class);
        assertTrue(spans.length > 0);
        for (ForegroundColorSpan span : spans) assertTrue(spanned.getSpanEnd(span) <= 6);
        assertEquals(0, spanned.getSpanStart(spans[0]));

        row(activity, R.id.recyclerViewUsers, 0).performClick();
        pick("Send mail");
        await(() -> mailDialogShown(activity));
        row(activity, R.id.recyclerViewUsers, 0).performClick();
        pick("Add room");
        // Adding a room shows the roomCreated toast and leaves exactly one room on the server.
        await(() -> activity.getString(R.string.roomCreated).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, chatService().getRooms().blockingFirst().size());

        activity.findViewById(R.id.fabBulkMessage).performClick();
        assertEquals(BulkMessageActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void matchingHistoryEmptyThenListWithMenu() throws Exception {
        MatchingHistoryActivity empty = open(MatchingHistoryActivity.class);
        // Before any match, the history screen shows its empty text.
        await(() -> empty.findViewById(R.id.emptyText).isShown());

        String nick = nick("mh"), key = "k-" + nick;
        userIdOf(nick);
        // The partner asks to connect first and this device follows, so the match is recorded in
        // this device's history.
        asOther(key, "POST", "api/v3/connect", "{\"gender\":\"MALE\",\"preferredGender\":\"UNKNOWN\"}");
        myToken();
        chatService().connect(new ConnectForm("FEMALE", "UNKNOWN")).blockingAwait();
        server.grant(UserSession.getUniqueKey(), 100, false);
        MatchingHistoryActivity activity = open(MatchingHistoryActivity.class);
        await(() -> visibleText(activity.findViewById(android.R.id.content)).contains(nick));
        assertFalse(activity.findViewById(R.id.emptyText).isShown());
        row(activity, R.id.matchingRecyclerView, 0).performClick();
        pick("Send mail");
        await(() -> mailDialogShown(activity));
        row(activity, R.id.matchingRecyclerView, 0).performClick();
        pick("Add room");
        await(() -> activity.getString(R.string.roomCreated).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(nick, chatService().getRooms().blockingFirst().get(0).getNickname());
    }

    @Test
    public void mailBoxRefreshReplyDeleteBlock() throws Exception {
        String nick = nick("mb"), key = "k-" + nick;
        userIdOf(nick);
        // The sender gets points, since sending mail costs points (the mail dialog test charges 10
        // each).
        server.grant(key, 100, false);
        // A partial JSON body; each post appends its content and the closing quote and brace.
        String mail = "{\"otherUserId\":" + myIdSeenBy(key) + ",\"content\":\"";

        MailBoxActivity activity = open(MailBoxActivity.class);
        await(() -> activity.findViewById(R.id.text_empty).isShown());
        asOther(key, "POST", "api/v2/messages", mail + "first mail\"}");
        asOther(key, "POST", "api/v2/messages", mail + "second mail\"}");
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_refresh);
        // No swipe gesture is simulated; the refresh listener is read from SwipeRefreshLayout's
        // private field and called directly. This breaks if the library renames the field.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        await(() -> visibleText(activity.findViewById(android.R.id.content)).contains("first mail"));
        assertFalse(activity.findViewById(R.id.text_empty).isShown());
        String shown = visibleText(activity.findViewById(android.R.id.content));
        assertTrue(shown, shown.contains("first mail") && shown.contains("second mail") && shown.contains(nick));

        row(activity, R.id.recycler_messages, 0).performClick();
        await(() -> mailDialogShown(activity));

        row(activity, R.id.recycler_messages, 0).findViewById(R.id.image_more).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's listener is called directly with the delete item, and the confirmation below
        // is accepted.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.menu_delete));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Row 0 held the second mail, so the list shows newest first, and one mail remains after
        // the delete.
        await(() -> ((RecyclerView) activity.findViewById(R.id.recycler_messages)).getAdapter().getItemCount() == 1);
        settle();
        shown = visibleText(activity.findViewById(android.R.id.content));
        assertTrue(shown, shown.contains("first mail") && !shown.contains("second mail"));

        row(activity, R.id.recycler_messages, 0).findViewById(R.id.image_more).performClick();
        menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.menu_block));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Blocking the sender hides all of that sender's mail and adds exactly one blocked user.
        await(() -> activity.findViewById(R.id.text_empty).isShown());
        assertEquals(1, chatService().getBlockedUsers().blockingFirst().size());

        activity.findViewById(R.id.fab_bulk_message).performClick();
        assertEquals(BulkMessageActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void reportNeedsDirectReasonThenPosts() throws Exception {
        // The blocked-user screen serves only as a FragmentActivity host for the dialog.
        FragmentActivity host = open(BlockedUserActivity.class);
        ReportDialogFragment dialog = new ReportDialogFragment();
        dialog.setTargetId(userIdOf(nick("rp")));
        View v = show(host, dialog).requireView();
        // Reporting stays disabled until a reason is chosen. Choosing the direct reason reveals
        // the text field.
        assertFalse(v.findViewById(R.id.buttonReport).isEnabled());
        v.findViewById(R.id.radioButtonDirect).performClick();
        EditText reason = v.findViewById(R.id.editTextDirectReason);
        assertTrue(reason.isShown());
        // An empty direct reason only shows a toast, and the dialog stays open.
        v.findViewById(R.id.buttonReport).performClick();
        settle();
        assertEquals(host.getString(R.string.report_reason_required), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isAdded());
        Thread.sleep(1600); // the report button lets one tap through per 1.5 s
        reason.setText("rude words");
        v.findViewById(R.id.buttonReport).performClick();
        await(() -> !dialog.isAdded());
        assertEquals(host.getString(R.string.report_completed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sendMailNeedsTextAndTenPointsThenPosts() throws Exception {
        FragmentActivity host = open(BlockedUserActivity.class);
        String recipientNick = nick("ma"), recipientKey = "k-" + recipientNick;
        long recipientId = userIdOf(recipientNick);
        SendMailDialog poor = new SendMailDialog();
        // This device has no points granted at this stage of the test.
        poor.setUser(chatService().getRanchatUser().blockingFirst());
        poor.setRecipientId(recipientId);
        View poorView = show(host, poor).requireView();
        // With empty text, sending opens no confirmation dialog.
        poorView.findViewById(R.id.sendButton).performClick();
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((EditText) poorView.findViewById(R.id.messageInput)).setText("hello");
        poorView.findViewById(R.id.sendButton).performClick();
        // With text but too few points, the dialog toasts instead of asking for confirmation.
        assertEquals(host.getString(kr.pelvara.common.StringRes.notEnoughPointsMessage), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        poor.dismiss();

        // 25 points are granted; the dialog must show 25 before sending.
        server.grant(UserSession.getUniqueKey(), 25, false);
        SendMailDialog dialog = new SendMailDialog();
        dialog.setUser(chatService().getRanchatUser().blockingFirst());
        dialog.setRecipientId(recipientId);
        View v = show(host, dialog).requireView();
        assertButtonsShown(v);
        assertEquals("25", ((TextView) v.findViewById(R.id.pointText)).getText().toString());
        ((EditText) v.findViewById(R.id.messageInput)).setText("hello b");
        v.findViewById(R.id.sendButton).performClick();
        settle();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> !dialog.isAdded());
        assertEquals(host.getString(R.string.sentMessage), ShadowToast.getTextOfLatestToast());
        // Sending cost 10 points: 25 - 10 = 15, posted once as an event and matching the balance
        // the server reports.
        assertEquals(List.of(15), events);
        assertTrue(asOther(recipientKey, "GET", "api/v1/messages", null).contains("hello b"));
        assertEquals(15, chatService().getRanchatUser().blockingFirst().getPoint());

        // Closed before the server answers: the sent mail is still announced.
        SendMailDialog closed = new SendMailDialog();
        closed.setUser(chatService().getRanchatUser().blockingFirst());
        closed.setRecipientId(recipientId);
        View closedView = show(host, closed).requireView();
        ((EditText) closedView.findViewById(R.id.messageInput)).setText("bye b");
        closedView.findViewById(R.id.sendButton).performClick();
        settle();
        // The toast count is taken before confirming, so exactly one more toast means the mail was
        // still announced after cancel.
        int toasts = ShadowToast.shownToastCount();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        closedView.findViewById(R.id.cancelButton).performClick();
        await(() -> events.size() == 2);
        // The second send takes 15 - 10 = 5, and the event arrives even though the dialog was
        // cancelled right after confirming.
        assertEquals(List.of(15, 5), events);
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
    }

    @Test
    public void pointTransferAcceptsOneToBalance() throws Exception {
        FragmentActivity host = open(BlockedUserActivity.class);
        String recipientNick = nick("pt"), recipientKey = "k-" + recipientNick;
        long recipientId = userIdOf(recipientNick);
        server.grant(UserSession.getUniqueKey(), 30, false);
        PointTransferFragment dialog = new PointTransferFragment();
        dialog.setTargetUserId(recipientId);
        dialog.setNickname("Bee");
        View v = show(host, dialog).requireView();
        EditText amount = v.findViewById(R.id.editTextPointAmount);
        // The amount field is enabled only once the balance has loaded.
        await(amount::isEnabled);
        assertButtonsShown(v);
        assertEquals("30", ((TextView) v.findViewById(R.id.textViewPoint)).getText().toString());
        // 31 is more than the 30 balance and 0 is not a positive amount, so both leave confirm
        // disabled.
        amount.setText("31");
        assertFalse(v.findViewById(R.id.buttonTransferConfirm).isEnabled());
        amount.setText("0");
        assertFalse(v.findViewById(R.id.buttonTransferConfirm).isEnabled());
        // Non-digit input is replaced with "0", and a leading zero is dropped: "012" becomes 12,
        // which is within the balance.
        amount.setText("x");
        assertEquals("0", amount.getText().toString());
        amount.setText("012");
        assertEquals("12", amount.getText().toString());
        assertTrue(v.findViewById(R.id.buttonTransferConfirm).isEnabled());
        v.findViewById(R.id.buttonTransferConfirm).performClick();
        await(() -> !dialog.isAdded());
        assertEquals(host.getString(R.string.transfer_success, "Bee", 12), ShadowToast.getTextOfLatestToast());
        // 30 - 12 = 18 is posted, and the recipient's profile now shows 12 points.
        assertEquals(List.of(18), events);
        assertTrue(asOther(recipientKey, "GET", "api/v1/ranchatusers", null).contains("\"point\":12"));
    }

    @Test
    public void nicknameStripsSpacesAndPuts() throws Exception {
        FragmentActivity host = open(BlockedUserActivity.class);
        String wanted = nick("nk");
        List<String> chosen = new ArrayList<>();
        NicknameFragment dialog = new NicknameFragment();
        dialog.setOnNicknameSelected(n -> { chosen.add(n); return Unit.INSTANCE; });
        View v = show(host, dialog).requireView();
        assertButtonsShown(v);
        EditText field = v.findViewById(R.id.editTextNickname);
        field.setText("   ");
        // Text made only of spaces becomes empty, and selection stays disabled.
        assertEquals("", field.getText().toString());
        assertFalse(v.findViewById(R.id.button_nickname_select).isEnabled());
        // Spaces before, inside and after the nickname are all removed, leaving the wanted
        // nickname exactly.
        field.setText(" " + wanted.substring(0, 4) + " " + wanted.substring(4) + " ");
        assertEquals(wanted, field.getText().toString());
        v.findViewById(R.id.button_nickname_select).performClick();
        await(() -> !dialog.isAdded());
        assertEquals(List.of(wanted), chosen);
        // A separate fresh client finds the new nickname through the search endpoint, so the
        // nickname was stored on the server, not only passed to the callback.
        assertTrue(asOther("k-" + nick("nk"), "GET", "api/v1/ranchatusers/others?query=" + wanted, null).contains(wanted));
    }
}
