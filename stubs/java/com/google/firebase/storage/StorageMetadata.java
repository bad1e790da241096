// Replacement for Firebase Storage's StorageMetadata (working replacement): the content type given
// for an upload, and the reference an upload was stored at.
package com.google.firebase.storage;

public class StorageMetadata {
    private final String contentType;
    private final StorageReference reference;

    StorageMetadata(String contentType, StorageReference reference) {
        this.contentType = contentType;
        this.reference = reference;
    }

    public String getContentType() {
        return contentType;
    }

    /** The stored object's reference; null for metadata built by the app. */
    public StorageReference getReference() {
        return reference;
    }

    public static class Builder {
        private String contentType;

        public Builder setContentType(String contentType) {
            this.contentType = contentType;
            return this;
        }

        public StorageMetadata build() {
            return new StorageMetadata(contentType, null);
        }
    }
}
