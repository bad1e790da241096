// Stand-in for Cloud Firestore's client class FirebaseFirestoreException, part of the in-memory
// replacement of Firestore (see FirebaseFirestore).
package com.google.firebase.firestore;

/** The failure of a Firestore Task, e.g. an update of a document that does not exist. */
public class FirebaseFirestoreException extends Exception {
    public FirebaseFirestoreException(String message) {
        super(message);
    }
}
