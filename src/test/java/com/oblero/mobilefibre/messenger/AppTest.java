package com.oblero.mobilefibre.messenger;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;

import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.oblero.mobilefibre.messenger.model.User;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * Base of the app's tests: the platform's part (FirebaseApp set up as FirebaseInitProvider would,
 * a fresh in-memory store per test) and the user's part (typing into the sign-up form).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void startFirebase() throws Exception {
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());
        forgetCurrentUser();
    }

    @After
    public void stopFirebase() throws Exception {
        forgetCurrentUser();
        FirebaseApp.clearInstancesForTest();
    }

    /** User.current() caches the first signed-in uid for the class loader, which Robolectric reuses. */
    static void forgetCurrentUser() throws Exception {
        Field shared = User.class.getDeclaredField("sShared");
        shared.setAccessible(true);
        shared.set(null, null);
    }

    /** Runs what is due on the main thread, including what that posts in turn. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main thread until the condition holds, for work that crosses background threads. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        if (!condition.getAsBoolean()) throw new AssertionError("condition not reached");
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Signs a new user up through the sign-up form and returns their uid; they stay signed in. */
    static String signUp(String name, String email, String password) throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        idle();
        type(login, R.id.username_edit_text, name);
        type(login, R.id.input_email, email);
        type(login, R.id.input_password, password);
        login.findViewById(R.id.sign_up_button).performClick();
        idle();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        forgetCurrentUser();
        return FirebaseAuth.getInstance().getUid();
    }

    /** Signs in as an existing user, as the sign-in form would. */
    static void signInAs(String email, String password) throws Exception {
        FirebaseAuth.getInstance().signOut();
        FirebaseAuth.getInstance().signInWithEmailAndPassword(email, password);
        idle();
        forgetCurrentUser();
    }
}
