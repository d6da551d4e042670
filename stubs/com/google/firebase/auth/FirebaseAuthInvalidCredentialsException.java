// Stand-in for Firebase Auth (FirebaseAuthInvalidCredentialsException): a wrong SMS code or a badly
// formed phone number.
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public class FirebaseAuthInvalidCredentialsException extends FirebaseException {
    public FirebaseAuthInvalidCredentialsException(String errorCode, String message) {
        // The errorCode is dropped, unlike Firebase, whose getErrorCode returns it.
        super(message);
    }
}
