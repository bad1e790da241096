package com.oblero.mobilefibre.messenger;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;

import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/**
 * Base of the app's tests: the platform's part (FirebaseApp set up as FirebaseInitProvider would,
 * a fresh in-memory store per test) and the user's part (typing into the sign-up form).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void startFirebase() {
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopFirebase() {
        FirebaseApp.clearInstancesForTest();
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
    static String signUp(String name, String email, String password) {
        submitSignUp(name, email, password);
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        return FirebaseAuth.getInstance().getUid();
    }

    /** Fills in and sends the sign-up form; returns its screen. */
    static LoginActivity submitSignUp(String name, String email, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        idle();
        type(login, R.id.username_edit_text, name);
        type(login, R.id.input_email, email);
        type(login, R.id.input_password, password);
        login.findViewById(R.id.sign_up_button).performClick();
        idle();
        return login;
    }

    /** Signs in as an existing user, as the sign-in form would. */
    static void signInAs(String email, String password) {
        FirebaseAuth.getInstance().signOut();
        FirebaseAuth.getInstance().signInWithEmailAndPassword(email, password);
        idle();
    }
}
