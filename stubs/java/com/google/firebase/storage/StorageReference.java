// Replacement for Firebase Storage's StorageReference (working replacement): a path in the
// file-backed store; uploads write the bytes there and download URLs are file:// URIs of them.
package com.google.firebase.storage;

import android.content.ContentResolver;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class StorageReference {
    private final FirebaseStorage storage;
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    /** The reference at the given relative path; empty segments ("//", leading "/") are dropped. */
    public StorageReference child(String pathString) {
        StringBuilder joined = new StringBuilder();
        for (String segment : (path + "/" + pathString).split("/")) {
            if (!segment.isEmpty()) {
                joined.append(joined.length() == 0 ? "" : "/").append(segment);
            }
        }
        return new StorageReference(storage, joined.toString());
    }

    public UploadTask putBytes(byte[] bytes, StorageMetadata metadata) {
        byte[] copy = bytes.clone();
        return UploadTask.start(this, () -> copy);
    }

    /** Uploads what the app's ContentResolver reads from the URI. */
    public UploadTask putFile(Uri uri) {
        ContentResolver resolver = storage.getContext().getContentResolver();
        return UploadTask.start(this, () -> {
            try (InputStream in = resolver.openInputStream(uri)) {
                if (in == null) {
                    throw new FileNotFoundException("Cannot read " + uri);
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
                return out.toByteArray();
            }
        });
    }

    /** A file:// URI of the stored bytes; fails if nothing was uploaded here. */
    public Task<Uri> getDownloadUrl() {
        TaskCompletionSource<Uri> source = new TaskCompletionSource<>();
        File file = getFile();
        FirebaseStorage.post(() -> {
            if (file.isFile()) {
                source.setResult(Uri.fromFile(file));
            } else {
                source.setException(new FileNotFoundException("No object stored at " + path));
            }
        });
        return source.getTask();
    }

    File getFile() {
        return storage.fileFor(path);
    }
}
