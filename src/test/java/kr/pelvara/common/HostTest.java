/*
 * Base class for Robolectric tests that run the app against a local ChatServer. The server starts
 * once per JVM and its URL goes into a system property. Before each test the device gets a fresh
 * ANDROID_ID and the UserSession and LocalBroadcastManager statics are cleared; activities opened
 * through launch are destroyed after it. Helpers run the main looper until background results
 * arrive, pass queued pushes to the FCM service, act as a second client over plain HTTP, and read
 * or check what the view tree shows.
 */
package kr.pelvara.common;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import chatserver.ChatServer;
import com.google.gson.JsonParser;
import com.google.firebase.messaging.RemoteMessage;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import kr.pelvara.common.common.UserSession;
import kr.pelvara.common.fcm.RanchatFcmListenerService;
import kr.pelvara.common.util.ChatServiceProvider;
import kr.pelvara.common.util.Prefs;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The host's part for the tests: the chat-server replacement on loopback (RetrofitManager pointed at
 * it through the "chat.server.url" setting), pushes handed to RanchatFcmListenerService as FCM would,
 * the main looper run while background work finishes, and a second client talking to the server.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
    /**
     * Static, so one server serves every test class in the JVM; baseUrl is the address its start
     * call returned.
     */
    protected static ChatServer server;
    protected static String baseUrl;

    @BeforeClass
    public static void startServer() throws Exception {
        if (server == null) {
            server = new ChatServer();
            baseUrl = server.start();
        }
        // Set on every class start, including when the server was already running.
        System.setProperty("chat.server.url", baseUrl);
    }

    /**
     * Static, so it keeps counting across test classes and every test in the run gets a different
     * id.
     */
    private static int devices;

    /**
     * Each test runs as a newly installed app on its own device: a device has an ANDROID_ID, which
     * UserSession's unique key is made from (Robolectric's has none), and a new process starts
     * without the session (key, partner, points) UserSession kept in memory or the broadcast receivers of earlier screens.
     */
    @Before
    public void newDevice() throws Exception {
        // Pre-increment, so the first test gets "device-1", the next "device-2".
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-" + ++devices);
        // Every declared field of UserSession must be static, non-final and of a reference type:
        // Field.set with a null target or null value fails otherwise.
        for (Field field : UserSession.class.getDeclaredFields()) setStatic(UserSession.class, field.getName(), null);
        // The next getInstance builds a new manager with no receivers. The private field name must
        // match the library's, or getDeclaredField throws NoSuchFieldException.
        setStatic(LocalBroadcastManager.class, "mInstance", null);
    }

    /**
     * setAccessible lets the write reach private fields.
     */
    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Makes this device another user of the server for the rest of the test ("" sends no user key);
     * only for a test that needs a second identity, as each test already starts as its own user.
     */
    protected static void actAs(String key) throws Exception {
        setStatic(UserSession.class, "uniqueKey", key);
    }

    /**
     * Static and shared by every test; destroyOpened empties it after each test.
     */
    private static final List<ActivityController<?>> opened = new ArrayList<>();

    /** Builds and sets up the activity; @After destroys it, so its receivers do not outlive the test. */
    protected static <T extends Activity> ActivityController<T> launch(Class<T> type) {
        // setup runs the activity through create, start, resume and becoming visible.
        ActivityController<T> controller = Robolectric.buildActivity(type).setup();
        opened.add(controller);
        return controller;
    }

    @After
    public void destroyOpened() {
        // Destroying runs each onDestroy; clearing the list keeps the next test from destroying
        // the same activities again.
        for (ActivityController<?> controller : opened) controller.destroy();
        opened.clear();
    }

    /** Runs the main looper until the condition holds (network answers arrive from other threads). */
    public static void await(BooleanSupplier condition) {
        // Ten-second deadline. The looper is idled before each check, so results posted from other
        // threads run first; the condition is polled every 20 ms, and an AssertionError follows
        // once the deadline passes.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in time");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt is rethrown unchecked, so the helper needs no throws clause.
                throw new RuntimeException(e);
            }
        }
    }

    /** Lets queued requests finish and the main looper run their results. */
    public static void settle() {
        // Fifteen rounds of idling and a 20 ms sleep, about 300 ms in all, with no condition to
        // wait for.
        for (int i = 0; i < 15; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // A last idle runs whatever was posted during the final sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** This device's FCM token, as the app saved it. */
    public static String myToken() {
        // Waits up to ten seconds through await for the saved token, then reads it again to return
        // it.
        await(() -> Prefs.getString("fcm.token", null) != null);
        return Prefs.getString("fcm.token", null);
    }

    /** Hands each push the server queued for this device to the app's FCM service; returns them. */
    public static List<Map<String, String>> deliverPushes() {
        // The pushes the server holds for this device's token, each as a data map.
        List<Map<String, String>> pushes = server.takePushes(myToken());
        // setupService creates the service and runs its onCreate, as the system would before a
        // delivery.
        RanchatFcmListenerService service = Robolectric.setupService(RanchatFcmListenerService.class);
        for (Map<String, String> data : pushes) {
            // Each map becomes a data message addressed to this device's token and goes straight
            // to onMessageReceived.
            service.onMessageReceived(new RemoteMessage.Builder(myToken()).setData(data).build());
        }
        // Runs the work the service posted to the main thread before the pushes are returned.
        shadowOf(Looper.getMainLooper()).idle();
        return pushes;
    }

    /** A request to the server as another client of the app, told apart by its own key and FCM token. */
    public static String asOther(String key, String method, String path, String json) throws Exception {
        // The headers mark the other client: key "bob" sends USER-TOKEN "token-bob" and this app's
        // client type.
        Request.Builder request = new Request.Builder().url(baseUrl + path)
                .header("USER-UNIQUE-KEY", key).header("USER-TOKEN", "token-" + key)
                .header("USER-CLIENT", RuntimeEnvironment.getApplication().getString(R.string.client_type));
        RequestBody body = json == null ? null : RequestBody.create(json, MediaType.get("application/json"));
        // OkHttp requires a body for methods such as POST and PUT, so with no JSON they get an
        // empty one, while GET and DELETE keep a null body: ("POST", null) sends zero bytes.
        request.method(method, body == null && !method.equals("GET") && !method.equals("DELETE")
                ? RequestBody.create(new byte[0]) : body);
        try (Response response = new OkHttpClient().newCall(request.build()).execute()) {
            // The result is the status code, a space and the body, for example "200 [...]";
            // try-with-resources closes the response.
            return response.code() + " " + response.body().string();
        }
    }

    /** This device's user id, as the other client finds it by a fresh nickname that this device takes. */
    public static long myIdSeenBy(String key) throws Exception {
        // "me" plus eight characters of a random UUID, so the search matches only this device's
        // new nickname.
        String me = "me" + UUID.randomUUID().toString().substring(0, 8);
        // blockingAwait holds this thread until the server has taken the new nickname.
        ChatServiceProvider.chatService().updateNickname(me).blockingAwait();
        String found = asOther(key, "GET", "api/v1/ranchatusers/others?query=" + me, null);
        // substring(4) drops the three-digit status code and its space; the id is read from the
        // first element of the JSON array.
        return JsonParser.parseString(found.substring(4)).getAsJsonArray().get(0).getAsJsonObject().get("ranchatUserId").getAsLong();
    }

    /** Every text the view tree shows, one per line, for assertions and for the start command. */
    public static String visibleText(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    /** Fails if a button the laid-out view tree shows is squeezed (no width, or under its minimum), so the user could not see or tap it. */
    public static void assertButtonsShown(View view) {
        // isShown also needs every ancestor visible and attached. The minimum of 1 makes a
        // zero-width button fail even when its minimum width is 0, and a button with a minimum of
        // 88 that is 60 px wide fails too.
        if (view instanceof Button && view.isShown() && view.getWidth() < Math.max(1, view.getMinimumWidth())) {
            throw new AssertionError("button \"" + ((Button) view).getText() + "\" is " + view.getWidth() + " px wide");
        }
        if (view instanceof ViewGroup) {
            // Checks every child in turn, so the whole tree below view is covered.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) assertButtonsShown(((ViewGroup) view).getChildAt(i));
        }
    }

    private static void collect(View view, StringBuilder out) {
        // A view that is invisible or gone is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        // Buttons and edit fields are TextViews too; empty texts are skipped, so the output has no
        // blank lines.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }
}
