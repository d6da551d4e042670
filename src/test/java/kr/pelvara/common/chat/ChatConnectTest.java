/*
 * Drives ChattingActivity under Robolectric through the gender-select dialog, against the server
 * that HostTest provides. Each test registers this device with myToken, launches the activity and
 * settles it. It then finds the dialog by its fragment tag, clicks its views and checks toasts,
 * Prefs keys and the chat-state label. spendAllPoints resets the point balance, and server.grant
 * adds points back. The attestation tests only wait for the "attest.verified" pref to read false.
 */
package kr.pelvara.common.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.gson.JsonParser;

import java.util.Collections;

import chatserver.ChatServer;
import kr.pelvara.common.ChattingActivity;
import kr.pelvara.common.HostTest;
import kr.pelvara.common.R;
import kr.pelvara.common.common.UserSession;
import kr.pelvara.common.payment.PaymentActivity;
import kr.pelvara.common.payment.PurchaseRequest;
import kr.pelvara.common.util.ChatServiceProvider;
import kr.pelvara.common.util.Prefs;
import kr.pelvara.common.widget.GenderSelectFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Connecting through the gender dialog (points rule, payment button, free-period countdown, do-not-ask); attestation. */
public class ChatConnectTest extends HostTest {

    /**
     * Returns null when no fragment carries the tag, which lets tests assert with assertNull that
     * the dialog was skipped.
     */
    private static GenderSelectFragment dialog(ChattingActivity a) {
        return (GenderSelectFragment) a.getSupportFragmentManager().findFragmentByTag("GenderSelectDialog");
    }

    /**
     * Callers compare this against string resources rather than literals, so the checks follow the
     * app's current strings.
     */
    private static String state(ChattingActivity a) {
        return ((TextView) a.findViewById(R.id.textViewChatState)).getText().toString();
    }

    /** Gives this device's points away, so the point rule starts from 0. */
    private static void spendAllPoints() throws Exception {
        // Reads the balance through the app's own service; blockingFirst holds the test until the
        // first value arrives.
        int points = ChatServiceProvider.chatService().getRanchatUser().blockingFirst().getPoint();
        // A zero balance needs no transfer.
        if (points == 0) return;
        // Fetches a second user named "sink" through asOther; the first four characters of its
        // reply are cut off before the rest is parsed as JSON.
        String sink = asOther("sink", "GET", "api/v1/ranchatusers", null).substring(4);
        long id = JsonParser.parseString(sink).getAsJsonObject().get("userId").getAsLong();
        // Sends the whole balance, so this device ends at 0; blockingAwait ensures the next read
        // sees the new balance.
        ChatServiceProvider.chatService().transferPoint(id, points).blockingAwait();
    }

    @Test
    public void genderDialogConnects() throws Exception {
        myToken();
        spendAllPoints();
        ChattingActivity a = launch(ChattingActivity.class).get();
        settle();
        View v = dialog(a).getView();
        assertButtonsShown(v);
        v.findViewById(R.id.genderSelectActionHideKeyboard).performClick();
        // Shows that this action opens PaymentActivity; the shadow records the start without
        // running the activity.
        assertEquals(PaymentActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // A preferred gender outside the free period needs 10 points: refused with 0, choice kept.
        ((RadioButton) v.findViewById(R.id.radioButtonMale)).setChecked(true);
        ((RadioButton) v.findViewById(R.id.radioButtonPreferMaleFemale)).setChecked(true);
        v.findViewById(R.id.genderSelectActionConfirm).performClick();
        assertEquals(a.getString(R.string.gender_select_error_not_enough_points), ShadowToast.getTextOfLatestToast());
        // The refused confirm still saves the preference, and for this radio button the stored
        // value is "FEMALE" under the key spelled as shown.
        assertEquals("FEMALE", Prefs.getString("last.perfer.gender", null));
        assertEquals(a.getString(R.string.chat_state_disconnected), state(a));

        // Exactly the 10-point cost, so after the paid connect the balance drops back to 0, which
        // is checked below.
        server.grant(UserSession.getUniqueKey(), 10, false);
        dialog(a).dismiss();
        a.findViewById(R.id.buttonNewChat).performClick();
        settle();
        v = dialog(a).getView();
        // The reopened dialog restores the preference it saved earlier.
        assertTrue(((RadioButton) v.findViewById(R.id.radioButtonPreferMaleFemale)).isChecked());
        v.findViewById(R.id.genderSelectActionConfirm).performClick();
        await(() -> state(a).equals(a.getString(R.string.chat_state_waiting)));
        assertEquals(0, ChatServiceProvider.chatService().getRanchatUser().blockingFirst().getPoint());

        // An hour of free gender choice: the dialog counts the free seconds down.
        ChatServer.registerPurchase("time-token");
        // The purchase token is registered with the server first, so the charge below is accepted.
        ChatServiceProvider.chatService().chargePurchase(new PurchaseRequest("order", a.getPackageName(), "time_1", 0L,
                "time-token", 1, null, true, false, "{}", "", Collections.singletonList("time_1"))).blockingAwait();
        a.findViewById(R.id.buttonDisconnect).performClick();
        // Disconnecting alone does not reopen the dialog.
        assertNull(dialog(a));
        a.findViewById(R.id.buttonNewChat).performClick();
        settle();
        TextView free = dialog(a).getView().findViewById(R.id.freeGenderSelectTextView);
        await(() -> free.getText().length() > 0);
        String first = free.getText().toString();
        assertEquals(View.VISIBLE, free.getVisibility());
        // During the free period the confirm layout is hidden and the countdown text takes its
        // place.
        assertEquals(View.GONE, dialog(a).getView().findViewById(R.id.layoutConfirm).getVisibility());
        await(() -> !free.getText().toString().equals(first));
        // An hour is 3600 seconds; once at least one tick has passed, the prefix "Free for 3,5"
        // accepts any count from 3,599 down to 3,500, with comma grouping.
        assertTrue(free.getText().toString(), free.getText().toString().startsWith("Free for 3,5"));
    }

    @Test
    public void doNotAskSkipsTheDialog() {
        myToken();
        ChattingActivity a = launch(ChattingActivity.class).get();
        settle();
        dialog(a).getView().findViewById(R.id.genderSelectActionDoNotAsk).performClick();
        assertEquals(a.getString(R.string.do_not_ask_again_save_gender), ShadowToast.getTextOfLatestToast());
        // The do-not-ask choice is stored right away as a boolean pref.
        assertTrue(Prefs.getBoolean("do.not.ask.gender", false));

        // No saved own gender yet: the dialog still asks.
        dialog(a).dismiss();
        a.findViewById(R.id.buttonNewChat).performClick();
        settle();
        assertTrue(dialog(a).getDialog().isShowing());

        // Once an own gender is saved as well, the next New Chat skips the dialog and connects
        // directly.
        Prefs.putString("last.gender2", "MALE");
        dialog(a).dismiss();
        a.findViewById(R.id.buttonNewChat).performClick();
        settle();
        assertNull(dialog(a));
        await(() -> state(a).equals(a.getString(R.string.chat_state_waiting)));
    }

    @Test
    public void attestationRefusedLeavesUnverified() {
        myToken();
        launch(ChattingActivity.class);
        // initialize marks it verified before the chain runs; the stand-in's refusal sets it back to false.
        await(() -> !Prefs.getBoolean("attest.verified", true));
        // Repeats the awaited condition as an explicit assertion.
        assertFalse(Prefs.getBoolean("attest.verified", true));
    }

    @Test
    public void attestationNotMarkedWhenTheUserCannotBeFetched() throws Exception {
        myToken();
        actAs("");
        launch(ChattingActivity.class);
        // No assert follows; the wait on the pref is the whole check.
        await(() -> !Prefs.getBoolean("attest.verified", true));
    }
}
