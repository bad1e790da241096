package com.oblero.mobilefibre.messenger;

import android.app.Activity;
import android.content.Intent;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.messaging.FirebaseMessaging;
import com.oblero.mobilefibre.messenger.model.User;

/**
 * A single instance, created on the first getInstance call.
 */
public class AuthManager {
    static final int REQUEST_AUTH_CODE = 123;
    private static final String TAG = "AuthManager";
    private static AuthManager sShared;

    public static AuthManager getInstance() {
        if (sShared == null) {
            sShared = new AuthManager();
        }
        return sShared;
    }

    /**
     * Returns true when the login screen was launched; the caller then waits for
     * REQUEST_AUTH_CODE. Returns false when a user is already signed in, after subscribing to that
     * user's "topic" + key messaging topic.
     */
    boolean authorizeIfNeeded(Activity activity) {
        if (FirebaseAuth.getInstance().getCurrentUser() == null) {
            Intent intent = new Intent(activity.getApplicationContext(), LoginActivity.class);
            activity.startActivityForResult(intent, REQUEST_AUTH_CODE);
            return true;
        } else {
            FirebaseMessaging.getInstance().subscribeToTopic("topic" + User.currentKey());
            return false;
        }
    }

    /**
     * Requires a signed-in user. The user document is created only when absent, so an existing
     * name or profile is never overwritten; when the read fails, nothing is written.
     */
    void completeAuth() {
        FirebaseUser fUser = FirebaseAuth.getInstance().getCurrentUser();
        DocumentReference docRef = User.getReference(fUser.getUid());
        docRef.get().addOnCompleteListener(task -> {
            if (task.isSuccessful() && !task.getResult().exists()) {
                User user = new User(task.getResult().getId());
                user.setName(fUser.getDisplayName());
                if (fUser.getPhotoUrl() != null) {
                    // The whole photo URL is stored, as the profile image loaders expect.
                    user.setProfile(fUser.getPhotoUrl().toString());
                }
                docRef.set(user);
            }
        });
    }
}
