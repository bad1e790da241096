/*
 * Lists the user's contacts once READ_CONTACTS is granted, filters them as the user types, and
 * gathers the contacts ticked in the list into a bottom bar that feeds chat creation. Selection
 * callbacks from ContactViewHolder fill mSelectedContacts, which both the bottom bar adapter and
 * onClick read. onClick turns that selection into a new Chat document and opens MessagesActivity
 * on it. The contacts adapter is created either in onCreateView or in the permission callback,
 * whichever first sees the permission granted. MainActivity reaches the fragment through the
 * contract registered in onStart.
 */
package com.oblero.mobilefibre.messenger;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.ArrayMap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Query;
import com.oblero.mobilefibre.messenger.adapters.ContactsAdapter;
import com.oblero.mobilefibre.messenger.adapters.UsersListAdapter;
import com.oblero.mobilefibre.messenger.model.Chat;
import com.oblero.mobilefibre.messenger.model.Contact;
import com.oblero.mobilefibre.messenger.model.User;
import com.oblero.mobilefibre.messenger.view.ContactViewHolder;
import com.oblero.mobilefibre.messenger.view.UserImageViewHolder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class ContactsFragment extends Fragment implements
        View.OnClickListener,
        TextWatcher,
        ContactViewHolder.OnSelectedListener,
        ContactsAdapter.ContactsFilter,
        MainActivity.ContactListContract {

    /**
     * Matched in onRequestPermissionsResult so that only the answer to this fragment's own
     * contacts request is handled.
     */
    public static final int RequestPermissionCode = 1;

    RecyclerView.LayoutManager mContactsLayoutManager;
    LinearLayoutManager mBottomContactsLayoutManager;

    private RecyclerView mContactsList;
    private RecyclerView mBottomBarContactsList;
    private UsersListAdapter mBottomBarContactsListAdapter;
    private ContactsAdapter mContactsListAdapter;
    private ImageButton mCreateChatButton;
    private EditText mFilterEditText;
    private ProgressBar mProgressBar;
    /**
     * Holds the selection in the order items were ticked. It is the only data source of the bottom
     * bar, and onClick builds the member list from it.
     */
    List<DocumentSnapshot> mSelectedContacts = new ArrayList<>();

    /**
     * Registers this fragment as MainActivity's contacts contract on every start, so later
     * refreshContacts calls reach the visible instance.
     */
    @Override
    public void onStart() {
        super.onStart();
        getActivity().setTitle(R.string.contacts_tab_title);
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null) {
            mainActivity.mContactsContract = this;
        }
    }

    @Override
    public void refreshContacts() {
        // The contacts adapter is only created once READ_CONTACTS is granted; before that there is
        // no list to refresh.
        if (mContactsListAdapter != null) mContactsListAdapter.loadFriends();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contacts_list, container, false);

        mContactsList = view.findViewById(R.id.contacts_list);
        mBottomBarContactsList = view.findViewById(R.id.bottom_bar_contacts_list);
        mCreateChatButton = view.findViewById(R.id.button_create_chat);
        mProgressBar = view.findViewById(R.id.progress_chat_create);
        mFilterEditText = view.findViewById(R.id.filter_edit_text);

        mContactsLayoutManager = new LinearLayoutManager(getActivity());
        mBottomContactsLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        mContactsList.setLayoutManager(mContactsLayoutManager);
        mBottomBarContactsList.setLayoutManager(mBottomContactsLayoutManager);

        mContactsList.setItemAnimator(new DefaultItemAnimator());
        mBottomBarContactsList.setItemAnimator(new DefaultItemAnimator());

        mFilterEditText.addTextChangedListener(this);
        mCreateChatButton.setOnClickListener(this);
        // The request is answered asynchronously, so the check below still sees the state from
        // before the answer. On a first run the cancel toast shows, and the adapter is then
        // created in onRequestPermissionsResult.
        EnableRuntimePermission();

        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(getContext(), R.string.contacts_permission_cancel, Toast.LENGTH_LONG).show();
        } else {
            if (mContactsListAdapter == null) {
                mContactsListAdapter = createContactsAdapter();
            }
            // A view made again shows the adapter kept from the last one.
            mContactsList.setAdapter(mContactsListAdapter);
        }

        // The bottom bar adapter is built once and then kept across views. With no signed-in user
        // none is built, and the bar gets a null adapter.
        if (mBottomBarContactsListAdapter == null && User.current() != null) {
            Query query = User.current().UserDocuments();

            // The query goes to the base class, but the overrides below take the count and the
            // rows from mSelectedContacts. With three ticked contacts the bar shows three images,
            // whatever the query returns.
            mBottomBarContactsListAdapter = new UsersListAdapter<UserImageViewHolder>(UserImageViewHolder.class,
                    R.layout.contacts_bottom_list_item,
                    query) {
                @Override
                public int getItemCount() {
                    return mSelectedContacts.size();
                }

                @Override
                public void populateViewHolder(UserImageViewHolder viewHolder, DocumentSnapshot model, int position) {
                    viewHolder.bind(model);
                }

                @Override
                public void onBindViewHolder(@NonNull UserImageViewHolder holder, int position) {
                    populateViewHolder(holder,
                            mSelectedContacts.get(position),
                            position);
                }
            };
            mBottomBarContactsListAdapter.notifyDataSetChanged();
        }
        mBottomBarContactsList.setAdapter(mBottomBarContactsListAdapter);

        return view;
    }

    /**
     * Both bind overloads pass this fragment as the selection listener, so ticking a row of either
     * type ends in onSelected.
     */
    private ContactsAdapter createContactsAdapter() {
        return new ContactsAdapter<ContactViewHolder>(ContactViewHolder.class,
                R.layout.item_contact,
                null,
                getContext(),
                this) {

            @Override
            public void populateViewHolder(ContactViewHolder viewHolder, Contact friend, int position) {
                viewHolder.bind(friend, ContactsFragment.this.getContext(), ContactsFragment.this, null, true);
            }

            @Override
            public void populateViewHolder(ContactViewHolder viewHolder, User friend, int position) {
                viewHolder.bind(friend, ContactsFragment.this.getContext(), ContactsFragment.this, null, true);
            }
        };
    }

    /**
     * When Android reports that a rationale should be shown, which it does after an earlier
     * denial, only a toast appears and no permission dialog is requested.
     */
    public void EnableRuntimePermission(){
        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_CONTACTS)){
            Toast.makeText(getActivity(),getString(R.string.contacts_permission_title),Toast.LENGTH_LONG).show();
        }
        else{
            requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, RequestPermissionCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(requestCode == RequestPermissionCode){
            // An empty grantResults means the request was interrupted, and it is treated like a
            // denial.
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ){
                Toast.makeText(getActivity(),getString(R.string.contacts_permission_grant), Toast.LENGTH_LONG).show();
                // The null check keeps an adapter already made in onCreateView from being
                // replaced.
                if (mContactsListAdapter == null) {
                    mContactsListAdapter = createContactsAdapter();
                    mContactsList.setAdapter(mContactsListAdapter);
                }
            } else {
                Toast.makeText(getActivity(),getString(R.string.contacts_permission_cancel), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Does nothing until at least one contact is selected.
        if (view.getId() == R.id.button_create_chat && mSelectedContacts.size() > 0) {
            List<String> mUsers = new ArrayList<>();
            mProgressBar.setVisibility(View.VISIBLE);
            for (DocumentSnapshot contactSnapshot : mSelectedContacts) {
                // Snapshots that cannot be converted to a User are skipped and add no member.
                User user = contactSnapshot.toObject(User.class);
                if (user != null) {
                    // Choosing yourself stops creation at once. The spinner and touch blocking are
                    // undone before returning, because no write callback will run to undo them.
                    if (user.getUserid()
                            .equals(User.currentKey())) {
                                mProgressBar.setVisibility(View.GONE);
                                getActivity().getWindow()
                                        .clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                                Toast.makeText(getContext(), getString(R.string.create_chat_withmyself_error), Toast.LENGTH_SHORT).show();
                                return;
                            } else if (mUsers.contains(user.getUserid())) {
                                mProgressBar.setVisibility(View.GONE);
                                getActivity().getWindow()
                                        .clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                                Toast.makeText(getContext(), getString(R.string.users_collision_error), Toast.LENGTH_SHORT).show();
                                return;
                            } else {
                                // Touches are blocked from the first accepted member onward, and
                                // only the write callbacks below release them.
                                getActivity().getWindow()
                                        .setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                                                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

                                mUsers.add(user.getUserid());
                            }
                }
            }

            // The current user is added after the loop so the self check above does not trip on
            // it. Selecting A and B gives members [A, B, current user].
            mUsers.add(User.currentKey());

            // Starts empty. The creator's last-seen entry is written only after the document
            // exists.
            Map<String, Object> mLastSeen = new ArrayMap<>();
            Chat chat = new Chat(false,
                    mUsers,
                    "Chat",
                    "",
                    mLastSeen);
            Chat.getCollectionReference()
                    .add(chat)
                    .addOnSuccessListener(reference -> {
                        // The dotted path updates one key inside the lastseen map rather than
                        // replacing the whole map. The three updates are not awaited, so
                        // MessagesActivity may open before they land. It uses the id taken from
                        // the reference itself.
                        reference.update("lastseen." + User.currentKey(), new Timestamp(new Date()));
                        reference.update("date", new Timestamp(new Date()));
                        reference.update("id", reference.getId());
                        // The chat exists, so the progress bar goes and touches are restored.
                        mProgressBar.setVisibility(View.GONE);
                        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                        MessagesActivity.start(getContext(), reference.getId());
                    }).
                    addOnFailureListener(e -> {
                        Log.d("Chat Creation Error", "onFailure: "+e);
                        mProgressBar.setVisibility(View.GONE);
                        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                        Toast.makeText(getContext(), R.string.chat_create_fail, Toast.LENGTH_SHORT).show();
                    });
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Filters on every keystroke. Typing before the permission is granted does nothing because
        // no adapter exists yet.
        if (mContactsListAdapter != null && s != null) {
            mContactsListAdapter.filter(s.toString());
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void onSelected(int position, boolean isSelected, DocumentSnapshot contactSnapshot) {
        if (isSelected) {
            mSelectedContacts.add(contactSnapshot);
        } else {
            mSelectedContacts.remove(contactSnapshot);
        }

        // The create button and the bottom bar appear with the first selected contact and hide
        // again when the selection becomes empty.
        if (mSelectedContacts.size() > 0) {
            mCreateChatButton.setVisibility(View.VISIBLE);
            mBottomBarContactsList.setVisibility(View.VISIBLE);
        } else {
            mCreateChatButton.setVisibility(View.GONE);
            mBottomBarContactsList.setVisibility(View.GONE);
        }

        // Refreshes the bottom bar, whose count is read straight from mSelectedContacts.
        mBottomBarContactsListAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean isExclude(Contact friend) {
        return false;
    }

    @Override
    public boolean isExclude(User friend) {
        return false;
    }
}
