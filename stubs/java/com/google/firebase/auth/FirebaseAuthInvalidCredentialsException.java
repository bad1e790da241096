// Stand-in for Firebase Auth's FirebaseAuthInvalidCredentialsException (plain stand-in): thrown
// when a password (or other credential) is wrong.
package com.google.firebase.auth;

public class FirebaseAuthInvalidCredentialsException extends FirebaseAuthException {
    public FirebaseAuthInvalidCredentialsException(String detailMessage) {
        super(detailMessage);
    }
}
