// Replacement for Firebase Storage's StorageMetadata (working replacement): the reference an upload
// was stored at. The file-backed store keeps no content type.
package com.google.firebase.storage;

public class StorageMetadata {
    private final StorageReference reference;

    StorageMetadata(StorageReference reference) {
        this.reference = reference;
    }

    /** The stored object's reference; null for metadata built by the app. */
    public StorageReference getReference() {
        return reference;
    }

    public static class Builder {
        public Builder setContentType(String contentType) {
            return this;
        }

        public StorageMetadata build() {
            return new StorageMetadata(null);
        }
    }
}
