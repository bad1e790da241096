/*
 * Checks what home does with the result of the login it requests when nobody is signed in.
 * loginRequest pulls that request from the activities home started for result. The tests then
 * create or sign up an account as the sign-in flow would, feed RESULT_CANCELED or RESULT_OK back
 * under the same intent, and read the users document through me(). A cancelled result creates
 * nothing, an OK result creates the missing document, and an existing document keeps its fields.
 */
package com.oblero.mobilefibre.messenger;

import static com.oblero.mobilefibre.messenger.AccountActivityTest.me;
import static com.oblero.mobilefibre.messenger.ChatScreenTest.fragment;
import static com.oblero.mobilefibre.messenger.ContactsTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.oblero.mobilefibre.messenger.model.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

public class CompleteAuthTest extends AppTest {

    /** Home started with nobody signed in; returns the login request it made for result. */
    private static ShadowActivity.IntentForResult loginRequest(MainActivity main) {
        // Requests with no component are skipped, and the loop stops at the first explicit one,
        // which must be LoginActivity.
        ShadowActivity.IntentForResult started;
        do {
            started = shadowOf(main).getNextStartedActivityForResult();
        } while (started.intent.getComponent() == null);
        assertEquals(LoginActivity.class.getName(), started.intent.getComponent().getClassName());
        return started;
    }

    @Test
    public void aLoginResultCreatesTheMissingUserDocumentAndShowsRecentChats() throws Exception {
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = home.get();
        idle();
        ShadowActivity.IntentForResult login = loginRequest(main);
        // The sign-in provider's part: an account that has no users document yet.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("bob@example.com", "secret1");
        idle();
        shadowOf(main).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
        idle();
        // A cancelled result leaves the account without a users document.
        assertFalse(me().exists());
        shadowOf(main).receiveResult(login.intent, Activity.RESULT_OK, null);
        idle();
        main = home.get();
        // An OK result writes the document with userid equal to the current uid.
        assertEquals(User.currentKey(), me().getString("userid"));
        assertTrue(fragment(main, RecentListFragment.class).getView().isShown());
        // The home screen is the signed-in user's: both tabs, and the profile image opens Account.
        main.findViewById(R.id.contacts_tab_button).performClick();
        idle();
        // The contacts tab shows the contacts list on the same home screen.
        assertTrue(main.findViewById(R.id.contacts_list).isShown());
        main.findViewById(R.id.image_profile).performClick();
        assertEquals(AccountActivity.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void anExistingUserDocumentIsNotOverwritten() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        ShadowActivity.IntentForResult login = loginRequest(main);
        signUp("Ann", "ann@example.com", "secret1");
        // The network is off while the OK result is handled and back on before the checks, and the
        // name and email written by sign-up are still there.
        FirebaseFirestore.getInstance().disableNetwork();
        shadowOf(main).receiveResult(login.intent, Activity.RESULT_OK, null);
        idle();
        FirebaseFirestore.getInstance().enableNetwork();
        assertEquals("Ann", me().getString("name"));
        assertEquals("ann@example.com", me().getString("email"));
    }
}
