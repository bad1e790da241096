/*
 * Drives the account screen the way a user would. Each test signs a user up through AppTest, opens
 * home, taps the profile picture and builds AccountActivity from the intent that tap started.
 * Assertions read both the text on screen and the users document fetched by me(), so they check
 * that edits made on the screen reach the store and that edits made in the store reach the screen.
 * The dialog helpers press the positive button of the latest AlertDialog and then idle, so store
 * writes and their listeners run before the next assertion.
 */
package com.oblero.mobilefibre.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.oblero.mobilefibre.messenger.model.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

public class AccountActivityTest extends AppTest {

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Ann signs up, opens home and taps her profile picture. */
    private static AccountActivity openAccount() throws Exception {
        signUp("Ann", "ann@example.com", "secret1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // Clearing first makes the next started activity the one the profile tap launches, not one
        // left over from setting up home.
        shadowOf(app()).clearNextStartedActivities();
        main.findViewById(R.id.image_profile).performClick();
        Intent started = shadowOf(app()).getNextStartedActivity();
        assertEquals(AccountActivity.class.getName(), started.getComponent().getClassName());
        // The screen is built from the very intent home started, so any extras home put on it
        // reach AccountActivity.
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class, started).setup().get();
        idle();
        return account;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** My users document as the store now holds it. */
    static DocumentSnapshot me() {
        // A one-slot array lets the success listener, a lambda, hand the snapshot out. idle runs
        // that listener; if it never fires, the result stays null.
        DocumentSnapshot[] doc = new DocumentSnapshot[1];
        User.getReference(User.currentKey()).get().addOnSuccessListener(s -> doc[0] = s);
        idle();
        return doc[0];
    }

    private static void changeName(AccountActivity account, String name) {
        account.findViewById(R.id.button_change_profile).performClick();
        // The name dialog's view is used directly as the EditText. Pressing the positive button
        // saves the name, and idle lets the write and the screen's update run.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void confirm(AccountActivity account, int row) {
        account.findViewById(row).performClick();
        // Each of these rows opens a confirmation dialog, and the action happens only once its
        // positive button is pressed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void accountShowsMyNameAndEmailAndChangesTheName() throws Exception {
        AccountActivity account = openAccount();
        assertEquals("Ann", text(account, R.id.text_username));
        assertEquals("ann@example.com", text(account, R.id.text_email));
        changeName(account, "Annie");
        assertEquals("Annie", me().getString("name"));
        assertEquals("Annie", text(account, R.id.text_username));
        // A name made only of spaces is not saved, so the stored name stays the earlier one.
        changeName(account, "  ");
        assertEquals("Annie", me().getString("name"));
        // The email is changed directly in the store, not through the screen, to show that the
        // screen follows the document as it changes.
        User.getReference(User.currentKey()).update("email", "annie@example.com");
        idle();
        assertEquals("annie@example.com", text(account, R.id.text_email));
    }

    @Test
    public void rowsOpenSettingsPagesResetPasswordAndLogOut() throws Exception {
        AccountActivity account = openAccount();
        ShadowActivity shadow = shadowOf(account);
        // The notifications row opens this app's system details page, addressed by a package URI
        // built from the app's package name.
        account.findViewById(R.id.layout_notifications).performClick();
        Intent settings = shadow.getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.fromParts("package", account.getPackageName(), null), settings.getData());
        // The help and legal rows each start an ACTION_VIEW intent for a fixed web page, read in
        // the order the rows were tapped.
        account.findViewById(R.id.layout_help).performClick();
        Intent help = shadow.getNextStartedActivity();
        account.findViewById(R.id.layout_legal_info).performClick();
        Intent legal = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals("https://www.messenger-app.example/contact-us", help.getDataString());
        assertEquals(Intent.ACTION_VIEW, legal.getAction());
        assertEquals("https://www.messenger-app.example/site-pages/eula", legal.getDataString());

        // Confirming a password change shows the recovery toast.
        confirm(account, R.id.layout_change_password);
        assertEquals(account.getString(R.string.recovery_message), ShadowToast.getTextOfLatestToast());

        // Confirming logout clears the auth user, finishes the screen and starts LoginActivity.
        confirm(account, R.id.layout_logout);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertTrue(account.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void afterLogoutTheNextUserSignedInSeesTheirOwnChats() throws Exception {
        // Two users each get a direct chat with the same third user. The second user signed up is
        // signed in when the first direct() runs, and the user openAccount signs up is signed in
        // for the second call.
        String cat = signUp("Cat", "cat@example.com", "secret1");
        signUp("Bob", "bob@example.com", "secret1");
        String bobsChat = ChatScreenTest.direct(cat);
        AccountActivity account = openAccount();
        ChatScreenTest.direct(cat);
        confirm(account, R.id.layout_logout);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(account).getNextStartedActivity()).setup().get();
        idle();
        login.findViewById(R.id.sign_in_link).performClick();
        idle();
        SignInTest.signIn(login, "bob@example.com", "secret1", R.id.input_email);
        RecyclerView list = Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup().get().findViewById(R.id.list);
        // Exactly one row means the list holds only the signed-in user's chat, not the one made by
        // the user who just logged out. waitFor is needed because the query result arrives through
        // background threads.
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        ChatScreenTest.row(list, 0).performClick();
        assertEquals(bobsChat, shadowOf(app()).getNextStartedActivity().getStringExtra("messages.chat_key"));
    }

    @Test
    public void aPickedPictureIsUploadedAndBecomesTheProfile() throws Exception {
        AccountActivity account = openAccount();
        // Without camera and storage permissions, tapping the picture opens no source dialog.
        account.findViewById(R.id.image_profile).performClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "com.example.gallery";
        gallery.activityInfo.name = "Gallery";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_PICK)
                .setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*"), gallery);

        account.findViewById(R.id.image_profile).performClick();
        // Item 1 of the source dialog is the photo library.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();
        ShadowActivity.IntentForResult pick = shadowOf(account).getNextStartedActivityForResult();
        assertEquals(MediaUtils.REQUEST_IMAGE_PICK, pick.requestCode);
        // The activity started for result wraps the actual picker intent under EXTRA_INTENT.
        Intent picker = pick.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_PICK, picker.getAction());

        File image = new File(app().getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // A 4x4 PNG in the cache dir is the file the picker returns.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The result is fed back under the same intent that was started, so it arrives with
        // request code REQUEST_IMAGE_PICK.
        shadowOf(account).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        idle();
        String profile = me().getString("profile");
        assertTrue(profile, profile.startsWith("file://"));
        // The stored copy has the same byte length as the picked file.
        assertEquals(image.length(), new File(Uri.parse(profile).getPath()).length());
    }
}
