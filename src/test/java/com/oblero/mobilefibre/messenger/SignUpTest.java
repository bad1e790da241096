/*
 * Robolectric tests of the sign-up form in LoginActivity. A successful sign-up opens MainActivity
 * and writes a user document holding the uid, name and email. Empty fields are flagged and nobody
 * gets signed in. An email that already has an account is rejected on the email field.
 */
package com.oblero.mobilefibre.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.google.firebase.firestore.DocumentSnapshot;
import com.oblero.mobilefibre.messenger.model.User;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SignUpTest extends AppTest {

    @Test
    public void signUpCreatesAccountAndUserDocumentThenOpensHome() throws Exception {
        LoginActivity login = submitSignUp("Ann", "ann@example.com", "secret1");

        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        String uid = User.currentKey();
        assertNotNull(uid);
        // A one-element array lets the lambda store the snapshot, because captured locals must be
        // effectively final.
        DocumentSnapshot[] doc = new DocumentSnapshot[1];
        User.getReference(uid).get().addOnSuccessListener(s -> doc[0] = s);
        // The Firestore stub completes get() in a posted message, so doc[0] is filled only after
        // this.
        idle();
        assertEquals(uid, doc[0].getString("userid"));
        assertEquals("Ann", doc[0].getString("name"));
        assertEquals("ann@example.com", doc[0].getString("email"));
    }

    @Test
    public void everyEmptyFieldIsFlaggedAndNothingIsSent() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        idle();
        // Submits with every field empty.
        login.findViewById(R.id.sign_up_button).performClick();
        idle();
        assertEquals(login.getText(R.string.empty_nickname), ((EditText) login.findViewById(R.id.username_edit_text)).getError());
        assertEquals(login.getText(R.string.empty_email), ((EditText) login.findViewById(R.id.input_email)).getError());
        assertEquals(login.getText(R.string.empty_password), ((EditText) login.findViewById(R.id.input_password)).getError());
        assertNull(User.currentKey());
    }

    @Test
    public void anEmailAlreadyUsedIsFlagged() throws Exception {
        signUp("Ann", "ann@example.com", "secret1");
        // Signs Ann out so the second sign-up starts with nobody signed in.
        com.google.firebase.auth.FirebaseAuth.getInstance().signOut();
        LoginActivity login = submitSignUp("Other", "ann@example.com", "secret2");
        // The stub keys accounts by lower-cased email, so the repeated address fails with its
        // collision exception.
        assertEquals(login.getText(R.string.error_email_collision), ((EditText) login.findViewById(R.id.input_email)).getError());
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
