// Stand-in for Google Play services SafetyNet (SafetyNetClient): attest always fails, as an integrity
// check must when there is no real device attestation.
package com.google.android.gms.safetynet;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class SafetyNetClient {

    SafetyNetClient() {
    }

    public Task<SafetyNetApi.AttestationResponse> attest(byte[] nonce, String apiKey) {
        TaskCompletionSource<SafetyNetApi.AttestationResponse> source = new TaskCompletionSource<>();
        source.setException(new IllegalStateException("SafetyNet attestation is not available (stand-in refuses)"));
        return source.getTask();
    }
}
