// Stand-in for Cloud Firestore's client class CollectionReference, part of the in-memory
// replacement of Firestore (see FirebaseFirestore).
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

/** A collection, e.g. "chats" or "chats/abc/messages"; as a Query it yields all its documents. */
public class CollectionReference extends Query {

    CollectionReference(FirebaseFirestore firestore, String path) {
        super(firestore, path);
    }

    public DocumentReference document(String documentPath) {
        return new DocumentReference(firestore, path + "/" + documentPath);
    }

    /** Writes a new document with a new random 20-character id; the Task gives its reference. */
    public Task<DocumentReference> add(Object data) {
        DocumentReference ref = document(FirebaseFirestore.newId());
        return firestore.set(ref.path, FirebaseFirestore.encodeDocument(data), ref);
    }
}
