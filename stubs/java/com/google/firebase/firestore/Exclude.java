// Stand-in for Cloud Firestore's client annotation Exclude, part of the in-memory replacement of
// Firestore (see FirebaseFirestore).
package com.google.firebase.firestore;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a bean getter/setter (or the field of that property) that is neither written nor read. */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.FIELD})
public @interface Exclude {
}
