// Stand-in for Firebase Auth (PhoneAuthProvider): verifyPhoneNumber "sends" a 6-digit SMS code. The
// code goes to the test-readable inbox PhoneAuthProvider.lastSmsCode / lastSmsPhoneNumber, and
// onCodeSent runs on the main looper; a number not in E.164 form gets onVerificationFailed.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.FirebaseException;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class PhoneAuthProvider {

    /** Test hook, like an SMS inbox: the last code sent, and the number it was sent to. */
    public static volatile String lastSmsCode;
    public static volatile String lastSmsPhoneNumber;

    /** verification id -> { phone number, code } */
    private static final Map<String, String[]> ISSUED = new HashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();

    private PhoneAuthProvider() {
    }

    public static void verifyPhoneNumber(PhoneAuthOptions options) {
        Handler main = new Handler(Looper.getMainLooper());
        OnVerificationStateChangedCallbacks callbacks = options.callbacks;
        String phoneNumber = options.phoneNumber;
        if (!phoneNumber.matches("\\+[1-9][0-9]{6,14}")) {
            main.post(() -> callbacks.onVerificationFailed(new FirebaseAuthInvalidCredentialsException(
                    "ERROR_INVALID_PHONE_NUMBER", "The format of the phone number provided is incorrect.")));
            return;
        }
        String code = String.format(Locale.ROOT, "%06d", RANDOM.nextInt(1_000_000));
        String verificationId = UUID.randomUUID().toString();
        synchronized (ISSUED) {
            ISSUED.put(verificationId, new String[]{phoneNumber, code});
        }
        lastSmsPhoneNumber = phoneNumber;
        lastSmsCode = code;
        // On success only onCodeSent ever runs; onVerificationCompleted is never called here,
        // whereas Firebase may call it on instant verification or SMS auto-retrieval.
        main.post(() -> callbacks.onCodeSent(verificationId, new ForceResendingToken()));
    }

    public static PhoneAuthCredential getCredential(String verificationId, String code) {
        return new PhoneAuthCredential(verificationId, code);
    }

    /** The verified phone number, or null when the code does not match the one issued. */
    static String phoneNumberFor(String verificationId, String code) {
        synchronized (ISSUED) {
            String[] issued = ISSUED.get(verificationId);
            // Issued codes are never removed or expired here, so a code keeps working for later
            // sign-ins, unlike Firebase, whose codes expire.
            return issued != null && issued[1].equals(code) ? issued[0] : null;
        }
    }

    public abstract static class OnVerificationStateChangedCallbacks {
        public void onCodeSent(String verificationId, ForceResendingToken token) {
        }

        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException exception);
    }

    public static class ForceResendingToken {
        ForceResendingToken() {
        }
    }
}
