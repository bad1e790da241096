// Stand-in for Cloud Firestore's client enum MetadataChanges, part of the in-memory replacement
// of Firestore (see FirebaseFirestore). There is no metadata, so only EXCLUDE exists.
package com.google.firebase.firestore;

public enum MetadataChanges {
    EXCLUDE
}
