/*
 * Drives the chat room screen, room creation through RoomAdder, and the local message store
 * against a second client that the test controls through the server. Helpers let that client look
 * up its user, open a room with this device and post typing or text messages. Its pushes are
 * collected with pushes and compared as type:message strings. Messages are written straight into
 * RoomMessageManager with chosen times, so ordering, paging and read marks can be checked against
 * known rows. Each test uses fresh UUID or random keys, so the other client's state starts empty.
 */
package kr.pelvara.common.people;

import static kr.pelvara.common.util.ChatServiceProvider.chatService;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import kr.pelvara.common.HostTest;
import kr.pelvara.common.R;
import kr.pelvara.common.bus.EventBus;
import kr.pelvara.common.bus.event.PointChangeEvent;
import kr.pelvara.common.chatting.Message;
import kr.pelvara.common.chatting.Message.MessageType;
import kr.pelvara.common.common.UserSession;
import kr.pelvara.common.entity.RoomMessage;
import kr.pelvara.common.entity.dao.RoomMessageManager;
import kr.pelvara.common.fcm.RanchatFcmListenerService;
import kr.pelvara.common.friend.BlockedUserActivity;
import kr.pelvara.common.room.RoomActivity;
import kr.pelvara.common.room.RoomMessageDto;
import kr.pelvara.common.util.Prefs;
import kr.pelvara.common.util.RoomAdder;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Room chat, adding a room, and the rules under them: room limit, paging, read receipts, stored pushes. */
public class RoomTest extends HostTest {
    /**
     * The one local message store that the screens also use, so rows inserted here are the rows
     * the activity loads.
     */
    private static final RoomMessageManager DB = RoomMessageManager.INSTANCE;

    /**
     * Runs myToken before every test; say and the built image push send that same value as this
     * device's token.
     */
    @Before
    public void tokenSaved() {
        myToken();
    }

    /**
     * Drops the first four characters of an asOther answer before parsing; those answers start
     * with the status code, as the "200" check in DialogsTest shows, so only the JSON body is
     * left.
     */
    private static JsonElement json(String answer) {
        return JsonParser.parseString(answer.substring(4));
    }

    /**
     * Reads userId from the other client's own user record; a JSON answer without that field fails
     * here.
     */
    private static long userIdOf(String key) throws Exception {
        String answer = asOther(key, "GET", "api/v1/ranchatusers", null);
        return json(answer).getAsJsonObject().get("userId").getAsLong();
    }

    /** The other client with this key opens a room with this device; returns its id. */
    private static long roomFrom(String otherKey) throws Exception {
        // Opening a room costs points, as the 150/100/50 steps in
        // addRoomJoinsUnderLimitOrPremiumElseAsks show, so the other client is given 100 first.
        // The id is read from the first listed room, which holds only because the fresh key has no
        // other rooms.
        long myId = myIdSeenBy(otherKey);
        server.grant(otherKey, 100, false);
        asOther(otherKey, "POST", "api/v1/rooms", "{\"otherUserId\":" + myId + "}");
        String rooms = asOther(otherKey, "GET", "api/v2/rooms", null);
        return json(rooms).getAsJsonArray().get(0).getAsJsonObject().get("roomId").getAsLong();
    }

    /**
     * One body carries both text and message with the same value, so the same call fits the typing
     * and the text-send endpoints. The text is spliced raw into JSON, so it must not contain
     * quotes or backslashes.
     */
    private static String say(String otherKey, long roomId, String path, String text) throws Exception {
        return asOther(otherKey, "POST", path, "{\"fcmOtherToken\":\"" + myToken() + "\",\"roomId\":" + roomId + ",\"text\":\"" + text
                + "\",\"message\":\"" + text + "\"}");
    }

    /** Waits until the other client has had this many more pushes; returns them as type:message. */
    private static List<String> pushes(String key, int count) {
        // Pushes taken on every poll are added up in types, so the condition counts all pushes
        // since the call, not just the latest batch.
        List<String> types = new ArrayList<>();
        BooleanSupplier take = () -> {
            server.takePushes("token-" + key).forEach(push -> types.add(push.get("type") + ":" + push.get("message")));
            return types.size() >= count;
        };
        await(take);
        // After the count is reached, the extra settle and take let any late pushes in too. A
        // caller's exact-list assert then also fails when more pushes than expected were sent.
        settle();
        take.getAsBoolean();
        return types;
    }

    /**
     * Inserts a message with only text, type and time set, as if received earlier; at fixes its
     * createdAt, which sets where it sorts among the room's rows.
     */
    private static Message stored(long roomId, String text, Message.MessageType type, long at) {
        Message message = new Message(text, type, null, new Date(at), null, null, null);
        DB.insertMessage(roomId, message);
        return message;
    }

    /**
     * Turns a stored row back into a Message through the DTO, so the round-trip test checks what a
     * reader of the database would get.
     */
    private static Message load(RoomMessage row) {
        return Message.Companion.of(RoomMessageDto.Companion.of(row));
    }

    /**
     * True only when the latest dialog is a showing AlertDialog whose message is addRoomMessage,
     * so other dialogs or toasts do not count as the confirm.
     */
    private static boolean confirmShown(FragmentActivity activity) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && dialog.isShowing()
                && activity.getString(R.string.addRoomMessage).equals(((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void roomChatAllowSendTypingMenusAndReadMarks() throws Exception {
        // A fresh key gives a user with no rooms, so roomFrom's first room is the one it opens.
        String otherKey = "room-" + UUID.randomUUID();
        // The returned id is not used here; the call only queries the other user before the room
        // is opened.
        userIdOf(otherKey);
        long roomId = roomFrom(otherKey);
        long now = System.currentTimeMillis();
        // Stored 60 s and 30 s in the past, so the older one must be drawn above the newer one;
        // the indexOf check below asserts that order.
        stored(roomId, "older one", MessageType.OTHER_TEXT, now - 60_000);
        stored(roomId, "newer two", MessageType.OTHER_TEXT, now - 30_000);
        // The first room from getRooms is the one just opened, since this device has no other
        // rooms in this test.
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), RoomActivity.class)
                .putExtra("key.room.dto", chatService().getRooms().blockingFirst().get(0));
        ActivityController<RoomActivity> controller = Robolectric.buildActivity(RoomActivity.class, intent).setup();
        RoomActivity activity = controller.get();
        await(() -> visibleText(activity.findViewById(android.R.id.content)).contains("newer two"));
        String shown = visibleText(activity.findViewById(android.R.id.content));
        assertTrue(shown, shown.indexOf("older one") >= 0 && shown.indexOf("older one") < shown.indexOf("newer two"));
        EditText input = activity.findViewById(R.id.editTextMessage);
        // Until the room is allowed, the input is off and the allow buttons show; opening the room
        // only sends a READ_MESSAGE push to the other side.
        assertFalse(input.isEnabled());
        assertTrue(activity.findViewById(R.id.layoutAllowButtons).isShown());
        assertEquals(List.of("READ_MESSAGE:null"), pushes(otherKey, 1));

        activity.findViewById(R.id.buttonAllow).performClick();
        await(input::isEnabled);
        assertFalse(activity.findViewById(R.id.layoutAllowButtons).isShown());
        assertEquals(List.of("ROOM_ALLOW:null"), pushes(otherKey, 1));

        // Sending clears the input and pushes TYPING then MESSAGE, in that order, with the same
        // text.
        input.setText("hello bee");
        activity.findViewById(R.id.imageButtonSend).performClick();
        assertEquals("", input.getText().toString());
        assertEquals(List.of("TYPING:hello bee", "MESSAGE:hello bee"), pushes(otherKey, 2));
        // Set before send.by.enter is on, so the newline sends nothing; after the pref is set, a
        // trailing newline sends the text without it, and exactly one MESSAGE push arrives.
        input.setText("not sent\n");
        Prefs.putBoolean("send.by.enter", true);
        input.setText("by enter\n");
        assertEquals(List.of("MESSAGE:by enter"), pushes(otherKey, 1));

        // The other side's typing and text reach the screen only after deliverPushes hands the
        // queued pushes to this device.
        say(otherKey, roomId, "api/v3/typing", "bee is typing");
        deliverPushes();
        assertTrue(visibleText(activity.findViewById(android.R.id.content)).contains("bee is typing"));
        say(otherKey, roomId, "api/v3/text-message/send", "from bee");
        deliverPushes();
        settle();
        assertTrue(visibleText(activity.findViewById(android.R.id.content)).contains("from bee"));

        // Both menu items are clicked before settle, so the point transfer and report dialogs are
        // both present afterwards, found by their fragment tags.
        shadowOf(activity).clickMenuItem(R.id.menuPointTransfer);
        shadowOf(activity).clickMenuItem(R.id.menuReport);
        settle();
        assertButtonsShown(((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("PointTransferDialog")).requireView());
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("reportDialog"));

        // The latest row stays unread while the room is open; destroying the activity marks it
        // read, and its content is still "from bee".
        assertFalse(DB.getLatestMessage(roomId).getRead());
        controller.pause().stop().destroy();
        assertEquals("from bee", DB.getLatestMessage(roomId).getContent());
        assertTrue(DB.getLatestMessage(roomId).getRead());
    }

    @Test
    public void addRoomJoinsUnderLimitOrPremiumElseAsks() throws Exception {
        // Every PointChangeEvent value is kept in order, so each room's charge can be read off as
        // the balance after it.
        List<Integer> points = new ArrayList<>();
        EventBus.getInstance().observeEvent(PointChangeEvent.class).subscribe(e -> points.add(e.getPoint()));
        FragmentActivity host = Robolectric.buildActivity(BlockedUserActivity.class).setup().get();
        // A null user id only shows the roomIdMissing toast and makes no room.
        RoomAdder.INSTANCE.addRoom(host, null);
        assertEquals(host.getString(R.string.roomIdMissing), ShadowToast.getTextOfLatestToast());
        // 200 points at 50 per room gives 150, 100, 50 for the first three rooms; each is created
        // at once with the roomCreated toast and no confirm.
        server.grant(UserSession.getUniqueKey(), 200, false);
        for (int i = 1; i <= 3; i++) {
            RoomAdder.INSTANCE.addRoom(host, userIdOf("lim-" + UUID.randomUUID()));
            // Copied into an effectively final local so the await lambda can read the loop count.
            int rooms = i;
            await(() -> points.size() == rooms);
            assertEquals(host.getString(R.string.roomCreated), ShadowToast.getTextOfLatestToast());
            assertFalse(confirmShown(host));
        }
        assertEquals(List.of(150, 100, 50), points);
        assertEquals(3, chatService().getRooms().blockingFirst().size());
        // With three rooms the fourth add asks first; the negative button leaves the count at 3
        // and charges nothing.
        RoomAdder.INSTANCE.addRoom(host, userIdOf("lim-" + UUID.randomUUID()));
        await(() -> confirmShown(host));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        settle();
        assertEquals(3, chatService().getRooms().blockingFirst().size());
        // Confirming goes past the limit and still charges 50, taking the balance from 50 to 0.
        RoomAdder.INSTANCE.addRoom(host, userIdOf("lim-" + UUID.randomUUID()));
        await(() -> confirmShown(host));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> points.size() == 4);
        assertEquals(List.of(150, 100, 50, 0), points);
        assertEquals(4, chatService().getRooms().blockingFirst().size());

        // With the premium flag set, a fifth room is added without the confirm; the 50 granted
        // points pay for it.
        server.grant(UserSession.getUniqueKey(), 50, true);
        RoomAdder.INSTANCE.addRoom(host, userIdOf("lim-" + UUID.randomUUID()));
        await(() -> points.size() == 5);
        assertFalse(confirmShown(host));
        assertEquals(5, chatService().getRooms().blockingFirst().size());
    }

    @Test
    public void pagingReadReceiptsAndStoredPushTypes() throws Exception {
        long now = System.currentTimeMillis() - 3_600_000;
        // 150 rows one second apart in room 41, so m0 is oldest and m149 newest.
        for (int i = 0; i < 150; i++) stored(41, "m" + i, MessageType.OTHER_TEXT, now + i * 1000L);
        // Pages come newest first: the first 100 are m149 down to m50, and paging before m50's id
        // gives the last 50, m49 down to m0.
        List<RoomMessage> page = DB.getRecentMessages(41L, 100);
        assertEquals(100, page.size());
        assertEquals("m149", page.get(0).getContent());
        assertEquals("m50", page.get(99).getContent());
        List<RoomMessage> older = DB.getMessagesBefore(41L, page.get(99).getId(), 100);
        assertEquals(50, older.size());
        assertEquals("m49", older.get(0).getContent());
        assertEquals("m0", older.get(49).getContent());
        // A null room id gives an empty list, not all rows.
        assertTrue(DB.getRecentMessages(null, 100).isEmpty());
        // Counting the rooms with stored messages keeps them.
        assertEquals(1, DB.countActiveRooms(List.of(41L, 42L)));
        // After settle, all 150 rows are still there, so counting the active rooms deleted
        // nothing.
        settle();
        assertEquals(150, DB.getRecentMessages(41L, 200).size());

        String otherKey = "rr-" + UUID.randomUUID();
        long roomId = roomFrom(otherKey);
        chatService().allowRoom(roomId).blockingAwait();
        // Three rows: mine 5 s ago, theirs 4 s ago, and mine an hour in the future. The read
        // receipt that arrives now marks only the earlier row of mine.
        stored(roomId, "mine before", MessageType.ME_TEXT, System.currentTimeMillis() - 5000);
        stored(roomId, "theirs", MessageType.OTHER_TEXT, System.currentTimeMillis() - 4000);
        stored(roomId, "mine later", MessageType.ME_TEXT, System.currentTimeMillis() + 3_600_000);
        say(otherKey, roomId, "api/v3/typing", "typing only");
        asOther(otherKey, "POST", "api/v1/read-message", "{\"roomId\":" + roomId + "}");
        // Two pushes arrive, the typing notice and the read receipt. Typing stores no row, so the
        // room still holds exactly the three stored messages.
        assertEquals(2, deliverPushes().size());
        List<RoomMessage> rows = DB.getRecentMessages(roomId, 10);
        assertEquals(3, rows.size());
        // Newest first: the future row of mine stays unread, the other side's row is not marked by
        // a receipt, and only the older row of mine is read.
        assertEquals("mine later", rows.get(0).getContent());
        assertFalse(rows.get(0).getRead());
        assertFalse(rows.get(1).getRead());
        assertTrue(rows.get(2).getRead());
    }

    @Test
    public void pushedMessagesRoundTripThroughTheDatabase() throws Exception {
        String otherKey = "rt-" + UUID.randomUUID();
        long otherId = userIdOf(otherKey);
        long roomId = roomFrom(otherKey);
        chatService().allowRoom(roomId).blockingAwait();
        say(otherKey, roomId, "api/v3/text-message/send", "round trip");
        // The first delivered push is the text message; its fields are reused below to build the
        // image push.
        Map<String, String> push = deliverPushes().get(0);
        Message text = load(DB.getLatestMessage(roomId));
        assertEquals("round trip", text.getText());
        assertEquals(MessageType.OTHER_TEXT, text.getType());
        assertEquals(Long.valueOf(otherId), text.getSenderId());
        // createdAt in the push is an ISO instant; the stored message keeps the same epoch
        // millisecond.
        assertEquals(java.time.Instant.parse(push.get("createdAt")).toEpochMilli(), text.getCreatedAt().getTime());
        assertFalse(text.isRead());

        // A copy of the real push keeps its room and sender fields, so the image lands in the same
        // room. Removing message and changing type turns it into a timed image.
        Map<String, String> image = new java.util.HashMap<>(push);
        image.remove("message");
        image.put("type", "IMAGE_TIMEOUT_MESSAGE");
        image.put("createdAt", "2030-01-02T03:04:05.678Z");
        image.putAll(Map.of("url", "http://h/a/x.gif", "width", "10", "height", "20", "timeout", "5000"));
        // The push goes straight to the FCM listener service, the same entry point as a real
        // delivery.
        Robolectric.setupService(RanchatFcmListenerService.class)
                .onMessageReceived(new RemoteMessage.Builder(myToken()).setData(image).build());
        Message photo = load(DB.getLatestMessage(roomId));
        assertEquals(MessageType.OTHER_IMAGE_TIME_OUT, photo.getType());
        // The expected value is the pushed createdAt string in epoch milliseconds.
        assertEquals(1893553445678L, photo.getCreatedAt().getTime());
        assertEquals("http://h/a/x.gif", photo.getMedia().getUri().toString());
        assertEquals(10, (int) photo.getMedia().getWidth());
        assertEquals(20, (int) photo.getMedia().getHeight());
        assertTrue(photo.getMedia().isGif());
        // The test expects Message.DEFAULT_TIMEOUT for the loaded timeout, not the pushed 5000.
        assertEquals(Long.valueOf(Message.DEFAULT_TIMEOUT), photo.getTimeout());
    }
}
