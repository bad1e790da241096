/*
 * Shows the signed-in user's account screen and lets them edit it. In onCreate a Firestore
 * snapshot listener is attached to the current user's document; each snapshot is mapped to a User,
 * kept in mUser and written into the name, email and profile image views, and onDestroy removes
 * the listener. One onClick switch handles every tap. A name edit writes straight to the document
 * and reaches the screen again through the listener. A profile image change launches a camera or
 * picker intent, and onActivityResult uploads the result through MediaUtils against the same user
 * document.
 */
package com.oblero.mobilefibre.messenger;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.firebase.ui.auth.AuthUI;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.oblero.mobilefibre.messenger.model.User;

import java.io.File;
import java.io.IOException;

import javax.annotation.Nullable;

/**
 * The activity is both the click listener for every tappable row and the snapshot listener, so
 * each registration passes this.
 */
public class AccountActivity extends AppCompatActivity
        implements View.OnClickListener, EventListener<DocumentSnapshot> {

    /**
     * Kept so onDestroy can detach the snapshot listener and stop further callbacks into this
     * activity.
     */
    private ListenerRegistration mListener;

    private ImageButton mEditImageButton;
    private TextView mUserNameLabel;
    private TextView mEmailLabel;
    private ImageView mProfileImage;
    /**
     * Latest mapped snapshot; null until the first snapshot arrives, so a name dialog opened
     * before then starts empty.
     */
    private User mUser;
    /**
     * Set when the camera is launched; onActivityResult uploads a camera result only while this is
     * non-null.
     */
    private Uri mCameraFileUri;

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        return super.onCreateView(parent, name, context, attrs);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);

        mProfileImage = findViewById(R.id.image_profile);
        mProfileImage.setOnClickListener(this);

        mEditImageButton = findViewById(R.id.button_change_profile);

        mUserNameLabel = findViewById(R.id.text_username);
        mEmailLabel = findViewById(R.id.text_email);

        findViewById(R.id.layout_change_password).setOnClickListener(this);
        findViewById(R.id.layout_notifications).setOnClickListener(this);
        findViewById(R.id.layout_help).setOnClickListener(this);
        findViewById(R.id.layout_legal_info).setOnClickListener(this);
        findViewById(R.id.layout_logout).setOnClickListener(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setNavigationIcon(R.drawable.ic_back_line);
        toolbar.setNavigationOnClickListener(view -> onBackPressed());

        mEditImageButton.setOnClickListener(this);
        // Registered after every view is looked up, because onEvent writes into the labels and the
        // image view.
        mListener = User.getReference(User.currentKey()).addSnapshotListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Guards the case where onCreate did not reach the registration.
        if (mListener != null) {
            mListener.remove();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_change_profile: {
                changeNameDialog();
                break;
            }
            case R.id.image_profile: {
                openCamera(this);
                break;
            }
            case R.id.layout_change_password: {
                Context context = getApplicationContext();
                // The email is read when the row is tapped and captured by the dialog lambda; the
                // toasts use the application context rather than the activity.
                String email = FirebaseAuth.getInstance().getCurrentUser().getEmail();
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.reset_password_title);
                builder.setMessage(R.string.reset_password_body);
                // The reset email is sent only after confirming, with one toast for success and
                // another for failure.
                builder.setPositiveButton(R.string.confirm, (dialogInterface, i) ->
                        FirebaseAuth.getInstance().sendPasswordResetEmail(email)
                                .addOnSuccessListener(aVoid -> Toast.makeText(context,
                                        getText(R.string.recovery_message), Toast.LENGTH_SHORT)
                                        .show())
                                .addOnFailureListener(e -> Toast.makeText(context,
                                        getText(R.string.email_error), Toast.LENGTH_SHORT)
                                        .show()))
                        .setNegativeButton(R.string.cancel, null);
                builder.create().show();

                break;
            }
            case R.id.layout_logout: {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.logot_title);
                builder.setMessage(R.string.logout_body);
                builder.setPositiveButton(R.string.confirm, (dialogInterface, i) ->
                        AuthUI.getInstance().signOut(this).addOnCompleteListener(task -> {
                            // The login screen is opened only if sign-out really cleared the
                            // current user; finish removes this screen from the back stack.
                            if (FirebaseAuth.getInstance().getCurrentUser() == null) {
                                finish();
                                startActivity(
                                        new Intent(getApplicationContext(), LoginActivity.class));
                            }
                        })).setNegativeButton(R.string.cancel, null);
                builder.create().show();
                break;
            }
            case R.id.layout_notifications: {
                // Opens the system's app details settings page for this package, where
                // notification settings are reached, rather than an in-app screen.
                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package", getPackageName(), null));
                startActivity(intent);
                break;
            }
            case R.id.layout_help: {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://www.messenger-app.example/contact-us")));
                break;
            }
            case R.id.layout_legal_info: {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://www.messenger-app.example/site-pages/eula")));
                break;
            }
        }
    }

    private void changeNameDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.change_name);
        final EditText editText = new EditText(this);
        // Prefills the current name and selects it all, so typing replaces it in one step.
        if (mUser != null) {
            editText.setText(mUser.getName());
            editText.selectAll();
        }
        editText.setPadding(40, 20, 40, 20);
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        editText.requestFocus();
        builder.setView(editText);
        builder.setPositiveButton(R.string.change_name, (dialog, whichButton) -> {
            String newName = editText.getText().toString();
            // Blank names are skipped: for example "   " trims to length 0 and nothing is written.
            // A non-blank name is stored untrimmed.
            if (newName != null && newName.trim().length() > 0) {
                // Only the name field is updated; the label is not set here but refreshes when the
                // listener receives the changed document.
                User.getReference(User.currentKey())
                        .update("name", newName);
            }
        });
        builder.setNegativeButton(R.string.cancel, (dialog, whichButton) ->
                dialog.cancel()
        );

        AlertDialog alertDialog = builder.create();
        // Asks for the soft keyboard to be visible as soon as the dialog opens, so the user can
        // type at once.
        alertDialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        alertDialog.show();
    }

    private void openCamera(Activity activity) {
        // The source chooser is shown only when MediaUtils reports the storage permission as
        // granted; otherwise this tap does nothing further.
        if (MediaUtils.storagePermissionGrant(activity)) {
            String[] options = {getString(R.string.open_camera), getString(R.string.pick_image)};
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.pick_source_message))
                    .setItems(options, (dialog, which) -> {
                        // The index follows the order of the options array: 0 is the camera, 1 is
                        // the photo library.
                        switch (which) {
                            case 0: {
                                try {
                                    File imageFile = MediaUtils.createImageFile(this);
                                    // The URI is kept in a field because the camera result is
                                    // handled through it, not through the returned intent. The
                                    // request codes must match onActivityResult.
                                    mCameraFileUri = MediaUtils.openCamera(activity,
                                            MediaUtils.REQUEST_IMAGE_CAPTURE, imageFile);
                                } catch (IOException e) {
                                    // If the image file cannot be created, the camera is not
                                    // launched and the stack trace is printed.
                                    e.printStackTrace();
                                }
                                break;
                            }
                            case 1:
                                MediaUtils.openPhotoLibrary(activity, MediaUtils.REQUEST_IMAGE_PICK);
                                break;
                        }
                    });

            builder.show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored, so no upload starts.
        if (resultCode == RESULT_OK) {
            StorageReference storageReference = FirebaseStorage.getInstance().getReference();
            // A camera result is read from the stored file URI rather than from data, which may be
            // null for a capture. Each source passes its own profile request code to the upload.
            if (requestCode == MediaUtils.REQUEST_IMAGE_CAPTURE && mCameraFileUri != null) {
                MediaUtils.uploadImage(storageReference, mCameraFileUri, this,
                        MediaUtils.REQUEST_PROFILE_CAPTURE,
                        User.getReference(User.currentKey()));
            } else if (data != null) {
                // A pick result carries the chosen image's URI in the returned intent.
                Uri selectedImage = data.getData();
                if (requestCode == MediaUtils.REQUEST_IMAGE_PICK) {
                    MediaUtils.uploadImage(storageReference, selectedImage, this,
                            MediaUtils.REQUEST_PROFILE_PICK,
                            User.getReference(User.currentKey()));
                }
            }
        }
    }

    @Override
    public void onEvent(@Nullable DocumentSnapshot documentSnapshot,
            @Nullable FirebaseFirestoreException e) {
        // A null snapshot, which comes with an error, is skipped and the error itself is not
        // shown. Snapshots that arrive after the activity is destroyed are skipped too.
        if (documentSnapshot != null && !isDestroyed()) {
            mUser = documentSnapshot.toObject(User.class);
            if (mUser != null) {
                // Each view is updated only when its field is non-null, so a missing field leaves
                // the earlier text in place.
                if (mUser.getName() != null) {
                    mUserNameLabel.setText(mUser.getName());
                }

                if (mUser.getEmail() != null) {
                    mEmailLabel.setText(mUser.getEmail());
                }

                if (mUser.getProfile() != null) {
                    // Glide loads with the application context, crops the image to a circle and
                    // shows the round placeholder while it loads.
                    Glide.with(getApplicationContext()).load(mUser.getProfile())
                            .apply(RequestOptions.circleCropTransform())
                            .apply(RequestOptions.placeholderOf(R.mipmap.placeholder_round))
                            .into(mProfileImage);
                }
            }
        }
    }
}
