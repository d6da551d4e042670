/*
 * Shows three dialogs on a bare AppCompatActivity and drives them by their views. The macro check
 * only closes on a retyped code, and the phone check keeps a number and code state and counts
 * down. The gender picker charges points for a preferred gender unless a time purchase gives a
 * free period. JUnit makes a new instance for each test, so every test gets its own host activity
 * and value of n. Waiting on the main looper with idle and idleFor is what moves the delayed steps
 * forward: the 300 ms enable and the one-second countdown ticks.
 */
package kr.pelvara.common.settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import chatserver.ChatServer;
import com.google.firebase.auth.PhoneAuthProvider;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kr.pelvara.common.HostTest;
import kr.pelvara.common.R;
import kr.pelvara.common.StringRes;
import kr.pelvara.common.ViewIds;
import kr.pelvara.common.auth.PhoneAuthFragment;
import kr.pelvara.common.common.UserSession;
import kr.pelvara.common.setting.MacroCodeVerifyFragment;
import kr.pelvara.common.util.ChatServiceProvider;
import kr.pelvara.common.widget.GenderSelectFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The macro code dialog, the phone auth dialog and its number and back-key rules, and GenderSelectFragment's point rule. */
public class DialogsTest extends HostTest {
    /**
     * Keeps the user and purchase keys of the free-period part unique on the server.
     */
    private final long n = System.nanoTime() % 1_000_000;
    private final AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();

    @Test
    public void macroCodeMustBeTypedBack() {
        List<Boolean> results = new ArrayList<>();
        MacroCodeVerifyFragment dialog = new MacroCodeVerifyFragment();
        dialog.setCallback(ok -> {
            results.add(ok);
            return Unit.INSTANCE;
        });
        dialog.show(host.getSupportFragmentManager(), "macro");
        settle();
        View v = dialog.getView();
        String code = ((TextView) v.findViewById(ViewIds.macroCodeView)).getText().toString();
        assertTrue(code.matches("[0-9]{4}"));
        EditText input = v.findViewById(ViewIds.macroCodeInput);
        Button confirm = v.findViewById(ViewIds.confirmButton);
        assertButtonsShown(v);
        // A wrong code made by adding one to the first digit mod 10, so it always differs: "3719"
        // becomes "4719" and "9719" becomes "0719".
        input.setText((char) ('0' + (code.charAt(0) - '0' + 1) % 10) + code.substring(1));
        // A wrong full code clears the input and shows wrongMacroCode; confirm stays off.
        assertEquals("", input.getText().toString());
        assertEquals(host.getString(StringRes.wrongMacroCode), ShadowToast.getTextOfLatestToast());
        assertFalse(confirm.isEnabled());
        // A matching code locks the input at once; confirm is enabled only after 300 ms of looper
        // time.
        input.setText(code);
        assertFalse(input.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(confirm.isEnabled());
        confirm.performClick();
        assertEquals(List.of(true), results);

        // Closed within the 300 ms after a match: the pending enable finds no view and does nothing.
        MacroCodeVerifyFragment closed = new MacroCodeVerifyFragment();
        closed.show(host.getSupportFragmentManager(), "closed");
        settle();
        View closedView = closed.getView();
        ((EditText) closedView.findViewById(ViewIds.macroCodeInput)).setText(((TextView) closedView.findViewById(ViewIds.macroCodeView)).getText());
        closedView.findViewById(ViewIds.cancelButton).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertFalse(closed.isAdded());
    }

    @Test
    public void phoneAuthSendsCodeCountsDownVerifiesAndPostsToken() throws Exception {
        PhoneAuthFragment dialog = showPhoneAuth();
        View v = dialog.getView();
        EditText number = v.findViewById(ViewIds.editTextPhoneNumber);
        EditText code = v.findViewById(ViewIds.editTextVerifyCode);
        Button send = v.findViewById(ViewIds.buttonSendCode);
        number.setText("010-1234-5678");
        // The field keeps only the digits, so hyphens are dropped as typed.
        assertEquals("01012345678", number.getText().toString());
        send.performClick();
        assertFalse(send.isEnabled());
        shadowOf(Looper.getMainLooper()).idle();
        // The number sent for SMS is in +82 form without the leading 0: 01012345678 becomes
        // +821012345678.
        assertEquals("+821012345678", PhoneAuthProvider.lastSmsPhoneNumber);
        assertEquals("인증코드가 전송되었습니다", ShadowToast.getTextOfLatestToast());
        TextView timer = v.findViewById(ViewIds.textResendTimer);
        // The countdown shows 02:00 one second after the send and drops by one second per second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("02:00", timer.getText().toString());
        assertButtonsShown(v);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("01:59", timer.getText().toString());
        // A changed number enables sending again mid-countdown; the new code restarts the one countdown.
        number.setText("01012345679");
        send.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("02:00", timer.getText().toString());

        String sms = PhoneAuthProvider.lastSmsCode;
        // Picks a code that surely differs from the sent one, so the first verify must fail.
        code.setText(sms.equals("000000") ? "111111" : "000000");
        v.findViewById(ViewIds.buttonVerify).performClick();
        await(() -> "인증코드를 잘못 입력했습니다".equals(ShadowToast.getTextOfLatestToast()));
        code.setText(sms);
        v.findViewById(ViewIds.buttonVerify).performClick();
        await(() -> !dialog.isAdded());
        // A correct code closes the dialog and, once the server has the token, marks the user's
        // auth complete.
        await(() -> ChatServiceProvider.chatService().getRanchatUser().blockingFirst().getCompleteAuth());
    }

    @Test
    public void phoneNumberCheckAndDoubleBackExits() {
        PhoneAuthFragment dialog = showPhoneAuth();
        View v = dialog.getView();
        EditText number = v.findViewById(ViewIds.editTextPhoneNumber);
        Button send = v.findViewById(ViewIds.buttonSendCode);
        // Send turns on only for an accepted mobile number: a number starting with 02 keeps it
        // off, 011 turns it on, and empty turns it off again. Verify stays off while no code has
        // been sent.
        number.setText("0212345678");
        assertFalse(send.isEnabled());
        number.setText("01112345678");
        assertTrue(send.isEnabled());
        number.setText("");
        assertFalse(send.isEnabled());
        ((EditText) v.findViewById(ViewIds.editTextVerifyCode)).setText("123456");
        assertFalse(v.findViewById(ViewIds.buttonVerify).isEnabled());

        Dialog window = dialog.getDialog();
        // The first back press only toasts, and the second within the dialog finishes the host
        // activity.
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("'뒤로'"));
        assertFalse(host.isFinishing());
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(host.isFinishing());
    }

    @Test
    public void preferredGenderCostsTenPointsOutsideFreePeriod() throws Exception {
        List<String> picks = new ArrayList<>();
        // With 0 points, a preferred female costs points and is refused with a toast and no
        // callback; preferring any is free and goes through as MALE/UNKNOWN.
        GenderSelectFragment dialog = showGender(picks, "0");
        click(dialog, R.id.radioButtonMale);
        click(dialog, R.id.radioButtonPreferMaleFemale);
        click(dialog, R.id.genderSelectActionConfirm);
        assertEquals(host.getString(R.string.gender_select_error_not_enough_points), ShadowToast.getTextOfLatestToast());
        assertTrue(picks.isEmpty());
        click(dialog, R.id.radioButtonPreferMaleAny);
        click(dialog, R.id.genderSelectActionConfirm);
        assertEquals(List.of("MALE/UNKNOWN"), picks);
        dialog.dismiss();

        // 10 points are enough for the preferred gender, so the same choice now passes.
        server.grant(UserSession.getUniqueKey(), 10, false);
        dialog = showGender(picks, "10");
        click(dialog, R.id.radioButtonPreferMaleFemale);
        click(dialog, R.id.genderSelectActionConfirm);
        assertEquals(List.of("MALE/UNKNOWN", "MALE/FEMALE"), picks);
        dialog.dismiss();

        // A fresh user charged with a time_1 purchase gets the free period. showGender waits for
        // the free notice instead of a point value, and the paid choice then passes with no
        // points.
        actAs("gender-free-" + n);
        ChatServer.registerPurchase("time-" + n);
        String charged = asOther(UserSession.getUniqueKey(), "POST", "api/v2/payments/charge",
                "{\"purchaseToken\":\"time-" + n + "\",\"sku\":\"time_1\"}");
        assertTrue(charged, charged.startsWith("200"));
        dialog = showGender(picks, null);
        click(dialog, R.id.radioButtonPreferMaleFemale);
        click(dialog, R.id.genderSelectActionConfirm);
        assertEquals(List.of("MALE/UNKNOWN", "MALE/FEMALE", "MALE/FEMALE"), picks);
        dialog.dismiss();
    }

    private PhoneAuthFragment showPhoneAuth() {
        PhoneAuthFragment dialog = new PhoneAuthFragment();
        dialog.show(host.getSupportFragmentManager(), "auth");
        settle();
        return dialog;
    }

    /** Shows the dialog and waits for the user's points (or, with null, the free period) to arrive. */
    private GenderSelectFragment showGender(List<String> picks, String points) {
        GenderSelectFragment dialog = new GenderSelectFragment();
        dialog.setOnGenderSelected((own, preferred, shown) -> {
            picks.add(own + "/" + preferred);
            return Unit.INSTANCE;
        });
        dialog.show(host.getSupportFragmentManager(), "gender" + picks.size());
        await(() -> dialog.getView() != null && (points == null
                ? dialog.getView().findViewById(R.id.freeGenderSelectTextView).getVisibility() == View.VISIBLE
                : points.equals(((TextView) dialog.getView().findViewById(R.id.textViewPoint)).getText().toString())));
        return dialog;
    }

    private static void click(GenderSelectFragment dialog, int id) {
        dialog.getView().findViewById(id).performClick();
    }
}
