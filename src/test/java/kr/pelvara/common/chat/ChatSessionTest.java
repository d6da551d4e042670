/*
 * Covers a chat session end to end. pair connects this device through the app's ChatService and a
 * second client through asOther, then delivers the queued pushes so ChattingActivity reaches the
 * chatting state. Rows are read back through the ListView's MessageAdapter with last and row.
 * Incoming pushes arrive in two ways: the server queues them via asOther and deliverPushes, or
 * push hands them straight to RanchatFcmListenerService. server.takePushes takes what is queued
 * for a token, both to clear old pushes and to inspect what the partner got. Asynchronous work is
 * let finish with settle or await before asserting.
 */
package kr.pelvara.common.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kr.pelvara.common.ChatActions;
import kr.pelvara.common.ChattingActivity;
import kr.pelvara.common.HostTest;
import kr.pelvara.common.R;
import kr.pelvara.common.StringRes;
import kr.pelvara.common.bus.EventBus;
import kr.pelvara.common.bus.event.RoomAllowEvent;
import kr.pelvara.common.chatting.Message;
import kr.pelvara.common.chatting.MessageAdapter;
import kr.pelvara.common.chatting.http.ConnectForm;
import kr.pelvara.common.common.UserSession;
import kr.pelvara.common.entity.dao.RoomMessageManager;
import kr.pelvara.common.fcm.RanchatFcmListenerService;
import kr.pelvara.common.util.ChatServiceProvider;
import kr.pelvara.common.util.Prefs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Being matched, sending text, receiving pushes, disconnecting; sendText's rules; FcmType parsing. */
public class ChatSessionTest extends HostTest {

    /** Connects this device (through the app's API) and the other client, then delivers the CONNECT push. */
    private static void pair(String other) throws Exception {
        // The pushes already queued for this device are taken and ignored, so the CONNECT push
        // delivered below is the only fresh one.
        server.takePushes(myToken());
        // This device connects first, then the other client; deliverPushes runs only after both
        // requests.
        ChatServiceProvider.chatService().connect(new ConnectForm("MALE", "UNKNOWN")).blockingAwait();
        asOther(other, "POST", "api/v3/connect", "{\"gender\":\"FEMALE\",\"preferredGender\":\"UNKNOWN\"}");
        deliverPushes();
        settle();
        // Takes away the partner's own pushes, so later takePushes("token-" + other) calls see
        // only messages sent afterwards and can read get(0).
        server.takePushes("token-" + other);
    }

    private static ChattingActivity chatting(String other) throws Exception {
        myToken();
        ChattingActivity a = launch(ChattingActivity.class).get();
        settle();
        pair(other);
        return a;
    }

    private static MessageAdapter adapter(ChattingActivity a) {
        return (MessageAdapter) ((ListView) a.findViewById(R.id.listViewChatting)).getAdapter();
    }

    private static Message last(ChattingActivity a) {
        return adapter(a).getItem(adapter(a).getCount() - 1);
    }

    private static View row(ChattingActivity a, Message m) {
        // Builds a fresh row with no recycled view, so clicks reach the adapter's listeners for
        // that message.
        return adapter(a).getView(adapter(a).getItems().indexOf(m), null, a.findViewById(R.id.listViewChatting));
    }

    private static String state(ChattingActivity a) {
        return ((TextView) a.findViewById(R.id.textViewChatState)).getText().toString();
    }

    private static void send(ChattingActivity a, String text) {
        ((EditText) a.findViewById(R.id.editTextMessage)).setText(text);
        // Does not settle, so callers await or settle before checking delivery.
        a.findViewById(R.id.imageButtonSend).performClick();
    }

    /** Hands one push (key, value pairs) to the FCM service as FCM would. */
    private static void push(String... kv) {
        // Pairs are read two at a time, so an odd number of arguments throws at kv[i + 1].
        RemoteMessage.Builder message = new RemoteMessage.Builder(myToken());
        for (int i = 0; i < kv.length; i += 2) message.addData(kv[i], kv[i + 1]);
        // A new service instance is set up for each push and called directly; settle then lets the
        // UI catch up.
        Robolectric.setupService(RanchatFcmListenerService.class).onMessageReceived(message.build());
        settle();
    }

    private static String text(String token, String text) {
        // Built by plain concatenation with no escaping, so token and text must not contain quotes
        // or backslashes.
        return "{\"fcmOtherToken\":\"" + token + "\",\"text\":\"" + text + "\"}";
    }

    /**
     * Depth-first search that returns the first match in pre-order, or null when nothing matches.
     */
    private static View find(View v, Class<?> type) {
        if (type.isInstance(v)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    @Test
    public void connectPushStartsChatting() throws Exception {
        ChattingActivity a = chatting("matched");
        String shown = visibleText(a.getWindow().getDecorView());
        // (?s) lets .* span newlines; the connected line must come before the politeness line.
        assertTrue(shown, shown.matches("(?s).*Connected with user\\d+\n.*Be polite to your partner\\.\n.*"));
        assertEquals(a.getString(R.string.chat_state_chatting), state(a));
        assertEquals("token-matched", UserSession.getPartnerTokenOrDefault());
        // Connecting makes the phone vibrate for 10 ms.
        assertEquals(10, shadowOf((Vibrator) a.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void sendTextShowsFailsResendsAndCopies() throws Exception {
        ChattingActivity a = chatting("texter");
        send(a, "hello there");
        Message sent = last(a);
        assertEquals(Message.MessageType.ME_TEXT, sent.getType());
        assertEquals("hello there", sent.getText());
        await(sent::isSent);
        // The partner receives the text under the "message" key.
        assertEquals("hello there", server.takePushes("token-texter").get(0).get("message"));

        // The partner left (its push not yet delivered): the server refuses, its message shows, and on
        // confirm the row is marked failed with the error icon.
        asOther("texter", "POST", "api/v2/disconnect", "{}");
        send(a, "are you there");
        Message failed = last(a);
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(visibleText(error.getWindow().getDecorView()).contains("not connected to this user"));
        // Only confirming the error dialog marks the row as failed.
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(failed::isFailed);
        View row = row(a, failed);
        assertEquals(View.VISIBLE, row.findViewById(R.id.imageViewError).getVisibility());

        // The row view built before re-pairing is reused; its error icon still resends the same
        // failed message.
        pair("texter");
        row.findViewById(R.id.imageViewError).performClick();
        await(failed::isSent);
        assertEquals("are you there", server.takePushes("token-texter").get(0).get("message"));

        row.findViewById(R.id.textViewMessageMe).performLongClick();
        RecyclerView menu = (RecyclerView) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), RecyclerView.class);
        // Position 0 of the long-press menu is the Copy item; it is created and bound by hand so
        // it can be clicked.
        RecyclerView.ViewHolder copy = menu.getAdapter().createViewHolder(menu, 0);
        menu.getAdapter().bindViewHolder(copy, 0);
        assertEquals("Copy", ((TextView) copy.itemView).getText().toString());
        copy.itemView.performClick();
        ClipboardManager clipboard = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("are you there", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(a.getString(R.string.copy_complete, "are you there"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sendTextDropsBlankAndRefusesOver2000() throws Exception {
        ChattingActivity a = launch(ChattingActivity.class).get();
        settle();
        send(a, "hello");
        // With no partner the send is dropped without adding a row.
        assertEquals("no partner: dropped", 0, adapter(a).getCount());
        pair("rules");
        int rows = adapter(a).getCount();
        send(a, " \n\t ");
        assertEquals(rows, adapter(a).getCount());
        // Blank input is dropped silently, with no toast.
        assertNull(ShadowToast.getLatestToast());
        // 2000 characters are accepted, and 2001 characters are refused with the messageTooLong
        // toast.
        String max = new String(new char[2000]).replace('\0', 'x');
        send(a, max + "y");
        assertEquals(rows, adapter(a).getCount());
        assertEquals(a.getString(StringRes.messageTooLong), ShadowToast.getTextOfLatestToast());
        // Surrounding whitespace does not count, and is trimmed off.
        send(a, "  " + max + "  ");
        assertEquals(max, last(a).getText());
        await(last(a)::isSent);
    }

    @Test
    public void pushesShowStoreAndNotify() throws Exception {
        ActivityController<ChattingActivity> controller = launch(ChattingActivity.class);
        ChattingActivity a = controller.get();
        settle();
        pair("pusher");
        String me = myToken(), from = "token-pusher";
        int start = adapter(a).getCount();
        send(a, "mine");
        Message mine = last(a);
        await(mine::isSent);
        // A sent message stays unread until the partner's read-message push arrives.
        assertFalse(mine.isRead());
        asOther("pusher", "POST", "api/v1/read-message", "{}");
        deliverPushes();
        assertTrue(mine.isRead());

        asOther("pusher", "POST", "api/v3/text-message/send", text(me, "hi from pusher"));
        // The typing push sets the indicator's text and makes it visible.
        asOther("pusher", "POST", "api/v3/typing", "{\"fcmOtherToken\":\"" + me + "\",\"message\":\"typing hi\"}");
        deliverPushes();
        TextView typing = a.findViewById(R.id.textViewChatTyping);
        assertEquals(View.VISIBLE, typing.getVisibility());
        assertEquals("typing hi", typing.getText().toString());
        assertEquals("hi from pusher", last(a).getText());

        String url = baseUrl + "files/none.png";
        push("type", "IMAGE_MESSAGE", "fromToken", from, "url", url, "width", "10", "height", "10");
        // The timeout value 5000 is checked below at start + 3, the OTHER_IMAGE_TIME_OUT row:
        // start holds ME_TEXT, start + 1 OTHER_TEXT and start + 2 OTHER_IMAGE.
        push("type", "IMAGE_TIMEOUT_MESSAGE", "fromToken", from, "url", url, "width", "10", "height", "10", "timeout", "5000");
        push("type", "VIDEO_MESSAGE", "fromToken", from, "url", url, "thumbUrl", url, "width", "10", "height", "10");
        push("type", "AUDIO_MESSAGE", "fromToken", from, "url", url);
        push("type", "FACETALK_MESSAGE", "fromToken", from, "twilioRoomName", "face-1");
        push("type", "VOICETALK_MESSAGE", "fromToken", from, "twilioRoomName", "voice-1");
        // Text from a token that is not the partner adds no row; the expected type list has no
        // entry for it.
        push("type", "MESSAGE", "fromToken", "someone-else", "message", "not my partner");
        String country = ChatServiceProvider.chatService().getMyCountry().blockingFirst().getCountryCode();
        // A notice for a country other than the device's is dropped; only the matching notice
        // becomes the SYSTEM row.
        push("type", "NOTICE", "fromToken", "admin", "countryCode", "ZZ", "message", "other country");
        push("type", "NOTICE", "fromToken", "admin", "countryCode", country, "message", "our notice");
        // Waits for the final push to land before the whole list is compared.
        await(() -> "our notice".equals(last(a).getText()));
        List<Message.MessageType> types = new ArrayList<>();
        for (Message m : adapter(a).getItems().subList(start, adapter(a).getCount())) types.add(m.getType());
        assertEquals("[ME_TEXT, OTHER_TEXT, OTHER_IMAGE, OTHER_IMAGE_TIME_OUT, OTHER_VIDEO, OTHER_AUDIO, OTHER_FACE_TALK, "
                + "OTHER_VOICE_TALK, SYSTEM]", types.toString());
        assertEquals(5000L, (long) adapter(a).getItem(start + 3).getTimeout());

        // A room's message is stored for RoomActivity, not shown here; ROOM_ALLOW goes out on the event bus.
        int rows = adapter(a).getCount();
        push("type", "MESSAGE", "fromToken", from, "roomId", "9011", "message", "room text");
        assertEquals("room text", RoomMessageManager.INSTANCE.getRecentMessages(9011L, 10).get(0).getContent());
        assertEquals(rows, adapter(a).getCount());
        List<RoomAllowEvent> allowed = new ArrayList<>();
        // The subscription must exist before ROOM_ALLOW is pushed, or the event is missed.
        EventBus.getInstance().observeEvent(RoomAllowEvent.class).subscribe(allowed::add);
        push("type", "ROOM_ALLOW", "fromToken", "anyone", "roomId", "9011");
        assertEquals(9011L, (long) allowed.get(0).getRoomId());

        // In the background a partner's message also shows as a toast.
        controller.pause().stop();
        asOther("pusher", "POST", "api/v3/text-message/send", text(me, "while away"));
        deliverPushes();
        assertEquals(a.getString(R.string.notificationTitle) + ": while away", ShadowToast.getTextOfLatestToast());

        // A new token is saved to Prefs; after settle, the server delivers text addressed to that
        // token.
        Robolectric.setupService(RanchatFcmListenerService.class).onNewToken("fresh-token");
        assertEquals("fresh-token", Prefs.getString("fcm.token", null));
        settle();
        asOther("pusher", "POST", "api/v3/text-message/send", text("fresh-token", "new token"));
        assertEquals("new token", server.takePushes("fresh-token").get(0).get("message"));
    }

    @Test
    public void unknownOrMissingTypeShowsUpdateRow() throws Exception {
        ChattingActivity a = launch(ChattingActivity.class).get();
        settle();
        // An unknown type with a roomId becomes an UNKNOWN row and is not stored for the room,
        // which is checked below.
        push("type", "STICKER_MESSAGE", "fromToken", "x", "roomId", "9012");
        push("fromToken", "x", "message", "no type");
        // A lowercase "message" does not match MESSAGE and is treated as unknown.
        push("type", "message", "fromToken", "x");
        assertEquals(3, adapter(a).getCount());
        for (Message m : adapter(a).getItems()) assertEquals(Message.MessageType.UNKNOWN, m.getType());
        assertTrue(RoomMessageManager.INSTANCE.getRecentMessages(9012L, 10).isEmpty());
        // Tapping an unknown row opens the store page for this package so the user can update.
        row(a, last(a)).findViewById(R.id.layoutUnknownMessage).performClick();
        Intent market = shadowOf(a).getNextStartedActivity();
        assertEquals("market://details?id=" + a.getPackageName(), market.getDataString());
    }

    @Test
    public void disconnectsAndPartnerLeaving() throws Exception {
        ChattingActivity a = chatting("leaver");
        asOther("leaver", "POST", "api/v2/disconnect", "{}");
        deliverPushes();
        assertEquals(a.getString(R.string.chat_state_disconnected), state(a));
        assertEquals(a.getString(R.string.partner_disconnected), last(a).getText());
        // The DISCONNECT row comes second-to-last, just before the partner_disconnected text row.
        Message left = adapter(a).getItem(adapter(a).getCount() - 2);
        assertEquals(Message.MessageType.DISCONNECT, left.getType());
        assertNull(UserSession.getPartnerTokenOrDefault());
        // The disconnect row's text opens SendMailDialog.
        row(a, left).findViewById(R.id.textViewDisconnect).performClick();
        await(() -> a.getSupportFragmentManager().findFragmentByTag("SendMailDialog") != null);

        // Leaving: the state changes at once and the partner gets DISCONNECT.
        pair("leaver-2");
        a.findViewById(R.id.buttonDisconnect).performClick();
        // State and partner token change synchronously on tap; settle is needed only for the
        // server-side push.
        assertEquals(a.getString(R.string.chat_state_disconnected), state(a));
        assertNull(UserSession.getPartnerTokenOrDefault());
        settle();
        assertEquals("DISCONNECT", server.takePushes("token-leaver-2").get(0).get("type"));

        pair("leaver-3");
        boolean[] done = {false};
        // The callback is a Kotlin function, so it must return Unit.INSTANCE; the partner token
        // clears at once, while the callback runs later.
        new ChatActions(a).disconnectWithFallback(() -> { done[0] = true; return Unit.INSTANCE; });
        assertNull(UserSession.getPartnerTokenOrDefault());
        await(() -> done[0]);
        Map<String, String> disconnect = server.takePushes("token-leaver-3").get(0);
        assertEquals("DISCONNECT", disconnect.get("type"));
        // The partner's DISCONNECT push carries the sender's token.
        assertNotNull(disconnect.get("fromToken"));
    }
}
