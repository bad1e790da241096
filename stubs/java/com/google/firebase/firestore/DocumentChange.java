// Stand-in for Cloud Firestore's client class DocumentChange, part of the in-memory replacement
// of Firestore (see FirebaseFirestore).
package com.google.firebase.firestore;

/**
 * One change between two results of a query. Indexes assume the changes listed before this one
 * are already applied: oldIndex is -1 for ADDED, newIndex is -1 for REMOVED.
 */
public class DocumentChange {
    public enum Type { ADDED, MODIFIED, REMOVED }

    private final Type type;
    private final QueryDocumentSnapshot document;
    private final int oldIndex, newIndex;

    DocumentChange(Type type, QueryDocumentSnapshot document, int oldIndex, int newIndex) {
        this.type = type;
        this.document = document;
        this.oldIndex = oldIndex;
        this.newIndex = newIndex;
    }

    public Type getType() {
        return type;
    }

    /** The document after the change (before it, for REMOVED). */
    public QueryDocumentSnapshot getDocument() {
        return document;
    }

    public int getOldIndex() {
        return oldIndex;
    }

    public int getNewIndex() {
        return newIndex;
    }
}
