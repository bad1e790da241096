// Replacement for Firebase Storage's UploadTask (working replacement, not a Task subclass): the
// bytes are read and written in a later main-thread turn; then progress listeners get one
// callback with all bytes transferred, and success or failure listeners run in later turns.
package com.google.firebase.storage;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Unlike the real UploadTask, which sends the data to Firebase Storage, this stub writes the
 * reader's bytes to the local file given by the reference. A reader or write error, including a
 * parent folder that cannot be made, fails the task with that exception, and no progress callback
 * runs.
 */
public class UploadTask {
    private final TaskCompletionSource<TaskSnapshot> source = new TaskCompletionSource<>();
    private final List<OnProgressListener<? super TaskSnapshot>> progressListeners =
            new ArrayList<>();
    /** Set once the bytes are stored. */
    private TaskSnapshot stored;

    private UploadTask() {}

    static UploadTask start(StorageReference reference, Callable<byte[]> reader) {
        UploadTask task = new UploadTask();
        FirebaseStorage.post(() -> task.run(reference, reader));
        return task;
    }

    private void run(StorageReference reference, Callable<byte[]> reader) {
        TaskSnapshot snapshot;
        try {
            byte[] bytes = reader.call();
            File file = reference.getFile();
            File dir = file.getParentFile();
            if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Cannot create " + dir);
            }
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(bytes);
            }
            snapshot = new TaskSnapshot(bytes.length, new StorageMetadata(reference));
        } catch (Exception e) {
            source.setException(e);
            return;
        }
        List<OnProgressListener<? super TaskSnapshot>> listeners;
        synchronized (this) {
            stored = snapshot;
            listeners = new ArrayList<>(progressListeners);
            progressListeners.clear();
        }
        for (OnProgressListener<? super TaskSnapshot> listener : listeners) {
            listener.onProgress(snapshot);
        }
        source.setResult(snapshot);
    }

    public UploadTask addOnSuccessListener(OnSuccessListener<? super TaskSnapshot> listener) {
        source.getTask().addOnSuccessListener(listener);
        return this;
    }

    public UploadTask addOnFailureListener(OnFailureListener listener) {
        source.getTask().addOnFailureListener(listener);
        return this;
    }

    /** A listener added after the bytes were stored still gets one (posted) callback. */
    public UploadTask addOnProgressListener(OnProgressListener<? super TaskSnapshot> listener) {
        TaskSnapshot done;
        synchronized (this) {
            done = stored;
            if (done == null) {
                progressListeners.add(listener);
            }
        }
        if (done != null) {
            FirebaseStorage.post(() -> listener.onProgress(done));
        }
        return this;
    }

    public static class TaskSnapshot {
        private final long byteCount;
        private final StorageMetadata metadata;

        TaskSnapshot(long byteCount, StorageMetadata metadata) {
            this.byteCount = byteCount;
            this.metadata = metadata;
        }

        public long getBytesTransferred() {
            return byteCount;
        }

        public long getTotalByteCount() {
            return byteCount;
        }

        public StorageMetadata getMetadata() {
            return metadata;
        }
    }
}
