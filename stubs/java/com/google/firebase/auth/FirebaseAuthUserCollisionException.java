// Stand-in for Firebase Auth's FirebaseAuthUserCollisionException (plain stand-in): thrown when the
// email already belongs to an account.
package com.google.firebase.auth;

public class FirebaseAuthUserCollisionException extends FirebaseAuthException {
    public FirebaseAuthUserCollisionException(String detailMessage) {
        super(detailMessage);
    }
}
