// Stand-in for Cloud Firestore's client enum Source, part of the in-memory replacement of
// Firestore (see FirebaseFirestore). There is no cache, so only DEFAULT exists.
package com.google.firebase.firestore;

public enum Source {
    DEFAULT
}
