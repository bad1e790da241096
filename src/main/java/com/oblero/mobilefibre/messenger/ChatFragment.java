/*
 * Shows one chat: a header with the other person's or the group's name, picture and status, a live
 * list of the newest messages, and a box for sending text or images. onCreateView reads the
 * "chat_id" argument, loads the chat document once, then fetches each member's user document to
 * fill the header or the group member strip. loadData attaches a FirestoreRecyclerAdapter that
 * picks one of four row layouts for each message. Text goes straight into the chat's messages
 * subcollection. Images go through a source dialog, and onActivityResult passes the result to
 * MediaUtils together with mChatReference.
 */
package com.oblero.mobilefibre.messenger;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.firebase.ui.firestore.FirestoreRecyclerAdapter;
import com.firebase.ui.firestore.FirestoreRecyclerOptions;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.oblero.mobilefibre.messenger.adapters.UsersListAdapter;
import com.oblero.mobilefibre.messenger.model.Chat;
import com.oblero.mobilefibre.messenger.model.Message;
import com.oblero.mobilefibre.messenger.model.User;
import com.oblero.mobilefibre.messenger.view.MessageViewHolder;
import com.oblero.mobilefibre.messenger.view.UserImageViewHolder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ChatFragment extends Fragment implements 
        View.OnClickListener, TextWatcher {

    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder, so the
     * two must agree; any other code falls through to the opponent image layout.
     */
    private final int ITEM_MESSAGE_USER = 0;
    private final int ITEM_MESSAGE_OPPONENT = 1;
    private final int ITEM_IMAGE_MESSAGE_USER = 2;
    private final int ITEM_IMAGE_MESSAGE_OPPONENT = 3;

    /**
     * Set from the "chat_id" argument in onCreateView before loadData runs; the message query,
     * sendMessage and the options screen all build their paths from it.
     */
    private String mChatKey = "";
    /**
     * Passed to MediaUtils.uploadImage with every successful image result.
     */
    private DocumentReference mChatReference;

    // Opponent information
    private TextView mChatName;
    private ImageView mChatImage;
    private TextView mOnline;

    private Activity activity;

    private EditText mMessageBox;
    private ImageButton mAttachPhotoButton;
    private View mSendButton;

    private RecyclerView mMessagesList;
    private ImageButton mOptions;
    private RecyclerView mGroupMembersRecycleView;
    /**
     * Holds member snapshots in the order their fetches finish, not the order of the chat's member
     * list; the member adapter takes its count and rows only from here.
     */
    private List<DocumentSnapshot> mMembersList = new ArrayList<>();
    private UsersListAdapter mGroupChatListAdapter;

    /**
     * Set when the camera is opened and read back in onActivityResult, because a capture is
     * uploaded from this URI rather than from the returned intent.
     */
    private Uri mCameraFileUri;

    public ChatFragment() {
    }

    /**
     * The key is kept in the "chat_id" argument, so a fragment that the system recreates through
     * the no-argument constructor gets it back. Every Firestore path in this fragment is built
     * from mChatKey.
     */
    public ChatFragment(String chatId) {
        Bundle args = new Bundle();
        args.putString("chat_id", chatId);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_chat, container, false);

        mMessageBox = rootView.findViewById(R.id.et_message_box);
        // The fragment is its own TextWatcher; only afterTextChanged does any work.
        mMessageBox.addTextChangedListener(this);
        mSendButton = rootView.findViewById(R.id.btn_send);
        mSendButton.setOnClickListener(this);

        mChatName = rootView.findViewById(R.id.chat_name);
        mChatImage = rootView.findViewById(R.id.chat_image);
        mOnline = rootView.findViewById(R.id.tv_online);

        mAttachPhotoButton = rootView.findViewById(R.id.button_attach);
        mAttachPhotoButton.setOnClickListener(this);

        mOptions = rootView.findViewById(R.id.chat_options);
        mOptions.setOnClickListener(this);
        mGroupMembersRecycleView = rootView.findViewById(R.id.chat_members_list);
        // A view made again (back from the chat options) shows the members adapter kept from the
        // last one; its list is refilled by the member fetches below.
        mGroupMembersRecycleView.setAdapter(mGroupChatListAdapter);
        // Emptied before the asynchronous member fetches below refill it, so a recreated view does
        // not list each member twice.
        mMembersList.clear();

        mMessagesList = rootView.findViewById(R.id.list);

        activity = getActivity();
        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        ((AppCompatActivity) activity).setSupportActionBar(toolbar);
        ((AppCompatActivity) activity).getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setNavigationIcon(R.drawable.ic_back_line);
        toolbar.setNavigationOnClickListener(v -> {activity.onBackPressed();});
        setHasOptionsMenu(true);

        mChatKey = getArguments().getString("chat_id");
        mChatReference = FirebaseFirestore.getInstance().collection(Const.kChatsKey).document(mChatKey);
        // A one-time get rather than a listener, so later changes to the name, picture or members
        // appear only when the view is created again.
        Chat.getReference(mChatKey).get().addOnSuccessListener(chatSnapShot -> {
            // Stamps the current user's last-seen field each time the chat loads; this runs before
            // the isAdded check, so it happens even if the screen has already been left.
            User.getReference(User.currentKey()).update(Const.kLastSeenKey, new Timestamp(new Date()));
            // A chat left before its document loaded has no screen to fill.
            if (!isAdded()) {
                return;
            }
            Chat chat = chatSnapShot.toObject(Chat.class);
            // In a direct chat, every member except the current user is fetched and written into
            // the same header views; with more than one other member, the last fetch to finish
            // wins.
            if (chat.getDirect()) {
                mGroupMembersRecycleView.setVisibility(View.GONE);
                mOnline.setVisibility(View.VISIBLE);
                for (String userId : chat.getMembers()) {
                    if (userId.equals(User.currentKey())) {
                        continue;
                    }
                    User.getReference(userId).get().addOnSuccessListener(userSnapShot -> {
                        if (!isAdded()) {
                            return;
                        }
                        User user = userSnapShot.toObject(User.class);

                        Glide.with(rootView.getContext())
                                .load(user.getProfile())
                                .apply(RequestOptions.circleCropTransform())
                                .into(mChatImage);
                        mChatName.setText(user.getName());

                        Date lastSeen = user.getOnline();
                        if (user.getOnline() != null) {
                            String lastSeenStr = Const.hmaFormat.format(lastSeen);
                            if (lastSeen != null) {
                                long diff = new Date().getTime() - lastSeen.getTime();
                                // Whole minutes since last seen, using integer division: 299,999
                                // ms gives 4 and shows the online caption, while 300,000 ms gives
                                // 5 and shows the offline caption with the formatted time.
                                if (diff / (60 * 1000) < 5) {
                                    mOnline.setText(R.string.online_caption);
                                    mOnline.setTextColor(getResources().getColor(R.color.valid_sign_in));
                                } else {
                                    mOnline.setText(getString(R.string.offline_caption, lastSeenStr));
                                    mOnline.setTextColor(getResources().getColor(R.color.text_light));
                                }
                            }
                        }
                    });
                }
            } else {
                // In a group chat, the options button and member strip appear, and the header
                // shows the chat's own name and picture instead of a person's.
                mOptions.setVisibility(View.VISIBLE);
                mGroupMembersRecycleView.setVisibility(View.VISIBLE);
                mOnline.setVisibility(View.GONE);
                mChatName.setText(chat.getName());
                Glide.with(activity)
                        .load(chat.getProfile())
                        .apply(RequestOptions.circleCropTransform())
                        .apply(RequestOptions.placeholderOf(R.mipmap.placeholder_round))
                        .into(mChatImage);

                for (String userId : chat.getMembers()) {
                    // Called on every loop pass, but it builds the member adapter only once; its
                    // null check makes the later calls do nothing.
                    loadUsers();

                    User.getReference(userId).get().addOnSuccessListener(userSnapShot -> {
                        if (!isAdded()) {
                            return;
                        }
                        // Every member, the current user included, is added to the strip; only the
                        // status update below skips the current user.
                        mMembersList.add(userSnapShot);
                        if (mGroupChatListAdapter != null) {
                            mGroupChatListAdapter.notifyDataSetChanged();
                        }

                        if (userId.equals(User.currentKey())) {
                            return;
                        }

                        User user = userSnapShot.toObject(User.class);

                        Date lastSeen = user.getOnline();
                        if (user.getOnline() != null) {
                            String lastSeenStr = Const.hmaFormat.format(lastSeen);
                            if (lastSeen != null) {
                                long diff = new Date().getTime() - lastSeen.getTime();
                                if (diff / (60 * 1000) < 5) {
                                    mOnline.setText(R.string.online_caption);
                                    mOnline.setTextColor(getResources().getColor(R.color.valid_sign_in));
                                } else {
                                    mOnline.setText(getString(R.string.offline_caption, lastSeenStr));
                                    mOnline.setTextColor(getResources().getColor(R.color.text_light));
                                }
                            }
                        }
                    });
                }
            }
        });


        // A reversed layout combined with the query's newest-first order puts position 0, the
        // newest message, at the bottom, as in a chat.
        LinearLayoutManager manager = new LinearLayoutManager(activity);
        manager.setReverseLayout(true);
        mMessagesList.setLayoutManager(manager);
        mMessagesList.setItemAnimator(new DefaultItemAnimator());

        loadData();
        return rootView;
    }

    private void loadData() {
        // Only the 50 newest messages by date are queried, so older ones cannot be reached from
        // this list.
        Query query = Chat.getChatMessagesReference(mChatKey).orderBy(Const.kDateKey, Query.Direction.DESCENDING).limit(50);
        FirestoreRecyclerOptions<Message> options = new FirestoreRecyclerOptions.Builder<Message>()
                .setLifecycleOwner(this)
                .setQuery(query, Message.class)
                .build();

        FirestoreRecyclerAdapter firebaseAdapter = new FirestoreRecyclerAdapter<Message, MessageViewHolder>(options) {
            @Override
            protected void onBindViewHolder(final MessageViewHolder viewHolder,
                                            int position,
                                            Message chatMessage) {

                // MessageViewHolder does all the binding from the whole Message.
                viewHolder.showMessage(chatMessage);
            }

            @Override
            public MessageViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
                View view;
                switch (viewType) {
                    case ITEM_MESSAGE_USER:
                        view = LayoutInflater.from(viewGroup.getContext())
                                .inflate(R.layout.user_message_item, viewGroup, false);
                        break;
                    case ITEM_MESSAGE_OPPONENT:
                        view = LayoutInflater.from(viewGroup.getContext())
                                .inflate(R.layout.opponent_message_item, viewGroup, false);
                        break;
                    case ITEM_IMAGE_MESSAGE_USER:
                        view = LayoutInflater.from(viewGroup.getContext())
                                .inflate(R.layout.item_user_message_image, viewGroup, false);
                        break;
                    case ITEM_IMAGE_MESSAGE_OPPONENT:
                        view = LayoutInflater.from(viewGroup.getContext())
                                .inflate(R.layout.item_opponent_message_image, viewGroup, false);
                        break;
                    default:
                        view = LayoutInflater.from(viewGroup.getContext())
                                .inflate(R.layout.item_opponent_message_image, viewGroup, false);
                        break;
                }

                return new MessageViewHolder(view);
            }

            @Override
            public int getItemViewType(int position) {
                // Reads the row from the options' live snapshot array, the same data the adapter
                // binds from.
                Message message = options.getSnapshots().get(position);
                // Two things pick the layout: whether the sender is the current user, and whether
                // image_url is null. A message from the current user with an image URL gives
                // ITEM_IMAGE_MESSAGE_USER (2); a message from someone else without one gives
                // ITEM_MESSAGE_OPPONENT (1).
                if (message.getUser_id().equals(User.currentKey()) && message.getImage_url() == null) {
                    return ITEM_MESSAGE_USER;
                } else if (message.getUser_id().equals(User.currentKey()) && message.getImage_url() != null) {
                    return ITEM_IMAGE_MESSAGE_USER;
                } else if (!message.getUser_id().equals(User.currentKey()) && message.getImage_url() == null) {
                    return ITEM_MESSAGE_OPPONENT;
                } else {
                    return ITEM_IMAGE_MESSAGE_OPPONENT;
                }
            }
        };
        // Every insertion, including a newly arrived message, scrolls to position 0, which with
        // the reversed layout is the newest message at the bottom.
        firebaseAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                super.onItemRangeInserted(positionStart, itemCount);
                mMessagesList.scrollToPosition(0);
            }
        });
        mMessagesList.setAdapter(firebaseAdapter);
        firebaseAdapter.notifyDataSetChanged();
    }

    private void  sendMessage(String text) {
        // Only writes a new document to the messages subcollection; the live query adds the row
        // once Firestore reports the insert.
        Chat.getReference(mChatKey).collection(Const.kMessagesKey).add(new Message(text, User.currentKey()));
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Whitespace-only text leaves the send button disabled; the click handler checks the
        // trimmed text again.
        mSendButton.setEnabled(!(editable.toString().trim().isEmpty()));
    }

    private void attachImage() {
        openCamera(activity);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed camera or library result uploads nothing.
        if (resultCode == Activity.RESULT_OK) {
            StorageReference storageReference = FirebaseStorage.getInstance().getReference();

            // A capture is uploaded from the URI saved when the camera opened; the returned intent
            // is used only for a library pick, where data.getData() gives the chosen image.
            if (requestCode == MediaUtils.REQUEST_IMAGE_CAPTURE && mCameraFileUri != null) {
                MediaUtils.uploadImage(storageReference,
                        mCameraFileUri,
                        getContext(),
                        MediaUtils.REQUEST_IMAGE_CAPTURE,
                        mChatReference);
            } else if (data != null) {
                Uri imageUri = data.getData();

                if (requestCode == MediaUtils.REQUEST_IMAGE_PICK) {
                    MediaUtils.uploadImage(storageReference,
                            imageUri,
                            getContext(),
                            MediaUtils.REQUEST_IMAGE_PICK,
                            mChatReference);
                }
            }
        }
    }

    private void openCamera(Activity activity) {
        // When MediaUtils.storagePermissionGrant returns false, no source dialog is shown.
        boolean storagePermissionsGranted = MediaUtils.storagePermissionGrant(activity);
        if (storagePermissionsGranted) {
            String[] items = new String[]{getString(R.string.open_camera), getString(R.string.pick_image)};
            AlertDialog.Builder dialog = new AlertDialog.Builder(getContext())
                    .setTitle(getString(R.string.pick_source_message))
                    .setItems(items, (dialog1, which) -> {
                        // Indexes 0 and 1 follow the order of the items array: camera first,
                        // library second.
                        switch (which) {
                            case 0:
                                try {
                                    File file = MediaUtils.createImageFile(activity);
                                    mCameraFileUri = MediaUtils.openCamera(activity, MediaUtils.REQUEST_IMAGE_CAPTURE, file);
                                } catch (IOException e) {
                                    // If either call throws, mCameraFileUri keeps its previous
                                    // value.
                                    e.printStackTrace();
                                }
                                break;
                            case 1:
                                MediaUtils.openPhotoLibrary(activity, MediaUtils.REQUEST_IMAGE_PICK);
                                break;
                        }
                    });
            dialog.show();
        }
    }

    @Override
    public void onClick(View view) {
        FragmentManager fragmentManager;
        switch (view.getId()) {
            case R.id.btn_send:
                String text = mMessageBox.getText().toString();
                if (!text.trim().isEmpty()) {
                    sendMessage(text);
                    // Clearing the box fires afterTextChanged, which disables the send button
                    // again.
                    mMessageBox.setText(null);
                    break;
                }
                // empty text falls through to attaching an image
            case R.id.button_attach:
                attachImage();
                break;
            case R.id.chat_options:
                // Opens the chat-info screen with the same "chat_id" argument; adding it to the
                // back stack lets back return here, which runs onCreateView again.
                EditChatInfoFragment chatInfo = new EditChatInfoFragment();
                Bundle chatInfoArgs = new Bundle();
                chatInfoArgs.putString("chat_id", mChatKey);
                chatInfo.setArguments(chatInfoArgs);
                fragmentManager = getFragmentManager();
                if (fragmentManager != null) {
                    fragmentManager.beginTransaction()
                            .addToBackStack(null)
                            .replace(R.id.content_frame, chatInfo).commit();
                }
                break;
        }
    }

    private void loadUsers() {
        // Builds the adapter at most once, and only after User.current() is non-null.
        if (mGroupChatListAdapter == null && User.current() != null) {
            Query query = User.current().UserDocuments();
            mGroupChatListAdapter = new UsersListAdapter<UserImageViewHolder>(UserImageViewHolder.class,
                    R.layout.chat_members_list_item,
                    query) {

                // The count and the rows come from mMembersList rather than from the query given
                // to the constructor, so the strip shows exactly the fetched member snapshots.
                @Override
                public int getItemCount() {
                    return mMembersList.size();
                }

                @Override
                public void populateViewHolder(UserImageViewHolder contactViewHolder, DocumentSnapshot snapshot, int position) {
                    DocumentSnapshot contactSnapShot = mMembersList.get(position);
                    contactViewHolder.bind(contactSnapShot);
                }

                @Override
                public void onBindViewHolder(UserImageViewHolder holder, int position) {
                    DocumentSnapshot contactSnapShot = mMembersList.get(position);
                    populateViewHolder(holder, contactSnapShot, position);
                }
            };
            mGroupMembersRecycleView.setAdapter(mGroupChatListAdapter);
            mGroupChatListAdapter.notifyDataSetChanged();
        }
    }
}
