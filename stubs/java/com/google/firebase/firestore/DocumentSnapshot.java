// Stand-in for Cloud Firestore's client class DocumentSnapshot, part of the in-memory
// replacement of Firestore (see FirebaseFirestore).
package com.google.firebase.firestore;

import java.util.Map;
import java.util.Objects;

/**
 * A document's data at one moment (null data: the document does not exist). Two snapshots are
 * equal when path, existence and data are equal.
 */
public class DocumentSnapshot {
    final DocumentReference reference;
    final Map<String, Object> data; // as stored; never modified, never handed out

    DocumentSnapshot(DocumentReference reference, Map<String, Object> data) {
        this.reference = reference;
        this.data = data;
    }

    public String getId() {
        return reference.getId();
    }

    public DocumentReference getReference() {
        return reference;
    }

    public boolean exists() {
        return data != null;
    }

    /** The field's value (a dotted path reads nested maps), or null when absent. */
    public Object get(String field) {
        Object value = FirebaseFirestore.lookup(data, field);
        return value == FirebaseFirestore.MISSING ? null : FirebaseFirestore.copy(value);
    }

    public String getString(String field) {
        return (String) get(field);
    }

    /** The data mapped onto a bean through its setters, or null when the document does not exist. */
    public <T> T toObject(Class<T> valueType) {
        return data == null ? null : FirebaseFirestore.decodeBean(data, valueType);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DocumentSnapshot && ((DocumentSnapshot) o).reference.equals(reference)
                && Objects.equals(((DocumentSnapshot) o).data, data);
    }

    @Override
    public int hashCode() {
        return Objects.hash(reference, data);
    }
}
