// Stand-in for Firebase Auth (FirebaseAuth): phone sign-in that succeeds only with the code that
// PhoneAuthProvider.verifyPhoneNumber issued for that verification id.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        // Any other credential throws ClassCastException here, while Firebase Auth also signs in
        // with email, Google and other credentials.
        PhoneAuthCredential phone = (PhoneAuthCredential) credential;
        String phoneNumber = PhoneAuthProvider.phoneNumberFor(phone.verificationId, phone.getSmsCode());
        if (phoneNumber == null) {
            source.setException(new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_VERIFICATION_CODE",
                    "The sms verification code used to create the phone auth credential is invalid."));
        } else {
            String uid = UUID.nameUUIDFromBytes(phoneNumber.getBytes(StandardCharsets.UTF_8)).toString();
            FirebaseUser user = new FirebaseUser(uid, phoneNumber);
            source.setResult(() -> user);
        }
        return source.getTask();
    }
}
