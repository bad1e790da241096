// Stand-in for Cloud Firestore's client class QuerySnapshot, part of the in-memory replacement
// of Firestore (see FirebaseFirestore).
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.List;

/** The documents of a query result in order, with the changes since the previous result. */
public class QuerySnapshot {
    private final List<QueryDocumentSnapshot> documents;
    private final List<DocumentChange> changes;

    QuerySnapshot(List<QueryDocumentSnapshot> documents, List<DocumentChange> changes) {
        this.documents = documents;
        this.changes = changes;
    }

    public List<DocumentSnapshot> getDocuments() {
        return new ArrayList<>(documents);
    }

    public List<DocumentChange> getDocumentChanges() {
        return new ArrayList<>(changes);
    }

    public List<DocumentChange> getDocumentChanges(MetadataChanges metadataChanges) {
        return getDocumentChanges();
    }
}
