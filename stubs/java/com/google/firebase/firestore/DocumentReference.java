// Stand-in for Cloud Firestore's client class DocumentReference, part of the in-memory
// replacement of Firestore (see FirebaseFirestore).
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.Collections;
import java.util.Map;

/** Path of one document, e.g. "chats/abc". Equal when the paths are equal. */
public class DocumentReference {
    final FirebaseFirestore firestore;
    final String path;

    DocumentReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(firestore, path + "/" + collectionPath);
    }

    /** The document as it is now; exists() is false when it is missing. */
    public Task<DocumentSnapshot> get() {
        return firestore.read(this);
    }

    /** Replaces the document with a Map or a bean's properties, creating it if needed. */
    public Task<Void> set(Object data) {
        return firestore.set(path, FirebaseFirestore.encodeDocument(data), null);
    }

    /** Sets one field (a dotted path writes into nested maps); fails if the document is missing. */
    public Task<Void> update(String field, Object value) {
        return firestore.update(path, Collections.singletonMap(field, value));
    }

    /** Like update(field, value) for each entry. */
    public Task<Void> update(Map<String, Object> data) {
        return firestore.update(path, data);
    }

    /** Delivers the current document, then every change of it, until removed. */
    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        return firestore.listen(this, null, listener);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DocumentReference && ((DocumentReference) o).path.equals(path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }
}
