// Stand-in for Firebase Auth (FirebaseUser): the phone-signed-in user; getIdToken gives a JWT
// (three dot-separated parts) whose payload holds iss, sub/user_id (uid), phone_number, iat, exp,
// signed HS256 with the key "firebase-auth-stand-in" (FirebaseUser.ISSUER).
package com.google.firebase.auth;

import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class FirebaseUser {

    static final String ISSUER = "firebase-auth-stand-in";

    private final String uid;
    private final String phoneNumber;

    FirebaseUser(String uid, String phoneNumber) {
        this.uid = uid;
        this.phoneNumber = phoneNumber;
    }

    /**
     * forceRefresh is ignored: every call signs a fresh token, while Firebase reuses a cached one
     * until it is near expiry.
     */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        TaskCompletionSource<GetTokenResult> source = new TaskCompletionSource<>();
        try {
            long now = System.currentTimeMillis() / 1000;
            JSONObject header = new JSONObject().put("alg", "HS256").put("typ", "JWT");
            JSONObject payload = new JSONObject()
                    .put("iss", ISSUER)
                    .put("sub", uid)
                    .put("user_id", uid)
                    .put("phone_number", phoneNumber)
                    .put("iat", now)
                    .put("exp", now + 3600);
            String signed = encode(header.toString().getBytes(StandardCharsets.UTF_8)) + "."
                    + encode(payload.toString().getBytes(StandardCharsets.UTF_8));
            Mac mac = Mac.getInstance("HmacSHA256");
            // Firebase ID tokens are RS256-signed by Google; this stub signs HS256 with a fixed
            // key.
            mac.init(new SecretKeySpec(ISSUER.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            String signature = encode(mac.doFinal(signed.getBytes(StandardCharsets.UTF_8)));
            source.setResult(new GetTokenResult(signed + "." + signature));
        } catch (JSONException | GeneralSecurityException e) {
            source.setException(e);
        }
        return source.getTask();
    }

    private static String encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
