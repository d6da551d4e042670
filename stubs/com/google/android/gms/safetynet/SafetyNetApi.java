// Stand-in for Google Play services SafetyNet (SafetyNetApi.AttestationResponse): the attestation
// result type; the stand-in never produces one.
package com.google.android.gms.safetynet;

public interface SafetyNetApi {

    class AttestationResponse {
        private final String jwsResult;

        AttestationResponse(String jwsResult) {
            this.jwsResult = jwsResult;
        }

        public String getJwsResult() {
            return jwsResult;
        }
    }
}
