/*
 * Tests of push handling. NotificationMessagingService posts a notification for a push that
 * carries notification fields, and its tap intent opens MessagesActivity on the pushed chat id.
 * MainActivity started with that id opens the chat only while a user is signed in. The chat whose
 * id is pushed is made with direct() from the chat screen tests.
 */
package com.oblero.mobilefibre.messenger;

import static com.oblero.mobilefibre.messenger.ChatScreenTest.direct;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class PushTest extends AppTest {

    @Test
    public void pushPostsANotificationWhoseTapOpensTheChat() throws Exception {
        String bob = signUp("Bob", "bob@x.com", "secret1");
        signUp("Ann", "ann@x.com", "secret1");
        String chat = direct(bob);
        Bundle push = new Bundle();
        push.putString("id", chat);
        // A data-only push has nothing to show.
        Robolectric.buildService(NotificationMessagingService.class).create().get().onMessageReceived(new RemoteMessage(push));
        // RemoteMessage reads the gcm.n.* keys as a notification payload: gcm.n.e marks the bundle
        // as one, and title and body become the notification's title and text.
        push.putString("gcm.n.e", "1");
        push.putString("gcm.n.title", "Bob");
        push.putString("gcm.n.body", "hi Ann");
        Robolectric.buildService(NotificationMessagingService.class).create().get().onMessageReceived(new RemoteMessage(push));
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Index 0 must be the notification built from the titled push, since the data-only push is
        // expected to post nothing.
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Bob", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("hi Ann", shown.extras.getString(Notification.EXTRA_TEXT));
        // The PendingIntent's saved intent is what a tap on the notification would start.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MessagesActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(chat, tap.getStringExtra("messages.chat_key"));
    }

    @Test
    public void homeStartedWithAChatIdOpensThatChatOnlyForASignedInUser() throws Exception {
        String bob = signUp("Bob", "bob@x.com", "secret1");
        signUp("Ann", "ann@x.com", "secret1");
        String chat = direct(bob);
        // The chat id travels in the id extra, the same key the push bundle uses.
        Intent fromPush = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("id", chat);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, fromPush).setup().get();
        assertEquals(chat, opened(main));
        // After sign-out the same intent must not open the chat.
        FirebaseAuth.getInstance().signOut();
        main = Robolectric.buildActivity(MainActivity.class, fromPush).setup().get();
        assertNull(opened(main));
    }

    private static String opened(MainActivity main) {
        // Walks the recorded starts, skipping any that are not MessagesActivity, and returns the
        // chat key of the first match, or null when there is none.
        for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(MessagesActivity.class.getName())) {
                return i.getStringExtra("messages.chat_key");
            }
        }
        return null;
    }
}
