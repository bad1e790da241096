/*
 * Robolectric tests of the sign-in form in LoginActivity, which is reached from the sign-up form
 * through its link. Each test starts from an existing account for Ann with nobody signed in. The
 * tests then drive the form by typing and clicking, and check field errors, toasts, the next
 * started activity and the FirebaseAuth current user. The auth stub settles each outcome in a
 * later main-thread message, so each click is followed by idle() before results are read.
 */
package com.oblero.mobilefibre.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class SignInTest extends AppTest {

    /** The sign-up form with Ann's account made and nobody signed in, switched to sign-in. */
    private static LoginActivity openSignIn() throws Exception {
        signUp("Ann", "ann@example.com", "secret1");
        // Clears the current user, so the null check in the failure test reflects only the failed
        // sign-ins.
        FirebaseAuth.getInstance().signOut();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        idle();
        login.findViewById(R.id.sign_in_link).performClick();
        idle();
        return login;
    }

    /**
     * Types both fields and presses sign-in. Returns the error now set on errorField, or null when
     * that field carries none.
     */
    static CharSequence signIn(LoginActivity login, String email, String password, int errorField) {
        type(login, R.id.input_email, email);
        type(login, R.id.input_password, password);
        login.findViewById(R.id.button_sign_in).performClick();
        idle();
        return ((EditText) login.findViewById(errorField)).getError();
    }

    @Test
    public void signInWithEmailAndPasswordOpensHome() throws Exception {
        LoginActivity login = openSignIn();
        signIn(login, "ann@example.com", "secret1", R.id.input_email);
        // A successful sign-in starts MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals("ann@example.com", FirebaseAuth.getInstance().getCurrentUser().getEmail());
    }

    @Test
    public void emptyFieldsAndWrongCredentialsAreFlaggedOnTheRightField() throws Exception {
        LoginActivity login = openSignIn();
        // With both fields empty, only the email field is flagged; the password field stays clear.
        assertEquals(login.getText(R.string.empty_email), signIn(login, "", "", R.id.input_email));
        assertNull(((EditText) login.findViewById(R.id.input_password)).getError());
        assertEquals(login.getText(R.string.empty_password), signIn(login, "ann@example.com", "", R.id.input_password));
        // A wrong password makes the stub fail with its invalid-credentials exception, which is
        // shown on the password field.
        assertEquals(login.getText(R.string.error_invalid_password), signIn(login, "ann@example.com", "wrong", R.id.input_password));
        // An email with no account makes the stub's lookup fail, and that error lands on the email
        // field.
        assertEquals(login.getText(R.string.error_invalid_email), signIn(login, "bob@example.com", "secret1", R.id.input_email));
        // None of the four attempts opened another screen or left anyone signed in.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void backButtonAndSignUpLinkReturnToSignUp() throws Exception {
        LoginActivity login = openSignIn();
        login.findViewById(R.id.back_button).performClick();
        idle();
        // The sign-up form is recognised by its button being present and the sign-in button being
        // absent.
        assertNotNull(login.findViewById(R.id.sign_up_button));
        assertNull(login.findViewById(R.id.button_sign_in));
        login.findViewById(R.id.sign_in_link).performClick();
        idle();
        login.findViewById(R.id.sign_up_link).performClick();
        idle();
        assertNotNull(login.findViewById(R.id.sign_up_button));
        assertNull(login.findViewById(R.id.button_sign_in));
    }

    @Test
    public void forgotPasswordToastsThatTheResetEmailWasSent() throws Exception {
        LoginActivity login = openSignIn();
        type(login, R.id.input_email, "ann@example.com");
        // The stub's reset succeeds for an email that has an account, and it sends no mail.
        login.findViewById(R.id.text_password_link).performClick();
        idle();
        assertEquals(login.getString(R.string.recovery_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void resetIsRequestedOnlyWithAnAtAndFailsForAnUnknownEmail() throws Exception {
        LoginActivity login = openSignIn();
        type(login, R.id.input_email, "bob@example.com");
        login.findViewById(R.id.text_password_link).performClick();
        idle();
        // Bob has no account, so the reset fails and an error toast is shown.
        assertEquals(login.getString(R.string.email_error), ShadowToast.getTextOfLatestToast());
        // Clears the toast record so the count below covers only the next attempt.
        ShadowToast.reset();
        type(login, R.id.input_email, "ann.example.com");
        login.findViewById(R.id.text_password_link).performClick();
        idle();
        // An email without an "@" produces no toast at all.
        assertEquals(0, ShadowToast.shownToastCount());
    }
}
