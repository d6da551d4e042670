// Stand-in for Firebase Auth (AuthCredential): the credential type signInWithCredential takes.
package com.google.firebase.auth;

public abstract class AuthCredential {
    AuthCredential() {
    }
}
