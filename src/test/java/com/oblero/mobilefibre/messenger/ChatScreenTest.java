/*
 * Exercises the chat screen end to end against the in-memory store. Users are signed up, and then
 * either a direct chat is opened through ContactViewHolder.openChat or a group is created through
 * ContactsFragment. MessagesActivity is then built from NotificationMessagingService.getIntent
 * with the chat id. Tests switch the signed-in user with signInAs to see each side of a chat. They
 * read results both from messages(), which fetches the chat's message documents, and from the rows
 * of the message and Recent lists. The static helpers at the end are shared with other tests, and
 * most of them idle the main looper before reading, so posted work and store listeners have run.
 */
package com.oblero.mobilefibre.messenger;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.Task;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.oblero.mobilefibre.messenger.model.Chat;
import com.oblero.mobilefibre.messenger.model.User;
import com.oblero.mobilefibre.messenger.view.ContactViewHolder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;

public class ChatScreenTest extends AppTest {

    @Test
    public void directChatShowsTheOtherMemberOnlineAndBothSidesMessages() throws Exception {
        String bob = signUp("Bob", "bob@x.com", "secret1");
        signUp("Ann", "ann@x.com", "secret1");
        // The second signUp leaves that user signed in, so the chat is opened from their side with
        // the first user.
        String chat = direct(bob);
        send(open(chat), "hi");
        // Switching user and opening the same chat id again gives the other side's view of it.
        signInAs("bob@x.com", "secret1");
        // The home screen is started while the other member is signed in; the chat checked below
        // is expected to show that member as online.
        Robolectric.buildActivity(MainActivity.class).setup();
        send(open(chat), "yo");
        signInAs("ann@x.com", "secret1");
        // The screen is made again, as a rotation does.
        MessagesActivity a = Robolectric.buildActivity(MessagesActivity.class,
                NotificationMessagingService.getIntent(RuntimeEnvironment.getApplication(), chat)).setup().recreate().get();
        idle();
        // A direct chat's title is the other member's name.
        assertEquals("Bob", text(a, R.id.chat_name));
        TextView online = a.findViewById(R.id.tv_online);
        assertEquals(a.getString(R.string.online_caption), online.getText().toString());
        assertEquals(a.getColor(R.color.valid_sign_in), online.getCurrentTextColor());
        RecyclerView list = a.findViewById(R.id.list);
        // The list is laid out in reverse, so position 0 holds the newest message.
        assertTrue(((LinearLayoutManager) list.getLayoutManager()).getReverseLayout());
        View newest = row(list, 0), older = row(list, 1);
        assertEquals("yo", text(newest, R.id.text_message));
        // Only the signed-in user's own messages carry the check icon, so the other member's
        // newest message has none.
        assertNull(newest.findViewById(R.id.icon_message_check));
        assertEquals("hi", text(older, R.id.text_message));
        assertNotNull(older.findViewById(R.id.icon_message_check));
        // A message that arrives while its sender cannot be looked up is still shown.
        FirebaseFirestore.getInstance().disableNetwork();
        send(a, "still here");
        assertEquals("still here", text(row(list, 0), R.id.text_message));
    }

    @Test
    public void otherMemberSeenFiveMinutesAgoIsShownOffline() throws Exception {
        String bob = signUp("Bob", "bob@x.com", "secret1");
        signUp("Ann", "ann@x.com", "secret1");
        String chat = direct(bob);
        // 300,000 ms is five minutes before now. The caption is expected to show that time through
        // Const.hmaFormat, in the text_light colour, instead of the online caption.
        Date seen = new Date(System.currentTimeMillis() - 300_000);
        User.getReference(bob).update("online", new Timestamp(seen));
        TextView online = open(chat).findViewById(R.id.tv_online);
        assertEquals(online.getContext().getString(R.string.offline_caption, Const.hmaFormat.format(seen)), online.getText().toString());
        assertEquals(online.getContext().getColor(R.color.text_light), online.getCurrentTextColor());
    }

    @Test
    public void groupChatShowsItsNameMembersAndOptions() throws Exception {
        String bob = signUp("Bob", "bob@x.com", "secret1");
        String cat = signUp("Cat", "cat@x.com", "secret1");
        signUp("Ann", "ann@x.com", "secret1");
        // The chat has three members, the two listed plus the signed-in creator, which is why the
        // member list counts 3 below.
        String chat = group(bob, cat);
        User.getReference(bob).update("online", new Timestamp(new Date()));
        // Left before the chat loads, then while its members load.
        leave(shown(chat));
        ActivityController<MessagesActivity> left = shown(chat);
        while (text(left.get(), R.id.chat_name).isEmpty()) shadowOf(Looper.getMainLooper()).runOneTask();
        // The second screen is closed once the chat name is set, which is while its members are
        // still loading.
        leave(left);
        MessagesActivity a = open(chat);
        // A group chat shows its stored name, the options button and the member list, and hides
        // the online caption.
        assertEquals("Chat", text(a, R.id.chat_name));
        assertEquals(View.VISIBLE, a.findViewById(R.id.chat_options).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.tv_online).getVisibility());
        RecyclerView members = a.findViewById(R.id.chat_members_list);
        assertEquals(View.VISIBLE, members.getVisibility());
        assertNotNull(members.getLayoutManager());
        assertEquals(3, members.getAdapter().getItemCount());
        // A child count equal to the item count means every member row is laid out, not only
        // counted.
        assertEquals(3, members.getChildCount());
    }

    @Test
    public void sendingTextAddsTheMessageShowsItAndMakesItTheLastInRecent() throws Exception {
        String bob = signUp("Bob", "bob@x.com", "secret1");
        String ann = signUp("Ann", "ann@x.com", "secret1");
        String chat = direct(bob);
        MessagesActivity a = open(chat);
        View send = a.findViewById(R.id.btn_send);
        // The send button stays disabled while the box is empty or holds only spaces.
        assertFalse(send.isEnabled());
        type(a, R.id.et_message_box, "  ");
        assertFalse(send.isEnabled());
        type(a, R.id.et_message_box, "hello");
        assertTrue(send.isEnabled());
        send.performClick();
        idle();
        // The box is cleared after a send.
        assertEquals("", text(a, R.id.et_message_box));
        DocumentSnapshot m = messages(chat).get(0);
        assertEquals("hello", m.getString("message"));
        assertEquals(ann, m.getString("user_id"));
        // The date is stored as a Firestore Timestamp, matching the Timestamp.now() that Message's
        // constructor stamps.
        assertTrue(m.get("date") instanceof Timestamp);
        assertEquals("hello", text(row(a.findViewById(R.id.list), 0), R.id.text_message));
        // A newly built home screen lists the chat in Recent with this message as its last line.
        assertEquals("hello", text(row(recent(1), 0), R.id.text_message));
    }

    @Test
    public void cameraPictureIsUploadedAndShownAsAnImageMessage() throws Exception {
        String bob = signUp("Bob", "bob@x.com", "secret1");
        signUp("Ann", "ann@x.com", "secret1");
        String chat = direct(bob);
        MessagesActivity a = open(chat);
        // Item 0 of the source dialog is the camera. Its capture intent carries an EXTRA_OUTPUT
        // URI where the picture must be written.
        IntentForResult camera = pick(a, 0, MediaStore.ACTION_IMAGE_CAPTURE);
        try (OutputStream out = a.getContentResolver().openOutputStream(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            picture().compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The camera result has no data intent, so the screen has to read the picture from the
        // output URI it handed out.
        shadowOf(a).receiveResult(camera.intent, Activity.RESULT_OK, null);
        String url = imageUrl(chat);
        assertTrue(url.startsWith("file://"));
        assertTrue(new File(Uri.parse(url).getPath()).length() > 0);
        View row = row(a.findViewById(R.id.list), 0);
        // An image message renders tv_message as an ImageView, and the sender's own row shows the
        // check icon.
        assertTrue(row.findViewById(R.id.tv_message) instanceof ImageView);
        assertNotNull(row.findViewById(R.id.icon_message_check));
        // In Recent, an image message appears as a fixed caption rather than its URL.
        assertEquals("image \uD83C\uDFDE", text(row(recent(1), 0), R.id.text_message));
    }

    @Test
    public void libraryPictureIsSentOnlyWithPermissionsAndAnOkResult() throws Exception {
        String bob = signUp("Bob", "bob@x.com", "secret1");
        signUp("Ann", "ann@x.com", "secret1");
        String chat = direct(bob);
        MessagesActivity a = open(chat);
        a.findViewById(R.id.button_attach).performClick();
        idle();
        // Without the permissions, the attach button opens no source dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        IntentForResult library = pick(a, 1, Intent.ACTION_PICK);
        // A cancelled pick sends nothing.
        shadowOf(a).receiveResult(library.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertTrue(messages(chat).isEmpty());
        library = pick(a, 1, Intent.ACTION_PICK);
        File png = new File(a.getCacheDir(), "picked.png");
        try (OutputStream out = new FileOutputStream(png)) {
            picture().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The stored picture is gone before its URL is fetched: nothing is sent.
        shadowOf(a).receiveResult(library.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        // The upload writes its file under the files dir at storage/ plus the uid. Tasks run one
        // at a time until a file appears there (list() is null while the folder is missing), so
        // the file can be deleted before its URL is fetched.
        File stored = new File(a.getFilesDir(), "storage/" + User.currentKey());
        while (stored.list() == null || stored.list().length == 0) shadowOf(Looper.getMainLooper()).runOneTask();
        for (File f : stored.listFiles()) f.delete();
        idle();
        assertTrue(messages(chat).isEmpty());
        // The failed fetch shows a toast beginning with Failed and adds no message.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Failed"));
        library = pick(a, 1, Intent.ACTION_PICK);
        shadowOf(a).receiveResult(library.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        assertTrue(imageUrl(chat).startsWith("file://"));
        signInAs("bob@x.com", "secret1");
        View row = row(open(chat).findViewById(R.id.list), 0);
        assertTrue(row.findViewById(R.id.tv_message) instanceof ImageView);
        // Seen from the other member, the image row has no check icon.
        assertNull(row.findViewById(R.id.icon_message_check));
    }

    /** Grants what the source dialog needs, makes the action resolvable, picks source item. */
    private static IntentForResult pick(MessagesActivity a, int item, String action) {
        // Permissions are granted before every pick, since without them the attach button shows no
        // dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "media.app";
        app.activityInfo.name = "media.app.Main";
        Intent intent = new Intent(action);
        // The library entry resolves only for ACTION_PICK with image data and type, while the
        // camera entry matches on the action alone.
        if (item == 1) intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(intent, app);
        a.findViewById(R.id.button_attach).performClick();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(item);
        idle();
        // Returns the activity the chosen item started for result, or null if none was started.
        return shadowOf(a).getNextStartedActivityForResult();
    }

    /** The chat screen resumed, before anything posted has run. */
    private static ActivityController<MessagesActivity> shown(String chat) {
        // The controller stops at resume without idling, which leaves the chat load and every
        // posted task unrun so tests can step through them.
        return Robolectric.buildActivity(MessagesActivity.class, NotificationMessagingService.getIntent(
                RuntimeEnvironment.getApplication(), chat)).create().start().postCreate(null).resume();
    }

    private static void leave(ActivityController<MessagesActivity> screen) {
        // Idling after destroy lets the callbacks of the abandoned loads run against the destroyed
        // screen.
        screen.pause().stop().destroy();
        idle();
    }

    private static Bitmap picture() {
        Bitmap b = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xFF3366CC);
        return b;
    }

    private static String imageUrl(String chat) throws Exception {
        // Waits until a message exists, because the upload and the URL lookup run off the main
        // thread, then returns the first message's image_url.
        waitFor(() -> !messages(chat).isEmpty());
        return messages(chat).get(0).getString("image_url");
    }

    // ---- shared with the other chat tests ----

    static <T> T get(Task<T> task) {
        // Idling first lets the task complete; getResult throws if the task is still pending or
        // has failed.
        idle();
        return task.getResult();
    }

    static List<DocumentSnapshot> messages(String chat) {
        return get(Chat.getChatMessagesReference(chat).get()).getDocuments();
    }

    /** Taps a registered user in Contacts: opens (or creates) the direct chat; returns its id. */
    static String direct(String them) {
        // A ContactViewHolder built on an inflated item_contact row, with no list around it, is
        // enough to call openChat with the user's snapshot.
        new ContactViewHolder(LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.item_contact, null))
                .openChat(get(User.getReference(them).get()));
        idle();
        // The chat id is read from the extra of the MessagesActivity intent that openChat started.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("messages.chat_key");
    }

    /** Ticks the users in Contacts and presses button_create_chat; returns the new chat's id. */
    static String group(String... them) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ContactsFragment contacts = fragment(main, ContactsFragment.class);
        // Each user is ticked by calling onSelected with the selected flag and their snapshot,
        // always at position 0.
        for (String uid : them) contacts.onSelected(0, true, get(User.getReference(uid).get()));
        // Clearing makes the next started activity the chat opened by the create button.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        contacts.getView().findViewById(R.id.button_create_chat).performClick();
        idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("messages.chat_key");
    }

    static <T extends Fragment> T fragment(MainActivity main, Class<T> type) {
        // Returns the first attached fragment of the given type, or null if home holds none.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return type.cast(f);
        return null;
    }

    static MessagesActivity open(String chat) {
        MessagesActivity a = Robolectric.buildActivity(MessagesActivity.class,
                NotificationMessagingService.getIntent(RuntimeEnvironment.getApplication(), chat)).setup().get();
        idle();
        return a;
    }

    static void send(Activity a, String text) {
        type(a, R.id.et_message_box, text);
        a.findViewById(R.id.btn_send).performClick();
        idle();
    }

    /** The Recent list of a newly started home screen once it holds count rows. */
    static RecyclerView recent(int count) throws Exception {
        RecyclerView list = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.list);
        // Waits because the Recent query completes across background threads; waitFor gives up
        // after 1000 polls of 10 ms, about 10 seconds.
        waitFor(() -> list.getAdapter().getItemCount() == count);
        return list;
    }

    static View row(RecyclerView list, int position) {
        idle();
        // Idles first so pending adapter updates are laid out; a position with no view holder
        // throws a NullPointerException.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(Object in, int id) {
        // Accepts an Activity or any View, so screens and list rows share one lookup.
        View v = in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id);
        return ((TextView) v).getText().toString();
    }
}
