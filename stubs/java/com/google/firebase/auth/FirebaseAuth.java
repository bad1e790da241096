// Stand-in for Firebase Auth's FirebaseAuth (plain stand-in, working for the app's flows): email
// and password accounts kept in memory, one set per FirebaseApp object, so a fresh FirebaseApp
// starts with no accounts. Each call's outcome is decided and delivered later, on the main thread.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;

import java.security.SecureRandom;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

public class FirebaseAuth {
    private static final Map<FirebaseApp, FirebaseAuth> INSTANCES =
            Collections.synchronizedMap(new IdentityHashMap<>());
    private static final String UID_CHARS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    private record Account(FirebaseUser user, String password) {}

    /** Accounts by lower-cased email. */
    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private volatile FirebaseUser currentUser;

    private FirebaseAuth() {}

    public static FirebaseAuth getInstance() {
        return INSTANCES.computeIfAbsent(FirebaseApp.getInstance(), app -> new FirebaseAuth());
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public String getUid() {
        FirebaseUser user = currentUser;
        return user == null ? null : user.getUid();
    }

    /** Creates the account and signs it in; fails if the email already has an account. */
    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        requireText(email, "email");
        requireText(password, "password");
        return later(() -> {
            if (accounts.containsKey(key(email))) {
                throw new FirebaseAuthUserCollisionException(
                        "This email address already belongs to another account.");
            }
            FirebaseUser user = new FirebaseUser(newUid(), email);
            accounts.put(key(email), new Account(user, password));
            currentUser = user;
            return new AuthResult(user);
        });
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        requireText(email, "email");
        requireText(password, "password");
        return later(() -> {
            Account account = find(email);
            if (!account.password().equals(password)) {
                throw new FirebaseAuthInvalidCredentialsException(
                        "The password does not match this account.");
            }
            currentUser = account.user();
            return new AuthResult(account.user());
        });
    }

    /** Succeeds for an email that has an account; no mail is sent. */
    public Task<Void> sendPasswordResetEmail(String email) {
        requireText(email, "email");
        return later(() -> {
            find(email);
            return null;
        });
    }

    public void signOut() {
        currentUser = null;
    }

    private Account find(String email) throws FirebaseAuthInvalidUserException {
        Account account = accounts.get(key(email));
        if (account == null) {
            throw new FirebaseAuthInvalidUserException(
                    "No account exists for this email address.");
        }
        return account;
    }

    private static String key(String email) {
        return email.toLowerCase(Locale.ROOT);
    }

    private static String newUid() {
        StringBuilder uid = new StringBuilder(28);
        for (int i = 0; i < 28; i++) {
            uid.append(UID_CHARS.charAt(RANDOM.nextInt(UID_CHARS.length())));
        }
        return uid.toString();
    }

    private static void requireText(String value, String name) {
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException("The " + name + " must not be null or empty.");
        }
    }

    /** Runs the work in a later main-thread turn; the returned task completes with its outcome. */
    private static <T> Task<T> later(Callable<T> work) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            T result;
            try {
                result = work.call();
            } catch (Exception e) {
                source.setException(e);
                return;
            }
            source.setResult(result);
        });
        return source.getTask();
    }
}
