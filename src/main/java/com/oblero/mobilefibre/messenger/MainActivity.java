/*
 * Hosts the app's two-page main screen: a ViewPager fed by ViewPagerAdapter, with a recent tab and
 * a contacts tab. The tab buttons and the pager stay in step through onClick and onPageSelected.
 * onCreate starts Firebase, remote-config defaults and ads. When User.current() is non-null, it
 * updates the user's time and subscribes to the user's document, so onEvent can load the profile
 * picture. Launch extras and link data are handled only for a signed-in user. onStart asks
 * AuthManager to sign in if needed, a successful result recreates the activity so onCreate runs
 * again with the user, and onDestroy removes the document listener.
 */
package com.oblero.mobilefibre.messenger;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.FirebaseApp;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.oblero.mobilefibre.messenger.adapters.ViewPagerAdapter;
import com.oblero.mobilefibre.messenger.model.User;

import javax.annotation.Nullable;

public class MainActivity extends AppCompatActivity implements View.OnClickListener, EventListener<DocumentSnapshot>,
        ViewPager.OnPageChangeListener{
    private ViewPagerAdapter mPagerAdapter;
    private ImageView mProfileImage;
    private ViewPager mPager;
    private Button mRecentTabButton;
    private Button mContactsButton;
    /**
     * Set in onCreate only when a user is signed in, and removed in onDestroy, so that onEvent
     * stops receiving snapshots once the activity is gone.
     */
    private ListenerRegistration mUserListener;

    /**
     * Receiver for the refresh after a friend is added from an incoming link; while it is null
     * that refresh is skipped.
     */
    ContactListContract mContactsContract = null;

    /**
     * Lets another component be told to reload its contacts once a friend added from a link has
     * been saved.
     */
    interface ContactListContract {
        void refreshContacts();
    }

    @Override
    protected void onSaveInstanceState(Bundle outstate) {
        super.onSaveInstanceState(outstate);
        // Saves the shown page so onRestoreInstanceState can reopen it, e.g. the contacts tab at
        // index 1 after a rotation.
        outstate.putInt("viewId", mPager.getCurrentItem());
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Runs after onCreate, so mPager already exists; a missing key reads as 0, which is the
        // recent tab.
        mPager.setCurrentItem(savedInstanceState.getInt("viewId"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Firebase is set up before remote config and the User lookups below use it.
        FirebaseApp.initializeApp(this);
        // Registers the local default values for remote-config parameters.
        FirebaseRemoteConfig.getInstance().setDefaults(R.xml.config_defaults);

        MobileAds.initialize(this);
        mPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());
        mPager = findViewById(R.id.content_frame);
        mPager.setAdapter(mPagerAdapter);
        // The activity itself listens for page changes, so swiping restyles the tab buttons the
        // same way tapping them does.
        mPager.addOnPageChangeListener(this);

        mProfileImage = findViewById(R.id.image_profile);

        User user = User.current();
        if (null != user){
            user.updateUserTime();

            // Live listener on this user's document; every snapshot goes to onEvent, which reloads
            // the profile image.
            mUserListener = User.getReference(user.getUserid()).addSnapshotListener(this);
            // The profile image only opens the account screen when a user is signed in; without
            // one it gets no click listener.
            mProfileImage.setOnClickListener(this);

            Log.d("CurrentKey", "onActivityResult: " + user.getUserid());
        }

        Bundle bundle = getIntent().getExtras();
        // Notification extras and link data are ignored when no user is signed in or there are no
        // extras.
        if (User.current() != null && bundle != null){
            String messageId = bundle.getString("id");
            // An "id" extra is a chat key; it opens that conversation using the same intent the
            // notification service builds.
            if (messageId != null){
                startActivity(NotificationMessagingService.getIntent(this, messageId));
            }

            //Handle the app being opened from a link in another app
            Uri intentUri = getIntent().getData();
            if (intentUri != null && intentUri.getHost() != null){
                // The link's last path segment is taken as the friend's user id; for a path ending
                // in /u/abc the id is "abc".
                String id = intentUri.getLastPathSegment();
                User.current().addFriend(id, documentReference -> {
                    // Called once the friend is added; refreshes the contacts page only if one has
                    // registered through mContactsContract.
                    if (null != mContactsContract) mContactsContract.refreshContacts();
                });
            }
        }
        // Runs on every launch; registering an existing channel id again doesn't create a second
        // channel.
        createNotificationChannel();

        mRecentTabButton = findViewById(R.id.recent_tab_button);
        mContactsButton = findViewById(R.id.contacts_tab_button);

        mRecentTabButton.setOnClickListener(this);
        mContactsButton.setOnClickListener(this);
        // The recent tab starts selected because the pager first shows page 0.
        mRecentTabButton.setSelected(true);
        Toolbar appbar = findViewById(R.id.toolbar);
        setSupportActionBar(appbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so a signed-out user is sent to sign in; the outcome is handled in
        // onActivityResult under AuthManager.REQUEST_AUTH_CODE.
        AuthManager.getInstance().authorizeIfNeeded(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (null != mUserListener){
            mUserListener.remove();
            // Nulling the field after removal prevents a second remove.
            mUserListener = null;
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful sign-in that leaves a current user finishes auth; cancelled or failed
        // results leave the screen as it is.
        if (resultCode == RESULT_OK) {
            if (requestCode == AuthManager.REQUEST_AUTH_CODE) {
                if (User.current() != null) {
                    AuthManager.getInstance().completeAuth();
                    // onCreate sets up the profile image and the pages for the signed-in user.
                    recreate();
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Tab buttons map to pager indexes 0 and 1; when the page changes, onPageSelected restyles
        // the buttons.
        switch(v.getId()){
            case R.id.image_profile:
                startActivity(new Intent(MainActivity.this, AccountActivity.class));
                break;
            case R.id.recent_tab_button:
                mPager.setCurrentItem(0);
                break;
            case R.id.contacts_tab_button:
                mPager.setCurrentItem(1);
                break;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {

        // Any page other than 0 counts as the contacts tab. The chosen button gets the selected
        // colour and bold text; the other gets the unselected colour and normal text.
        if(position == 0){
            mRecentTabButton.setSelected(true);
            mContactsButton.setSelected(false);
            mContactsButton.setTextColor(getResources().getColor(R.color.tabUnSelected));
            mRecentTabButton.setTextColor(getResources().getColor(R.color.tabSelected));
            // Passing the current typeface keeps its family and only adds bold.
            mRecentTabButton.setTypeface(mRecentTabButton.getTypeface(), Typeface.BOLD);
            // A null typeface with NORMAL falls back to the default family without bold.
            mContactsButton.setTypeface(null, Typeface.NORMAL);
        } else {
            mRecentTabButton.setSelected(false);
            mContactsButton.setSelected(true);
            mRecentTabButton.setTextColor(getResources().getColor(R.color.tabUnSelected));
            mContactsButton.setTextColor(getResources().getColor(R.color.tabSelected));
            mContactsButton.setTypeface(mContactsButton.getTypeface(), Typeface.BOLD);
            mRecentTabButton.setTypeface(null, Typeface.NORMAL);

        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            String CHANNEL_ID = "notification";
            // The id and the visible name are both "notification"; the id must match the channel
            // id the messaging service posts to.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "notification", importance);

            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onEvent(@Nullable DocumentSnapshot documentSnapshot, @Nullable FirebaseFirestoreException e) {
        // A null snapshot comes with an error, and snapshots may still arrive after destruction;
        // both cases are dropped so that Glide isn't started for a dead activity.
        if (isDestroyed() || documentSnapshot == null) {
            return;
        }
        User user = documentSnapshot.toObject(User.class);
        // Without a profile URL the current image is left unchanged; otherwise it is loaded
        // circle-cropped, with the placeholder shown while loading.
        if (null != user && user.getProfile() != null) {
            Glide.with(this)
                    .load(user.getProfile())
                    .apply(RequestOptions.circleCropTransform())
                    .apply(RequestOptions.placeholderOf(R.mipmap.placeholder_round))
                    .into(mProfileImage);
        }
    }
}
