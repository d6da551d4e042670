/*
 * Dialog that signs the user in by SMS code through Firebase phone authentication, then sends the
 * Firebase ID token to the chat server. Text watchers keep the phone field digits-only and enable
 * each button only when its input is usable. Sending the code starts Firebase verification; its
 * callbacks store the verification id, start a one-second countdown and move focus to the code
 * field. The verify button, or automatic SMS retrieval, feeds a credential into one Completable
 * chain: Firebase sign-in, a forced ID-token fetch, then the server call, which completes the
 * chain and dismisses the dialog.
 */
package kr.pelvara.common.auth;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.google.firebase.FirebaseException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthOptions;
import com.google.firebase.auth.PhoneAuthProvider;

import com.google.android.gms.tasks.Task;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.CompletableSource;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.subjects.CompletableSubject;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import kr.pelvara.common.LayoutIds;
import kr.pelvara.common.ViewIds;
import kr.pelvara.common.chatting.http.ChattingApi;
import kr.pelvara.common.util.ChatServiceProvider;
import kr.pelvara.common.util.CompletableKt;
import kr.pelvara.common.util.ContextUtilKt;
import kr.pelvara.common.util.EditTextKt;
import kr.pelvara.common.util.PhoneNumberKt;
import kr.pelvara.common.widget.LayoutDialogFragment;

public final class PhoneAuthFragment extends LayoutDialogFragment {

    /**
     * Seconds used twice: as the Firebase verification timeout, and as the countdown length before
     * the send button is enabled again.
     */
    private static final int RESEND_TIME = 120;
    /**
     * Put before the typed number once its first character is dropped.
     */
    private static final String COUNTRY_CODE = "+82";

    /**
     * Null until Firebase's onCodeSent delivers it. Both the verify button's state and
     * onVerifyClicked depend on it being set.
     */
    private String verificationId;
    /**
     * Countdown seconds so far. Reset to 0 each time a code is sent, and raised by one per tick.
     */
    private int elapsedSeconds;
    /**
     * Time of the last back release that showed the toast. It starts at 0, so the first press
     * always shows the toast instead of exiting.
     */
    private long lastBackPressed;
    /**
     * The one pending countdown tick. Starting the countdown again replaces it, so a resend never
     * runs two loops.
     */
    private final Runnable resendTick = () -> tickResendTimer();

    public PhoneAuthFragment() {
        setLayoutResId(LayoutIds.dialog_phone_auth);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The fragment and its dialog are both non-cancelable, and outside touches are ignored.
        // The dialog closes only through the dismiss after a server-accepted sign-in, or by
        // leaving through the back handler.
        setCancelable(false);
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            dialog.setOnKeyListener((dialogInterface, keyCode, event) -> onBackKeyPressed(dialogInterface, keyCode, event));
        }

        EditText editTextPhoneNumber = view.findViewById(ViewIds.editTextPhoneNumber);
        EditTextKt.addAfterTextChanged(editTextPhoneNumber, new PhoneAuthFragment.PhoneNumberWatcher());

        Button buttonSendCode = view.findViewById(ViewIds.buttonSendCode);
        buttonSendCode.setOnClickListener(v -> onSendCodeClicked(v));

        EditText editTextVerifyCode = view.findViewById(ViewIds.editTextVerifyCode);
        EditTextKt.addAfterTextChanged(editTextVerifyCode, new PhoneAuthFragment.VerifyCodeWatcher());

        Button buttonVerify = view.findViewById(ViewIds.buttonVerify);
        buttonVerify.setOnClickListener(v -> onVerifyClicked(v));
    }

    private boolean onBackKeyPressed(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            // A second back release within 2000 ms of the toast calls finishAffinity on the host
            // activity. A slower press restarts the window. Only ACTION_UP counts, so one press
            // isn't counted twice.
            if ((System.currentTimeMillis() - getLastBackPressed()) > 2000L) {
                setLastBackPressed(System.currentTimeMillis());
                FragmentActivity activity = requireActivity();
                ContextUtilKt.showToastMessage(activity,
                        "'\ub4a4\ub85c' \ubc84\ud2bc\uc744 \ud55c\ubc88 \ub354 \ub204\ub974\uc2dc\uba74 \uc885\ub8cc\ub429\ub2c8\ub2e4.",
                        Toast.LENGTH_SHORT);
            } else {
                androidx.core.app.ActivityCompat.finishAffinity(requireActivity());
            }
        }
        // Returning false leaves the key unconsumed. With the dialog non-cancelable, that default
        // handling doesn't close it.
        return false;
    }

    private void onSendCodeClicked(View v) {
        View view = getView();
        Button buttonSendCode = (Button) (view == null ? null : view.findViewById(ViewIds.buttonSendCode));
        // Disabled at once so repeated taps don't start parallel verifications. It is enabled
        // again only when verification fails or the countdown reaches RESEND_TIME.
        buttonSendCode.setEnabled(false);
        FirebaseAuth auth = FirebaseAuth.getInstance();
        EditText editTextPhoneNumber = (EditText) (view == null ? null : view.findViewById(ViewIds.editTextPhoneNumber));
        // For "01012345678" the number sent is "+821012345678". Whatever the first character is,
        // it is dropped.
        Editable text = editTextPhoneNumber.getText();
        // drop the leading 0 of the domestic number before adding the country code
        String phoneNumber = COUNTRY_CODE + StringsKt.drop(text, 1);
        // RESEND_TIME also becomes Firebase's auto-retrieval timeout in seconds, so the countdown
        // and the Firebase wait are the same length.
        PhoneAuthOptions options = PhoneAuthOptions.newBuilder(auth)
                .setPhoneNumber(phoneNumber)
                .setTimeout((long) RESEND_TIME, TimeUnit.SECONDS)
                .setActivity(requireActivity())
                .setCallbacks(new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
                    @Override
                    public void onCodeSent(String verificationId, PhoneAuthProvider.ForceResendingToken token) {
                        super.onCodeSent(verificationId, token);
                        Context context = PhoneAuthFragment.this.getContext();
                        if (context != null)
                            ContextUtilKt.showToastMessage(context,
                                    "\uc778\uc99d\ucf54\ub4dc\uac00 \uc804\uc1a1\ub418\uc5c8\uc2b5\ub2c8\ub2e4", Toast.LENGTH_SHORT);
                        // Once the code is sent, the countdown starts again from zero and focus
                        // moves to the code field.
                        PhoneAuthFragment.this.setElapsedSeconds(0);
                        // startResendTimer posts the first tick one second later, so 02:00 is the
                        // first text the label shows.
                        PhoneAuthFragment.resumeResendTimer(PhoneAuthFragment.this);
                        View view = PhoneAuthFragment.this.getView();
                        EditText editTextVerifyCode = (EditText) (view == null ? null : view.findViewById(ViewIds.editTextVerifyCode));
                        editTextVerifyCode.setFocusableInTouchMode(true);
                        editTextVerifyCode.requestFocus();
                        // Kept for building the credential when verify is tapped. The verify
                        // watcher sees it only on the next edit of the code field.
                        PhoneAuthFragment.this.setVerificationId(verificationId);
                    }

                    @Override
                    public void onVerificationCompleted(PhoneAuthCredential credential) {
                        // Runs when Firebase verifies the number without a typed code. The SMS
                        // code can be null then, so the field is filled only when one exists.
                        String smsCode = credential.getSmsCode();
                        if (smsCode != null) {
                            View view = PhoneAuthFragment.this.getView();
                            EditText editTextVerifyCode = (EditText) (view == null ? null : view.findViewById(ViewIds.editTextVerifyCode));
                            editTextVerifyCode.setText(smsCode);
                        }
                        // Sign-in starts straight away, without waiting for the verify button.
                        Completable verifySignIn = PhoneAuthFragment.signInWithCredential(PhoneAuthFragment.this, credential);
                        Context context = PhoneAuthFragment.this.requireContext();
                        // Same subscribe helper as the verify path, so both routes report results
                        // the same way.
                        CompletableKt.subscribe(verifySignIn, context, null, null);
                    }

                    @Override
                    public void onVerificationFailed(FirebaseException exception) {
                        Context context = PhoneAuthFragment.this.getContext();
                        if (context != null)
                            ContextUtilKt.showToastMessage(context, "잘못된 전화번호 입니다 " + exception.getMessage(), Toast.LENGTH_LONG);
                        ChattingApi chatService = ChatServiceProvider.chatService();
                        Pair[] pairs = new Pair[2];
                        pairs[0] = TuplesKt.to("type", "phone auth");
                        String message = exception.getMessage();
                        // A null exception message is sent as "empty", so the map never holds a
                        // null value.
                        pairs[1] = TuplesKt.to("error", message == null ? "empty" : message);
                        Completable reportCompletable = chatService.reportError(MapsKt.mapOf(pairs));
                        Context reportContext = PhoneAuthFragment.this.requireContext();
                        // Nothing after this waits for the report's result.
                        CompletableKt.subscribeQuietly(reportCompletable, reportContext, null, null);
                        View view = PhoneAuthFragment.this.getView();
                        Button buttonSendCode = (Button) (view == null ? null : view.findViewById(ViewIds.buttonSendCode));
                        // The user can correct the number and send again without waiting for the
                        // countdown.
                        buttonSendCode.setEnabled(true);
                    }
                })
                .build();

        PhoneAuthProvider.verifyPhoneNumber(options);
    }

    private void onVerifyClicked(View v) {
        String id = getVerificationId();
        // A tap before any code has been sent does nothing.
        if (id != null) {
            // fromCallable reads the code field only at subscription, so the credential uses the
            // text present when the chain starts. An exception from getCredential becomes an error
            // of the chain.
            Completable signInWithPhone = Single
                    .fromCallable(() -> buildPhoneCredential(id))
                    .flatMapCompletable(credential -> signInFromCredential(credential));
            Context context = requireContext();
            CompletableKt.subscribe(signInWithPhone, context, null, null);
        }
    }

    private PhoneAuthCredential buildPhoneCredential(String id) {
        View view = getView();
        EditText editTextVerifyCode = (EditText) (view == null ? null : view.findViewById(ViewIds.editTextVerifyCode));
        return PhoneAuthProvider.getCredential(id, editTextVerifyCode.getText().toString());
    }

    private CompletableSource signInFromCredential(PhoneAuthCredential credential) {
        return signInWithPhoneCredential(credential);
    }

    private Completable signInWithPhoneCredential(PhoneAuthCredential credential) {
        // Bridges the Firebase task callbacks to Rx. The subject completes once the chat server
        // accepts the fetched ID token, and fails with the task's exception when sign-in or the
        // token fetch fails.
        CompletableSubject completableSubject = CompletableSubject.create();

        FirebaseAuth auth = FirebaseAuth.getInstance();
        Task onceSigned = auth.signInWithCredential(credential);
        // The listener is scoped to the host activity, whose onStop removes it before it can fire.
        onceSigned.addOnCompleteListener(requireActivity(), task ->
                onCredentialSignIn(this, completableSubject, task));

        // Subscribers get nothing until onCredentialSignIn or handleTokenFetched completes or
        // fails the subject.
        return completableSubject;
    }

    /**
     * Shows the countdown label and schedules one tick a second later. Without a view, nothing is
     * scheduled, which ends the countdown loop.
     */
    private void startResendTimer() {
        View view = getView();
        TextView textResendTimer = (TextView) (view == null ? null : view.findViewById(ViewIds.textResendTimer));
        if (textResendTimer != null)
            textResendTimer.setVisibility(View.VISIBLE);
        if (textResendTimer != null) {
            textResendTimer.removeCallbacks(resendTick);
            textResendTimer.postDelayed(
                    resendTick,
                    1_000L
            );
        }
    }

    /**
     * Handles Firebase's sign-in result. On failure it passes the task's exception to the subject.
     * On success it starts an ID-token fetch whose result goes to handleTokenFetched.
     */
    private static void onCredentialSignIn(
            PhoneAuthFragment fragment,
            CompletableSubject completableSubject,
            Task task
    ) {
        boolean isSuccess = task.isSuccessful();
        if (!isSuccess) {
            // Only a wrongly entered code gets its own toast; other sign-in failures reach the
            // subscriber only as errors.
            if (task.getException() instanceof FirebaseAuthInvalidCredentialsException) {
                Context context = fragment.getContext();
                if (context != null)
                    ContextUtilKt.showToastMessage(context,
                            "\uc778\uc99d\ucf54\ub4dc\ub97c \uc798\ubabb \uc785\ub825\ud588\uc2b5\ub2c8\ub2e4", Toast.LENGTH_SHORT);
            }
            Exception exception = task.getException();
            if (exception != null)
                completableSubject.onError(exception);
            return;
        }

        AuthResult authResult = (AuthResult) task.getResult();
        FirebaseUser fuser = authResult == null ? null : authResult.getUser();
        if (fuser == null)
            return;

        // Passing true makes Firebase fetch a fresh token rather than return a cached one.
        Task tokenFetchTask = fuser.getIdToken(true);
        if (tokenFetchTask != null)
            tokenFetchTask.addOnCompleteListener(tokenTask -> handleTokenFetched(fragment, completableSubject, tokenTask));
    }

    /**
     * Last step of sign-in. A failed fetch shows a toast and fails the subject; a successful one
     * sends the token to the chat server.
     */
    private static void handleTokenFetched(
            PhoneAuthFragment fragment,
            CompletableSubject completableSubject,
            Task tokenTask
    ) {
        boolean isSuccess = tokenTask.isSuccessful();
        if (!isSuccess) {
            Context context = fragment.getContext();
            if (context != null)
                ContextUtilKt.showToastMessage(context, "\uc778\uc99d\uc5d0 \uc2e4\ud328\ud588\uc2b5\ub2c8\ub2e4", Toast.LENGTH_SHORT);

            Exception exception = tokenTask.getException();
            if (exception != null)
                completableSubject.onError(exception);

            return;
        }

        GetTokenResult result = (GetTokenResult) tokenTask.getResult();
        String token = result == null ? null : result.getToken();
        // A successful fetch that carries no token throws a NullPointerException here, inside the
        // Firebase callback.
        Intrinsics.checkNotNull(token);

        Completable authCompletable = ChatServiceProvider.chatService()
                .authenticateToken(new AuthIdTokenRequest(token));
        Context context = fragment.requireContext();
        // The subject completes, and the dialog closes, only once the chat server accepts the
        // token. A refusal is shown as a server error and the dialog stays open.
        CompletableKt.subscribeQuietly(authCompletable, context, () -> {
            completableSubject.onComplete();
            fragment.dismiss();
            return Unit.INSTANCE;
        }, null);
    }

    /**
     * One countdown step. It advances elapsedSeconds and shows the seconds left as mm:ss. Then it
     * either enables the send button at RESEND_TIME or schedules the next step.
     */
    private void tickResendTimer() {
        View view = getView();
        TextView textResendTimer = (TextView) (view == null ? null : view.findViewById(ViewIds.textResendTimer));
        if (textResendTimer == null)
            return;

        int elapsed = getElapsedSeconds();
        setElapsedSeconds(elapsed + 1);
        // remains uses the value before the increment. At elapsed 0 it shows 02:00; at elapsed 119
        // it shows 00:01 and elapsedSeconds becomes 120, which ends the loop. So 00:00 is never
        // shown.
        int remains = RESEND_TIME - elapsed;
        String text = String.format(
                "%02d:%02d",
                remains / 60,
                remains % 60
        );
        textResendTimer.setText(text);

        // Returns without rescheduling, and the label keeps showing 00:01.
        if (getElapsedSeconds() >= RESEND_TIME) {
            Button buttonSendCode = (Button) (view == null ? null : view.findViewById(ViewIds.buttonSendCode));
            buttonSendCode.setEnabled(true);
            return;
        }

        // Posts the next call of this method one second from now, replacing any tick already
        // pending.
        startResendTimer();
    }

    public final void setLastBackPressed(long lastBackPressed) {
        this.lastBackPressed = lastBackPressed;
    }

    public final void setVerificationId(String verificationId) {
        this.verificationId = verificationId;
    }

    public final int getElapsedSeconds() {
        return this.elapsedSeconds;
    }

    public final long getLastBackPressed() {
        return this.lastBackPressed;
    }

    public final String getVerificationId() {
        return this.verificationId;
    }

    public final void setElapsedSeconds(int elapsedSeconds) {
        this.elapsedSeconds = elapsedSeconds;
    }

    /**
     * Static bridges through which the anonymous Firebase callbacks reach the private sign-in and
     * timer methods.
     */
    public static final Completable signInWithCredential(PhoneAuthFragment fragment, PhoneAuthCredential credential) {
        return fragment.signInWithPhoneCredential(credential);
    }

    public static final void resumeResendTimer(PhoneAuthFragment fragment) {
        fragment.startResendTimer();
    }

    /**
     * Enables verify only when the code field holds non-blank text and a non-blank verification id
     * exists. Typing 123456 before any code has been sent leaves the button disabled.
     */
    private final class VerifyCodeWatcher extends Lambda implements Function1 {
        VerifyCodeWatcher() {
            super(1);
        }

        @Override
        public Object invoke(Object value) {
            // Function1 bridge: any argument that isn't a String throws ClassCastException here.
            invoke((String) value);
            return Unit.INSTANCE;
        }

        public final void invoke(String it) {
            View view = getView();
            Button buttonVerify = (Button) (view == null ? null : view.findViewById(ViewIds.buttonVerify));
            boolean enabled = !StringsKt.isBlank(StringsKt.trim(it).toString());
            if (enabled) {
                String id = getVerificationId();
                enabled = id != null && !StringsKt.isBlank(id);
            }
            buttonVerify.setEnabled(enabled);
        }
    }

    /**
     * Keeps the phone field digits-only, and decides the send button from the field's text.
     */
    private final class PhoneNumberWatcher extends Lambda implements Function1 {
        PhoneNumberWatcher() {
            super(1);
        }

        @Override
        public Object invoke(Object value) {
            invoke((String) value);
            return Unit.INSTANCE;
        }

        public final void invoke(String text) {
            // keep only the digits of the typed number
            char[] chars = text.toCharArray();
            Collection<Character> digits = new ArrayList<>();
            for (char c : chars) {
                if (Character.isDigit(c)) {
                    digits.add(c);
                }
            }
            // Joins the digits with no separator, prefix or postfix. The -1 limit means no
            // truncation, so "..." is never added.
            String clean = CollectionsKt.joinToString(digits, "", "", "", -1, "...", null);
            // The button is updated only when the text is already digits-only or has no digits at
            // all. "010-1234" gives "0101234", so the field is rewritten below and the button is
            // left alone in this call. "abc" gives an empty result and is judged by isPhoneNumber.
            if (Objects.equals(clean, text) || clean.length() <= 0) {
                View view = getView();
                Button buttonSendCode = (Button) (view == null ? null : view.findViewById(ViewIds.buttonSendCode));
                boolean valid = text.length() > 0;
                if (valid)
                    valid = PhoneNumberKt.isPhoneNumber(text);
                buttonSendCode.setEnabled(valid);
                return;
            }
            View view = getView();
            EditText editTextPhoneNumber = (EditText) (view == null ? null : view.findViewById(ViewIds.editTextPhoneNumber));
            // Writing the filtered text back changes the field again. The cursor is then moved to
            // the end, since setText doesn't keep the old position.
            editTextPhoneNumber.setText(clean);
            editTextPhoneNumber.setSelection(clean.length());
        }
    }

    /**
     * Only shows a toast on the host activity; no verification state or timer is reset here.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        FragmentActivity activity = requireActivity();
        ContextUtilKt.showToastMessage(activity, "\ubc31\ubc84\ud2bc \ub204\ub984", Toast.LENGTH_SHORT);
    }
}
