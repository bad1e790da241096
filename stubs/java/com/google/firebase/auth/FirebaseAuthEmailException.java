// Stand-in for Firebase Auth's FirebaseAuthEmailException (plain stand-in): thrown when an email
// could not be sent.
package com.google.firebase.auth;

public class FirebaseAuthEmailException extends FirebaseAuthException {
    public FirebaseAuthEmailException(String detailMessage) {
        super(detailMessage);
    }
}
