// Stand-in for FirebaseUI's AuthUI (plain stand-in): only sign-out, which signs the FirebaseAuth
// stand-in out in a later main-thread turn and then completes the returned task.
package com.firebase.ui.auth;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.auth.FirebaseAuth;

public final class AuthUI {
    private static final AuthUI INSTANCE = new AuthUI();

    private AuthUI() {}

    public static AuthUI getInstance() {
        return INSTANCE;
    }

    public Task<Void> signOut(Context context) {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            auth.signOut();
            source.setResult(null);
        });
        return source.getTask();
    }
}
