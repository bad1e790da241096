/*
 * Robolectric tests of a group chat's options screen. openGroupOptions builds a group of Bob,
 * Carol and Ann through the Contacts tab, builds MessagesActivity from the intent that creation
 * started, and opens its options, filling the user-id fields and screen. The tests then change the
 * group photo, remove a member, rename, leave and add members, each time checking the stored chat
 * document through chat() and the lists on screen. Every test calls openGroupOptions first, since
 * chat() and the fields depend on screen.
 */
package com.oblero.mobilefibre.messenger;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static com.oblero.mobilefibre.messenger.ContactsTest.home;
import static com.oblero.mobilefibre.messenger.ContactsTest.names;
import static com.oblero.mobilefibre.messenger.ContactsTest.read;
import static com.oblero.mobilefibre.messenger.ContactsTest.started;
import static com.oblero.mobilefibre.messenger.ContactsTest.tap;
import static com.oblero.mobilefibre.messenger.ContactsTest.tick;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.DocumentSnapshot;
import com.oblero.mobilefibre.messenger.model.Chat;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

public class EditChatInfoTest extends AppTest {
    String bob, carol, dan, ann;
    MessagesActivity screen;

    /** Makes a group of Bob, Carol and me (Ann) on the Contacts tab, opens it and its options. */
    void openGroupOptions() throws Exception {
        bob = signUp("Bob", "bob@example.com", "secret1");
        carol = signUp("Carol", "carol@example.com", "secret1");
        dan = signUp("Dan", "dan@example.com", "secret1");
        ann = signUp("Ann", "ann@example.com", "secret1");
        // Dan has an account but is not ticked, so he is the only candidate for adding members;
        // Eve has no account.
        RecyclerView list = home(true, null, "Bob", "bob@example.com", "Carol", "carol@example.com",
                "Dan", "dan@example.com", "Eve", "eve@example.com").findViewById(R.id.contacts_list);
        tick(list, "Bob");
        tick(list, "Carol");
        click(list.getRootView(), R.id.button_create_chat);
        // Robolectric only records started intents, so the intent that creating the group started
        // is built into a real MessagesActivity here.
        screen = Robolectric.buildActivity(MessagesActivity.class, started()).setup().get();
        idle();
        click(screen.getWindow().getDecorView(), R.id.chat_options);
    }

    static void click(View root, int id) {
        root.findViewById(id).performClick();
        idle();
    }

    void confirm() {
        // Accepts the latest dialog's positive button, as removing a member and leaving both ask
        // for confirmation.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    DocumentSnapshot chat() {
        // Reads the chat named by the key in screen's intent, so it reflects writes made from this
        // activity.
        return read(Chat.getReference(screen.getIntent().getStringExtra("messages.chat_key")));
    }

    @Test
    public void groupPhotoMembersNameAndLeavingAreEdited() throws Exception {
        openGroupOptions();
        View root = screen.getWindow().getDecorView();
        RecyclerView members = root.findViewById(R.id.group_members_list);
        // Members are listed in stored order: the ticked users, then the creator.
        assertEquals(Arrays.asList("Bob", "Carol", "Ann"), names(members));
        assertEquals("Chat", ((TextView) screen.findViewById(R.id.group_name_edit_text)).getText().toString());

        // the host's part: the storage permissions granted, a gallery app, and a real picture in it
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        ShadowPackageManager pm = shadowOf(screen.getPackageManager());
        // A gallery activity that answers ACTION_PICK for images lets the photo picker resolve.
        ComponentName gallery = new ComponentName("com.example.gallery", "com.example.gallery.Pick");
        pm.addActivityIfNotPresent(gallery);
        IntentFilter filter = new IntentFilter(Intent.ACTION_PICK);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        pm.addIntentFilterForActivity(gallery, filter);
        File png = new File(screen.getCacheDir(), "pick.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // A real 4x4 PNG on disk, so the picked file can be read and its length compared.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        click(root, R.id.group_photo);
        // Item 1 of the photo dialog is the gallery choice, as the PICK check below confirms.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The pick is wrapped in a chooser, so the PICK intent is the chooser's EXTRA_INTENT.
        assertEquals(Intent.ACTION_PICK, ((Intent) pick.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        idle();
        // The stored profile URI points at a file the same size as the picked PNG.
        assertEquals(png.length(), new File(Uri.parse(chat().getString("profile")).getPath()).length());

        // Tapping a member and confirming removes them from both the document and the list.
        tap(members, "Bob");
        confirm();
        assertEquals(Arrays.asList(carol, ann), chat().get("members"));
        assertEquals(Arrays.asList("Carol", "Ann"), names(members));

        type(screen, R.id.group_name_edit_text, "Team");
        click(root, R.id.save_button);
        assertEquals("Team", chat().getString("name"));
        assertEquals("Team", ((TextView) screen.findViewById(R.id.chat_name)).getText().toString());
        // The chat screen's own member list shows the two members who remain.
        assertEquals(2, ((RecyclerView) screen.findViewById(R.id.chat_members_list)).getAdapter().getItemCount());

        click(root, R.id.chat_options);
        click(root, R.id.leave_chat_button);
        confirm();
        // Leaving removes the signed-in user, Ann, so only Carol is left.
        assertEquals(Arrays.asList(carol), chat().get("members"));
    }

    @Test
    public void addMembersListsOnlyUsersNotYetMembersAndAddsTheTappedOne() throws Exception {
        openGroupOptions();
        View root = screen.getWindow().getDecorView();
        // Back before the chat has loaded, then in again.
        click(root, R.id.back_button);
        root.findViewById(R.id.chat_options).performClick();
        // Only the options' fragment transaction runs here, without idle(), so the back press
        // comes before other queued work completes.
        screen.getSupportFragmentManager().executePendingTransactions();
        click(root, R.id.back_button);
        click(root, R.id.chat_options);
        click(root, R.id.add_members_button);
        RecyclerView users = root.findViewById(R.id.users_list);
        // Only Dan is offered: Bob and Carol are already members, Ann is the current user, and Eve
        // has no account.
        assertEquals(Arrays.asList("Dan"), names(users));
        tap(users, "Dan");
        // The tapped user is appended at the end of members and of the members list.
        assertEquals(Arrays.asList(bob, carol, ann, dan), chat().get("members"));
        assertEquals(Arrays.asList("Bob", "Carol", "Ann", "Dan"), names(root.findViewById(R.id.group_members_list)));
    }
}
