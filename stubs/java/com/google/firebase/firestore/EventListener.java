// Stand-in for Cloud Firestore's client interface EventListener, part of the in-memory
// replacement of Firestore (see FirebaseFirestore).
package com.google.firebase.firestore;

/** Receives snapshots from addSnapshotListener; called on the main thread. */
public interface EventListener<T> {
    void onEvent(T value, FirebaseFirestoreException error);
}
