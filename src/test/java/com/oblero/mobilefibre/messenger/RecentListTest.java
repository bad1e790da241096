package com.oblero.mobilefibre.messenger;

import static com.oblero.mobilefibre.messenger.ChatScreenTest.*;
import static com.oblero.mobilefibre.messenger.ContactsTest.remake;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.oblero.mobilefibre.messenger.model.Chat;
import com.oblero.mobilefibre.messenger.model.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

public class RecentListTest extends AppTest {

    @Test
    public void recentListShowsMyChatsNewestFirstAndATapOpensOne() throws Exception {
        String bob = signUp("Bob", "bob@x.com", "secret1");
        String cat = signUp("Cat", "cat@x.com", "secret1");
        // This direct chat is made before Ann signs up, so her list is expected to hold only the
        // two chats made below.
        direct(bob);
        String ann = signUp("Ann", "ann@x.com", "secret1");
        String withBob = direct(bob);
        group(bob, cat);
        send(open(withBob), "hi bob");
        RecyclerView list = recent(2);
        View first = row(list, 0);
        assertEquals("Bob", text(first, R.id.text_contact_name));
        // The direct chat with the latest message comes first, showing Bob's name, the message and
        // today's date in Const.dmFormat.
        assertEquals("hi bob", text(first, R.id.text_message));
        assertEquals(Const.dmFormat.format(new Date()), text(first, R.id.text_time_stamp));
        assertEquals("Chat", text(row(list, 1), R.id.text_contact_name));
        // The group has no messages, so it shows the default name and an empty time.
        assertEquals("", text(row(list, 1), R.id.text_time_stamp));
        // The ad view two levels above the list is hidden.
        assertEquals(View.GONE, ((View) list.getParent().getParent()).findViewById(R.id.adView).getVisibility());
        // Earlier starts are cleared so the next recorded start is the tap's.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        first.performClick();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MessagesActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(withBob, started.getStringExtra("messages.chat_key"));
        // Opening from the list writes a lastseen time for the signed-in user.
        assertNotNull(get(Chat.getReference(withBob).get()).get("lastseen." + ann));
    }

    @Test
    public void pullToRefreshShowsNewChatsAndScrollingLoadsTheNextPage() throws Exception {
        String bob = signUp("Bob", "bob@x.com", "secret1");
        signUp("Ann", "ann@x.com", "secret1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = main.findViewById(R.id.list);
        ContactsFragment contacts = fragment(main, ContactsFragment.class);
        // Bob is selected directly on the Contacts page, so each create press makes one more group
        // chat, 65 in all.
        contacts.onSelected(0, true, get(User.getReference(bob).get()));
        for (int i = 0; i < 65; i++) contacts.getView().findViewById(R.id.button_create_chat).performClick();
        idle();
        // The recent list does not show the new chats until it is refreshed.
        assertEquals(0, list.getAdapter().getItemCount());
        fragment(main, RecentListFragment.class).onRefresh();
        // A refresh loads the first 60; scrolling to the last loaded row then loads the remaining
        // 5.
        waitFor(() -> list.getAdapter().getItemCount() == 60);
        list.scrollToPosition(59);
        waitFor(() -> list.getAdapter().getItemCount() == 65);
        // After the page view is rebuilt, the new list must get an adapter and rows again.
        remake(main, fragment(main, RecentListFragment.class));
        RecyclerView again = main.findViewById(R.id.list);
        waitFor(() -> again.getAdapter() != null && again.getAdapter().getItemCount() > 0);
    }
}
