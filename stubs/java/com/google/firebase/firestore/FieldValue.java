// Stand-in for Cloud Firestore's client class FieldValue, part of the in-memory replacement of
// Firestore (see FirebaseFirestore).
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.List;

/** A write sentinel; only arrayRemove is supported. */
public final class FieldValue {
    private final List<Object> removed;

    private FieldValue(List<Object> removed) {
        this.removed = removed;
    }

    /** Removes every element equal to one of these from the field's array. */
    public static FieldValue arrayRemove(Object... elements) {
        List<Object> encoded = new ArrayList<>();
        for (Object e : elements) encoded.add(FirebaseFirestore.encode(e));
        return new FieldValue(encoded);
    }

    /** The field's new value given its current value (an empty array when it is not an array). */
    Object apply(Object current) {
        List<Object> result = new ArrayList<>();
        if (current instanceof List) {
            for (Object e : (List<?>) current) if (!removed.contains(e)) result.add(e);
        }
        return result;
    }
}
