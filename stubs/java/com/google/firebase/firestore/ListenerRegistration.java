// Stand-in for Cloud Firestore's client interface ListenerRegistration, part of the in-memory
// replacement of Firestore (see FirebaseFirestore).
package com.google.firebase.firestore;

/** Handle of a snapshot listener; remove() stops all further deliveries. */
public interface ListenerRegistration {
    void remove();
}
