/*
 * Edits one group chat whose id arrives in the "chat_id" argument: its name, its photo and its
 * members. loadInfo reads the chat and then fetches each member's user document into mMembersList,
 * which backs the member list adapter. A Firestore snapshot listener, registered per view and
 * removed in onDestroyView, redraws the photo whenever the chat document changes. Photo uploads
 * started from openCamera come back through onActivityResult. Taps on member rows end in
 * onClicked, which removes that member and reloads the list.
 */
package com.oblero.mobilefibre.messenger;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.oblero.mobilefibre.messenger.adapters.ContactsAdapter;
import com.oblero.mobilefibre.messenger.adapters.UsersListAdapter;
import com.oblero.mobilefibre.messenger.model.Chat;
import com.oblero.mobilefibre.messenger.model.Contact;
import com.oblero.mobilefibre.messenger.model.User;
import com.oblero.mobilefibre.messenger.view.ContactViewHolder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EditChatInfoFragment extends Fragment implements
        View.OnClickListener,
        ContactsAdapter.ContactsFilter,
        ContactViewHolder.OnClickedListener {

    private LinearLayoutManager mMemberListManager;
    private Button mSaveButton;
    private ImageButton mBackButton;
    private Button mLeaveChatButton;
    private Button mAddMembersButton;
    private ImageView mGroupImage;
    private EditText mGroupName;
    private RecyclerView mGroupMembersList;
    private UsersListAdapter mGroupMembersAdapter;
    private String mChatId;
    private Chat chat;
    private List<String> mGroupMembers = new ArrayList<>();
    /**
     * User snapshots shown in the member list, appended one at a time as each user fetch
     * completes. The display order therefore follows arrival order, not the order of the chat's
     * member ids.
     */
    private List<DocumentSnapshot> mMembersList = new ArrayList<>();
    /**
     * Set when the camera is launched. It is read back for a camera capture because that result
     * carries the image location only through this field.
     */
    private Uri mCameraFileUri;
    /** The photo listener of the current view, removed with it. */
    private ListenerRegistration mChatListener;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_group_edit, container, false);
        mGroupImage = view.findViewById(R.id.group_photo);
        mGroupName = view.findViewById(R.id.group_name_edit_text);
        mGroupMembersList = view.findViewById(R.id.group_members_list);
        mBackButton = view.findViewById(R.id.back_button);
        mSaveButton = view.findViewById(R.id.save_button);
        mAddMembersButton = view.findViewById(R.id.add_members_button);
        mLeaveChatButton = view.findViewById(R.id.leave_chat_button);

        mAddMembersButton.setOnClickListener(this);
        mBackButton.setOnClickListener(this);
        mSaveButton.setOnClickListener(this);
        mGroupImage.setOnClickListener(this);
        mLeaveChatButton.setOnClickListener(this);

        mMemberListManager = new LinearLayoutManager(getActivity());
        mGroupMembersList.setItemAnimator(new DefaultItemAnimator());
        mGroupMembersList.setLayoutManager(mMemberListManager);

        // Without arguments mChatId stays null and no chat info is loaded.
        if (getArguments() != null) {
            mChatId = getArguments().getString("chat_id");
            loadInfo();
        }

        // Keeps the photo in step with later writes to the chat, such as the upload in
        // onActivityResult. isAdded guards against the listener firing after the fragment is
        // detached; an error or a missing chat brings no photo.
        mChatListener = Chat.getReference(mChatId).addSnapshotListener((value, error) -> {
            // value is null when the listener reports an error, and toObject gives null for a chat
            // that does not exist.
            Chat mChat = value != null ? value.toObject(Chat.class) : null;
            if (isAdded() && mChat != null) {
                Glide.with(getContext())
                        .load(mChat.getProfile())
                        .apply(RequestOptions.circleCropTransform())
                        .apply(RequestOptions.placeholderOf(R.mipmap.placeholder_round))
                        .into(mGroupImage);
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes the listener registered in onCreateView, so each view leaves exactly one
        // registration behind.
        mChatListener.remove();
    }

    /**
     * Reads the chat, fills the name and photo, attaches the member adapter if the list has none,
     * then reads the chat again and fetches each member's user document. Each fetched user is
     * appended to mMembersList and the list is redrawn.
     */
    private void loadInfo() {
        FirebaseFirestore.getInstance().collection("chats")
                .document(mChatId)
                .get()
                .addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
            @Override
            public void onSuccess(DocumentSnapshot snapshot) {
                chat = snapshot.toObject(Chat.class);
                // A screen left before the chat loaded has no context to load the photo in.
                if (chat != null && isAdded()) {
                    Glide.with(getContext())
                            .load(chat.getProfile())
                            .apply(RequestOptions.circleCropTransform())
                            .apply(RequestOptions.placeholderOf(R.mipmap.placeholder_round))
                            .into(mGroupImage);

                    mGroupName.setText(chat.getName());
                    mGroupMembers.addAll(chat.getMembers());
                }

                // Runs only when the current RecyclerView has no adapter, as happens after a new
                // view. A kept adapter is reattached with its old rows cleared, because the member
                // fetch below adds them all again.
                if (mGroupMembersList.getAdapter() == null) {
                    if (mGroupMembersAdapter != null) {
                        mMembersList.clear();
                        mGroupMembersList.setAdapter(mGroupMembersAdapter);
                    } else if (User.current() != null) {
                        // The null query leaves the row count and contents to the overrides below,
                        // which read only mMembersList.
                        mGroupMembersAdapter = new UsersListAdapter<ContactViewHolder>(ContactViewHolder.class,
                                R.layout.item_contact,
                                null) {
                            @Override
                            public int getItemCount() {
                                return mMembersList.size();
                            }

                            @Override
                            public void populateViewHolder(ContactViewHolder viewHolder, DocumentSnapshot model, int position) {
                                // Passes this fragment as the click listener with a false flag, so
                                // tapping a member row ends in onClicked.
                                viewHolder.bind(mMembersList.get(position).toObject(User.class),
                                        EditChatInfoFragment.this.getContext(),
                                        this,
                                        EditChatInfoFragment.this,
                                        false);
                            }

                            @Override
                            public void onBindViewHolder(@NonNull ContactViewHolder holder, int position) {
                                populateViewHolder(holder, mMembersList.get(position), position);
                            }
                        };

                        mGroupMembersList.setAdapter(mGroupMembersAdapter);
                        mGroupMembersAdapter.notifyDataSetChanged();
                    }
                }

                Chat.getReference(mChatId).get().addOnSuccessListener(chatSnapShot -> {
                    // Iterates the members of this fresh read. Three ids start three separate user
                    // fetches, and each one appends and redraws on its own.
                    for (String userId : chatSnapShot.toObject(Chat.class).getMembers()) {
                        User.getReference(userId).get().addOnSuccessListener(userSnapShot -> {
                            mMembersList.add(userSnapShot);
                            mGroupMembersAdapter.notifyDataSetChanged();
                        });
                    }
                });
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed picks are ignored.
        if (resultCode == Activity.RESULT_OK) {
            StorageReference storageReference = FirebaseStorage.getInstance().getReference();

            if (requestCode == MediaUtils.REQUEST_IMAGE_CAPTURE) {
                // The camera result is taken from mCameraFileUri, set in openCamera. If the camera
                // file could not be created, the field is not set and nothing is uploaded.
                if (mCameraFileUri != null) {
                    // The upload is pointed at this chat's document. The snapshot listener then
                    // shows the new photo once the chat changes.
                    MediaUtils.uploadImage(storageReference,
                            mCameraFileUri,
                            getContext(),
                            MediaUtils.REQUEST_CHAT_IMAGE_CAPTURE,
                            Chat.getReference(mChatId));
                }
            } else {
                if (data != null) {
                    Uri uri = data.getData();
                    // A gallery pick carries its image in the intent's data. Other request codes
                    // are ignored.
                    if (requestCode == MediaUtils.REQUEST_IMAGE_PICK) {
                        MediaUtils.uploadImage(storageReference,
                                uri,
                                getContext(),
                                MediaUtils.REQUEST_CHAT_IMAGE_PICK,
                                Chat.getReference(mChatId));
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            default:
                break;
            case R.id.back_button:
                getActivity().onBackPressed();
                break;
            case R.id.save_button:
                // The rename is started and not awaited. Navigating back right away does not
                // cancel the write, and a failure goes unreported.
                FirebaseFirestore.getInstance().collection("chats")
                        .document(mChatId)
                        .update("name", mGroupName.getText().toString());

                getActivity().onBackPressed();
                break;
            case R.id.add_members_button:
                ChatUsersListFragment fragment = new ChatUsersListFragment();
                Bundle args = new Bundle();
                args.putString("chat_id", mChatId);
                fragment.setArguments(args);
                // Added to the back stack, so Back returns to this screen.
                getFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.content_frame,
                        fragment).commit();
                break;
            case R.id.leave_chat_button:
                AlertDialog.Builder deleteBuilder = new AlertDialog.Builder(getContext());
                deleteBuilder.setTitle(getString(R.string.remove_user_dialog_title));
                deleteBuilder.setMessage(getString(R.string.remove_user_dialog_body));
                deleteBuilder.setPositiveButton(R.string.confirm, (dialogInterface, i) -> {
                    Map<String, Object> mLocalMembers = new HashMap<>();
                    // arrayRemove takes only the current user's id out of the members array on the
                    // server, leaving the other entries as they are.
                    mLocalMembers.put("members", FieldValue.arrayRemove(User.currentKey()));

                    Chat.getReference(mChatId).update(mLocalMembers);
                }).setNegativeButton(R.string.cancel, null);

                deleteBuilder.show();
                break;
            case R.id.group_photo:
                openCamera(getActivity());
                break;
        }
    }

    private void openCamera(Activity activity) {
        // The source dialog opens only when MediaUtils reports storage permission. Otherwise the
        // tap does nothing here.
        if(MediaUtils.storagePermissionGrant(activity)) {
            String[] items = {getString(R.string.open_camera), getString(R.string.pick_image)};
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(getString(R.string.pick_source_message)).setItems(items, (dialog, which) -> {
                switch (which) {
                    default:
                        break;
                    // Index 0 is the camera and index 1 the photo library, matching the order of
                    // items.
                    case 0:
                        try {
                            // A failure to create the image file is only printed, and
                            // mCameraFileUri keeps its previous value.
                            mCameraFileUri = MediaUtils.openCamera(activity,
                                    MediaUtils.REQUEST_IMAGE_CAPTURE,
                                    MediaUtils.createImageFile(getActivity()));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 1:
                        MediaUtils.openPhotoLibrary(activity, MediaUtils.REQUEST_IMAGE_PICK);
                        break;
                }
            });
            builder.show();
        }
    }

    @Override
    public void onClicked(int position, DocumentSnapshot contactSnapshot) {
        // Tapping your own row does nothing. Leaving the chat goes through the leave button
        // instead.
        if (!contactSnapshot.getId().equals(User.currentKey())) {
            // The context is captured at tap time because the toast runs after two network round
            // trips, when the fragment may no longer be attached.
            Context context = getContext();
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(getString(R.string.remove_user_dialog_title));
            builder.setMessage(getString(R.string.remove_user_dialog_body));
            builder.setPositiveButton(R.string.confirm, (dialogInterface, i) -> Chat.getReference(mChatId).get().addOnSuccessListener(snapshot -> {
                // arrayRemove drops this id on the server, so members added or removed meanwhile
                // by others are kept.
                Chat.getReference(mChatId).update("members", FieldValue.arrayRemove(contactSnapshot.getId())).addOnSuccessListener(aVoid -> {
                    Toast.makeText(context, R.string.user_removed, Toast.LENGTH_SHORT).show();
                    // The list is cleared first because loadInfo only appends. Without the clear,
                    // every remaining member would be listed twice.
                    mMembersList.clear();
                    loadInfo();
                    mGroupMembersAdapter.notifyDataSetChanged();
                });
            })).setNegativeButton(R.string.cancel, null);

            builder.create().show();
        }
    }

    @Override
    public boolean isExclude(Contact friend) {
        return false;
    }

    @Override
    public boolean isExclude(User friend) {
        return true;
    }
}
