// Stand-in for Firebase Auth's FirebaseAuthInvalidUserException (plain stand-in): thrown when no
// account exists for the given email.
package com.google.firebase.auth;

public class FirebaseAuthInvalidUserException extends FirebaseAuthException {
    public FirebaseAuthInvalidUserException(String detailMessage) {
        super(detailMessage);
    }
}
