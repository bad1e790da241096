/*
 * Robolectric tests of the Contacts tab of MainActivity. Book, a fake contacts provider, serves an
 * address book from the static book array, and home() installs it under the contacts authority and
 * opens the tab. Helpers lay out the RecyclerView to read row names, tap rows and tick their check
 * buttons, and read Firestore documents. Each test signs users up, builds the screen through
 * home(), acts through the helpers, then checks list order, started intents, toasts and the stored
 * chat or user documents. book is shared static state, so home() sets it before anything can query
 * the provider.
 */
package com.oblero.mobilefibre.messenger;

import static android.Manifest.permission.READ_CONTACTS;
import static com.oblero.mobilefibre.messenger.ChatScreenTest.fragment;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.Browser;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.Contacts;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.oblero.mobilefibre.messenger.model.Chat;
import com.oblero.mobilefibre.messenger.model.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class ContactsTest extends AppTest {
    /**
     * Flat name/email pairs read by Book and set by home() before each screen is built; an odd
     * trailing entry is ignored because Book walks only book.length / 2 pairs.
     */
    static String[] book = {};

    /** The device's address book: contact i has name book[2i] and email book[2i+1]. */
    public static class Book extends ContentProvider {
        public boolean onCreate() { return true; }
        /**
         * Answers two kinds of query: the Email URI returns the single email of the contact whose
         * index matches the selection argument, and any other URI lists every contact with its
         * index as _ID. For book {"Dave", e0, "Caro", e1}, a contacts query gives rows (0, Dave)
         * and (1, Caro), and an email query with args {"1"} gives one row holding e1.
         */
        public Cursor query(Uri uri, String[] p, String sel, String[] args, String order) {
            boolean emails = uri.equals(Email.CONTENT_URI);
            MatrixCursor c = new MatrixCursor(emails ? new String[]{Email.DATA} : new String[]{Contacts._ID, Contacts.DISPLAY_NAME});
            for (int i = 0; i < book.length / 2; i++) {
                // Contact ids are the pair index as a string, so the email branch compares args[0]
                // with the same "" + i form; a selection other than CONTACT_ID = ? yields an empty
                // cursor.
                if (!emails) c.addRow(new Object[]{"" + i, book[2 * i]});
                else if (sel.equals(Email.CONTACT_ID + " = ?") && args[0].equals("" + i)) c.addRow(new Object[]{book[2 * i + 1]});
            }
            return c;
        }
        /**
         * Type lookups and writes return null or zero; the book changes only through the static
         * array.
         */
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues v) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Serves the address book, then opens the Contacts tab of home (granted READ_CONTACTS unless not). */
    static MainActivity home(boolean granted, Intent intent, String... contacts) {
        // Set before the provider is registered and the activity is built, so every query from
        // this screen sees these contacts.
        book = contacts;
        // Registers Book under the authority the platform's Contacts and Email URIs use, so the
        // app's contact queries reach it.
        Robolectric.buildContentProvider(Book.class).create("com.android.contacts");
        // When granted is false, READ_CONTACTS stays denied, which the permission tests depend on.
        if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_CONTACTS);
        // intent is null for a plain launch, or a friend link built by link().
        MainActivity a = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        // The tab is opened by clicking its button, the same path a user takes, with idle() run
        // before and after the click.
        a.findViewById(R.id.contacts_tab_button).performClick();
        idle();
        return a;
    }

    /** Makes the page's view again, as the pager does when it detaches and attaches it. */
    static void remake(MainActivity main, Fragment page) {
        // Detaching tears down the fragment's view and attaching builds a new one while the
        // fragment instance lives on; commitNow applies each step at once so the view is really
        // destroyed before it is rebuilt.
        main.getSupportFragmentManager().beginTransaction().detach(page).commitNow();
        main.getSupportFragmentManager().beginTransaction().attach(page).commitNow();
        idle();
    }

    /**
     * Builds the friend link for uid as a VIEW intent on the app's web host, carrying an
     * application-id extra as a browser would attach.
     */
    static Intent link(String uid) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("http://messenger-app.example/" + uid))
                .putExtra(Browser.EXTRA_APPLICATION_ID, "com.android.chrome");
    }

    /** Adds a friend as the friend link does. */
    static void befriend(String uid) {
        // Adds uid to the signed-in user's friends directly, without going through a link intent.
        User.current().addFriend(uid, null);
        idle();
    }

    /** The rows' names as laid out, "--" for the divider. */
    static List<String> names(RecyclerView list) {
        // Measures and lays the list out at a fixed 480x4000 so the RecyclerView binds rows
        // without a real window; the tall height keeps every row of these small lists laid out, so
        // findViewByPosition finds a view for each position.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        List<String> names = new ArrayList<>();
        // A list with no adapter yet gives an empty result instead of failing.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
            // The divider row has no text_contact_name view, and that null lookup is what marks it
            // as "--".
            TextView name = list.getLayoutManager().findViewByPosition(i).findViewById(R.id.text_contact_name);
            names.add(name == null ? "--" : name.getText().toString());
        }
        return names;
    }

    static View row(RecyclerView list, String name) {
        // Lays the list out again through names() and maps the name to its position; a name that
        // is not shown gives position -1.
        return list.getLayoutManager().findViewByPosition(names(list).indexOf(name));
    }

    static void tap(RecyclerView list, String name) {
        // The view is captured before idle() and clicked after it, so the click reaches whatever
        // that view is bound to by then.
        View row = row(list, name);
        idle();
        row.performClick();
        idle();
    }

    static void tick(RecyclerView list, String name) {
        // Clicks the row's check button rather than the row itself, which the tick tests expect to
        // select the user instead of opening a chat.
        row(list, name).findViewById(R.id.contact_check_button).performClick();
        idle();
    }

    /** The next started activity that is not a permission request. */
    static Intent started() {
        Intent i;
        // Drains the application's started-activity queue, skipping permission-request intents, so
        // tests see the intent the app itself started; returns null once the queue is empty.
        do i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (i != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(i.getAction()));
        return i;
    }

    static DocumentSnapshot read(DocumentReference ref) {
        // A one-element array lets the lambda store the snapshot; it stays null if the read has
        // not succeeded by the time idle() returns.
        DocumentSnapshot[] doc = new DocumentSnapshot[1];
        ref.get().addOnSuccessListener(s -> doc[0] = s);
        idle();
        return doc[0];
    }

    static List<DocumentSnapshot> chats() {
        List<DocumentSnapshot> docs = new ArrayList<>();
        // Reads the whole chats collection, so the count checks in the tests cover every chat any
        // user made.
        Chat.getCollectionReference().get().addOnSuccessListener(s -> docs.addAll(s.getDocuments()));
        idle();
        return docs;
    }

    @Test
    public void contactsListFriendsThenMatchedContactsThenDividerThenOthersAndFilters() throws Exception {
        // Bob is a friend who is not in the book, Carol is in the book under the name Caro, and
        // Dave is not a user; the expected order is friend, matched contact, divider, then
        // unmatched contacts.
        String bob = signUp("Bob", "bob@example.com", "secret1");
        signUp("Carol", "carol@example.com", "secret1");
        signUp("Ann", "ann@example.com", "secret1");
        befriend(bob);
        RecyclerView list = home(true, null, "Dave", "dave@example.com", "Caro", "carol@example.com")
                .findViewById(R.id.contacts_list);
        assertEquals(Arrays.asList("Bob", "Caro", "--", "Dave"), names(list));
        // Position 2 is the divider, recognised by its layout id being used as its view type.
        assertEquals(R.layout.layout_contacts_divider, list.getAdapter().getItemViewType(2));
        TextView filter = list.getRootView().findViewById(R.id.filter_edit_text);
        // Filtering matches a case-insensitive substring of the shown name: "CA" keeps only Caro,
        // "av" keeps Dave with the divider still above him, and an empty filter brings back the
        // full list.
        filter.setText("CA");
        assertEquals(Arrays.asList("Caro"), names(list));
        filter.setText("av");
        assertEquals(Arrays.asList("--", "Dave"), names(list));
        filter.setText("");
        assertEquals(Arrays.asList("Bob", "Caro", "--", "Dave"), names(list));
        // Offline, neither my friends nor the matches can be read: the address book still shows.
        FirebaseFirestore.getInstance().disableNetwork();
        list = home(true, null, "Dave", "dave@example.com", "Caro", "carol@example.com").findViewById(R.id.contacts_list);
        // With nothing read from the database, both book entries fall below the divider in book
        // order, Caro included.
        assertEquals(Arrays.asList("--", "Dave", "Caro"), names(list));
    }

    @Test
    public void listFillsOnlyWhenThePermissionAnswerReachesTheFragment() throws Exception {
        signUp("Carol", "carol@example.com", "secret1");
        signUp("Ann", "ann@example.com", "secret1");
        // READ_CONTACTS starts denied, so the tab shows the cancel toast and an empty list until a
        // granted answer arrives.
        MainActivity home = home(false, null, "Caro", "carol@example.com");
        RecyclerView list = home.findViewById(R.id.contacts_list);
        assertEquals(home.getString(R.string.contacts_permission_cancel), ShadowToast.getTextOfLatestToast());
        // The request code is read back so the simulated answer matches the request the app made.
        int code = shadowOf(home).getLastRequestedPermission().requestCode;
        assertEquals(Arrays.asList(), names(list));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_CONTACTS);
        // The answer goes to the activity, not the fragment; the list filling afterwards shows
        // that it is passed on to the fragment.
        home.onRequestPermissionsResult(code, new String[]{READ_CONTACTS}, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        assertEquals(home.getString(R.string.contacts_permission_grant), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Caro"), names(list));
        // Rebuilding the page view keeps the list, so the granted state survives a detach and
        // attach.
        remake(home, fragment(home, ContactsFragment.class));
        assertEquals(Arrays.asList("Caro"), names(home.findViewById(R.id.contacts_list)));
    }

    @Test
    public void tappingAnUnregisteredContactInvitesByEmailOrWarnsWithoutEmailApp() throws Exception {
        String ann = signUp("Ann", "ann@example.com", "secret1");
        // Dave is in the book but has no account, so tapping him invites rather than opens a chat.
        RecyclerView list = home(true, null, "Dave", "dave@example.com").findViewById(R.id.contacts_list);
        tap(list, "Dave");
        // The invite is a chooser wrapping a SEND intent addressed to the contact's email, whose
        // text carries the signed-in user's friend link.
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("dave@example.com", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("http://messenger-app.example/" + ann));
        // From here Robolectric resolves started intents against installed activities; with
        // nothing to handle the chooser the start throws, nothing is recorded, and the app shows
        // the warning toast instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        tap(list, "Dave");
        assertNull(started());
        assertEquals(list.getContext().getString(R.string.no_email_clients_warning), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tappingAUserOpensTheirDirectChatCreatingItOnlyOnce() throws Exception {
        String bob = signUp("Bob", "bob@example.com", "secret1");
        String ann = signUp("Ann", "ann@example.com", "secret1");
        RecyclerView list = home(true, null, "Bobby", "bob@example.com").findViewById(R.id.contacts_list);
        // Both taps must open the id from Chat.getChatId(ann, bob) while leaving a single chat
        // document.
        String id = Chat.getChatId(ann, bob);
        for (int i = 0; i < 2; i++) {
            tap(list, "Bobby");
            Intent open = started();
            assertEquals(MessagesActivity.class.getName(), open.getComponent().getClassName());
            assertEquals(id, open.getStringExtra("messages.chat_key"));
        }
        assertEquals(1, chats().size());
        DocumentSnapshot chat = chats().get(0);
        assertEquals(id, chat.getId());
        assertEquals(true, chat.get("direct"));
        // The direct chat lists the tapping user first, then the contact.
        assertEquals(Arrays.asList(ann, bob), chat.get("members"));
    }

    @Test
    public void aRowReboundToAnotherUserKeepsNeitherTheFormerUsersTickNorTheirDocument() throws Exception {
        String bob = signUp("Bob", "bob@example.com", "secret1");
        String carol = signUp("Carol", "carol@example.com", "secret1");
        String ann = signUp("Ann", "ann@example.com", "secret1");
        RecyclerView list = home(true, null, "Bobby", "bob@example.com", "Caro", "carol@example.com")
                .findViewById(R.id.contacts_list);
        tick(list, "Bobby");
        ((TextView) list.getRootView().findViewById(R.id.filter_edit_text)).setText("Ca");
        assertEquals(Arrays.asList("Caro"), names(list));
        idle();
        // A later change to Bob's document must not reach the row that now shows Carol.
        User.getReference(bob).update("online", new Timestamp(new Date()));
        idle();
        tap(list, "Caro");
        assertEquals(Chat.getChatId(ann, carol), started().getStringExtra("messages.chat_key"));
        tick(list, "Caro");
        // Two entries in the selection strip: Bob from the first tick and Carol, not a second copy
        // of Bob.
        assertEquals(2, ((RecyclerView) list.getRootView().findViewById(R.id.bottom_bar_contacts_list)).getAdapter().getItemCount());
    }

    @Test
    public void eitherMemberOfADirectChatOpensTheSameOne() throws Exception {
        signUp("Bob", "bob@example.com", "secret1");
        signUp("Ann", "ann@example.com", "secret1");
        tap(home(true, null, "Bob", "bob@example.com", "Ann", "ann@example.com").findViewById(R.id.contacts_list), "Bob");
        String id = started().getStringExtra("messages.chat_key");
        // Ann has opened a chat with Bob; now Bob, signed in, opens one with Ann, and both must
        // reach the same id and a single document.
        signInAs("bob@example.com", "secret1");
        tap(home(true, null, "Bob", "bob@example.com", "Ann", "ann@example.com").findViewById(R.id.contacts_list), "Ann");
        assertEquals(id, started().getStringExtra("messages.chat_key"));
        assertEquals(1, chats().size());
    }

    @Test
    public void tickingUsersAndCreateMakesAGroupChatWithMeAndOpensIt() throws Exception {
        String bob = signUp("Bob", "bob@example.com", "secret1");
        String carol = signUp("Carol", "carol@example.com", "secret1");
        String ann = signUp("Ann", "ann@example.com", "secret1");
        RecyclerView list = home(true, null, "Bobby", "bob@example.com", "Caro", "carol@example.com")
                .findViewById(R.id.contacts_list);
        View create = list.getRootView().findViewById(R.id.button_create_chat);
        View strip = list.getRootView().findViewById(R.id.bottom_bar_contacts_list);
        // The create button stays hidden until a user is ticked.
        assertEquals(View.GONE, create.getVisibility());
        tick(list, "Caro");
        tick(list, "Bobby");
        assertEquals(View.VISIBLE, create.getVisibility());
        assertEquals(View.VISIBLE, strip.getVisibility());
        assertEquals(2, ((RecyclerView) strip).getAdapter().getItemCount());
        create.performClick();
        idle();
        DocumentSnapshot chat = chats().get(0);
        // Members are the ticked users in tick order followed by the creator; the group gets the
        // default name "Chat", direct set to false, its own id as a field, a creation date and a
        // lastseen time for the creator.
        assertEquals(Arrays.asList(carol, bob, ann), chat.get("members"));
        assertEquals("Chat", chat.getString("name"));
        assertEquals(false, chat.get("direct"));
        assertEquals(chat.getId(), chat.getString("id"));
        assertTrue(chat.get("date") instanceof Timestamp && chat.get("lastseen." + ann) instanceof Timestamp);
        assertEquals(chat.getId(), started().getStringExtra("messages.chat_key"));
        // Touches blocked while the chat was made are restored for when the user comes back.
        assertEquals(0, ((Activity) list.getContext()).getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    @Test
    public void pickingMyselfOrTheSameUserTwiceCreatesNothing() throws Exception {
        String bob = signUp("Bob", "bob@example.com", "secret1");
        signUp("Ann", "ann@example.com", "secret1");
        RecyclerView list = home(true, null, "Me", "ann@example.com", "Bobby", "bob@example.com")
                .findViewById(R.id.contacts_list);
        View create = list.getRootView().findViewById(R.id.button_create_chat);
        // "Me" carries the signed-in user's own email, so ticking it alone and pressing create
        // gives the self-chat error.
        tick(list, "Me");
        create.performClick();
        idle();
        assertEquals(list.getContext().getString(R.string.create_chat_withmyself_error), ShadowToast.getTextOfLatestToast());
        tick(list, "Me");
        // Unticking the only selection hides create again.
        assertEquals(View.GONE, create.getVisibility());
        // Bob's document changes while he is ticked, so unticking misses the snapshot that was
        // selected and ticking him again selects him twice.
        tick(list, "Bobby");
        User.getReference(bob).update("online", new Timestamp(new Date()));
        idle();
        tick(list, "Bobby");
        tick(list, "Bobby");
        create.performClick();
        idle();
        // The duplicate selection is rejected with the collision error, and no chat is stored or
        // opened.
        assertEquals(list.getContext().getString(R.string.users_collision_error), ShadowToast.getTextOfLatestToast());
        assertEquals(0, chats().size());
        assertNull(started());
    }

    @Test
    public void friendLinkAddsThatUserToMyFriendsAndContactsListingEachUserOnce() throws Exception {
        String bob = signUp("Bob", "bob@example.com", "secret1");
        String carol = signUp("Carol", "carol@example.com", "secret1");
        String ann = signUp("Ann", "ann@example.com", "secret1");
        befriend(carol);
        // Home opens through Bob's friend link while Carol is already a friend.
        RecyclerView list = home(true, link(bob), "Caro", "carol@example.com", "Dave", "dave@example.com")
                .findViewById(R.id.contacts_list);
        // The link appends Bob after the existing friend, and friends are stored as document
        // references.
        assertEquals(Arrays.asList(User.getReference(carol), User.getReference(bob)), read(User.getReference(ann)).get("friends"));
        // Carol shows under her user name rather than the book name Caro, and Bob is listed once
        // even though he came through the link.
        assertEquals(Arrays.asList("Carol", "Bob", "--", "Dave"), names(list));
    }

    @Test
    public void friendLinkWithoutTheContactsPermissionKeepsHomeUpAndListsTheFriendOnceGranted() throws Exception {
        String bob = signUp("Bob", "bob@example.com", "secret1");
        String ann = signUp("Ann", "ann@example.com", "secret1");
        // With the network off, a friend link opened without the contacts permission must leave
        // home running, and the friend write does not land.
        FirebaseFirestore.getInstance().disableNetwork();
        assertFalse(home(false, link(bob)).isFinishing());
        FirebaseFirestore.getInstance().enableNetwork();
        assertNull(read(User.getReference(ann)).get("friends"));
        // Back online, the same link adds Bob and home stays up.
        MainActivity home = home(false, link(bob));
        assertFalse(home.isFinishing());
        assertEquals(Arrays.asList(User.getReference(bob)), read(User.getReference(ann)).get("friends"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_CONTACTS);
        // Once the permission is granted, the friend appears even though the address book is
        // empty.
        home.onRequestPermissionsResult(shadowOf(home).getLastRequestedPermission().requestCode,
                new String[]{READ_CONTACTS}, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        assertEquals(Arrays.asList("Bob"), names(home.findViewById(R.id.contacts_list)));
    }
}
