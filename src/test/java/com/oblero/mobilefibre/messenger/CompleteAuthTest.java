package com.oblero.mobilefibre.messenger;

import static com.oblero.mobilefibre.messenger.AccountActivityTest.me;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import com.google.firebase.auth.FirebaseAuth;
import com.oblero.mobilefibre.messenger.model.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class CompleteAuthTest extends AppTest {

    /** Home started with nobody signed in; returns the login request it made for result. */
    private static ShadowActivity.IntentForResult loginRequest(MainActivity main) {
        ShadowActivity.IntentForResult started;
        do {
            started = shadowOf(main).getNextStartedActivityForResult();
        } while (started.intent.getComponent() == null);
        assertEquals(LoginActivity.class.getName(), started.intent.getComponent().getClassName());
        return started;
    }

    @Test
    public void aLoginResultCreatesTheMissingUserDocumentAndShowsRecentChats() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        ShadowActivity.IntentForResult login = loginRequest(main);
        // The sign-in provider's part: an account that has no users document yet.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("bob@example.com", "secret1");
        idle();
        shadowOf(main).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertFalse(me().exists());
        shadowOf(main).receiveResult(login.intent, Activity.RESULT_OK, null);
        idle();
        assertEquals(User.currentKey(), me().getString("userid"));
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(shown instanceof RecentListFragment && shown.getView().isShown());
    }

    @Test
    public void anExistingUserDocumentIsNotOverwritten() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        ShadowActivity.IntentForResult login = loginRequest(main);
        signUp("Ann", "ann@example.com", "secret1");
        shadowOf(main).receiveResult(login.intent, Activity.RESULT_OK, null);
        idle();
        assertEquals("Ann", me().getString("name"));
        assertEquals("ann@example.com", me().getString("email"));
    }
}
