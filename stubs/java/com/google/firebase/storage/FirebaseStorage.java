// Replacement for Firebase Storage's FirebaseStorage (working replacement): objects are kept as
// files under the app's own files directory (getFilesDir()/storage/<path>), one store per
// FirebaseApp object.
package com.google.firebase.storage;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.FirebaseApp;

import java.io.File;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

public class FirebaseStorage {
    private static final Map<FirebaseApp, FirebaseStorage> INSTANCES =
            Collections.synchronizedMap(new IdentityHashMap<>());

    private final Context context;
    private final File root;

    private FirebaseStorage(FirebaseApp app) {
        context = app.getApplicationContext();
        root = new File(context.getFilesDir(), "storage");
    }

    public static FirebaseStorage getInstance() {
        return INSTANCES.computeIfAbsent(FirebaseApp.getInstance(), FirebaseStorage::new);
    }

    public StorageReference getReference() {
        return new StorageReference(this, "");
    }

    Context getContext() {
        return context;
    }

    File fileFor(String path) {
        return new File(root, path);
    }

    /** Runs the work in a later main-thread turn. */
    static void post(Runnable work) {
        new Handler(Looper.getMainLooper()).post(work);
    }
}
