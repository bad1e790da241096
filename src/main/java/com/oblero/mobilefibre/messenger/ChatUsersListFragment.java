/*
 * Lets the user pick someone to add to the chat named by the "chat_id" argument. loadChat fetches
 * the chat once and only then creates the contacts adapter, giving it this fragment as both filter
 * and click listener. isExclude reports users already in the chat, and every Contact, as excluded.
 * Tapping a row appends that user's id to the loaded member list, writes the whole list back to
 * the chat's members field, and goes back once the write succeeds.
 */
package com.oblero.mobilefibre.messenger;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.DocumentSnapshot;
import com.oblero.mobilefibre.messenger.adapters.ContactsAdapter;
import com.oblero.mobilefibre.messenger.model.Chat;
import com.oblero.mobilefibre.messenger.model.Contact;
import com.oblero.mobilefibre.messenger.model.User;
import com.oblero.mobilefibre.messenger.view.ContactViewHolder;

import java.util.List;

/**
 * A fragment listing users that can be added to the chat given by the "chat_id" argument.
 */
public class ChatUsersListFragment extends Fragment implements View.OnClickListener, ContactsAdapter.ContactsFilter, ContactViewHolder.OnClickedListener {

    private RecyclerView mUsersList;
    private String mChatId;
    /**
     * Null until the fetch in loadChat succeeds; onClicked checks for that, while isExclude relies
     * on the adapter being created only after this is set.
     */
    private Chat mChat;
    private ContactsAdapter mUsersListAdapter;

    @Override
    public void onStart() {
        super.onStart();
        getActivity().setTitle(R.string.add_member);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_users_list, container, false);
        rootView.findViewById(R.id.back_button).setOnClickListener(this);
        mUsersList = rootView.findViewById(R.id.users_list);

        RecyclerView contactsList = rootView.findViewById(R.id.bottom_bar_contacts_list);
        contactsList.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));

        Bundle args = getArguments();
        if (args != null) {
            // Without arguments, mChatId stays null, so loadChat logs an error, returns, and the
            // list stays empty.
            mChatId = args.getString("chat_id");
        }
        loadChat();
        return rootView;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_button:
                getActivity().onBackPressed();
                break;
        }
    }

    private ContactsAdapter createUsersAdapter() {
        return new ContactsAdapter<ContactViewHolder>(ContactViewHolder.class,
                R.layout.item_contact,
                null,
                getContext(),
                this) {

            @Override
            public void populateViewHolder(final ContactViewHolder contactViewHolder, User contact, int position) {
                // Both overloads bind with this fragment as the click listener, so taps reach
                // onClicked.
                contactViewHolder.bind(contact, ChatUsersListFragment.this.getContext(), null, ChatUsersListFragment.this, false);
            }

            @Override
            public void populateViewHolder(final ContactViewHolder contactViewHolder, Contact contact, int position) {
                contactViewHolder.bind(contact, ChatUsersListFragment.this.getContext(), null, ChatUsersListFragment.this, false);
            }
        };
    }

    @Override
    public boolean isExclude(User contact) {
        // Users already among the chat's members are excluded.
        return mChat.getMembers().contains(contact.getUserid());
    }

    private void loadChat() {
        if (mChatId == null) {
            Log.e("ChatUsersListFragment", "Trying to load chat without setting mChatId");
            return;
        }

        Chat.getReference(mChatId).get().addOnSuccessListener(chatSnapshot -> {
            mChat = chatSnapshot.toObject(Chat.class);
            // Made once, inside the same callback that assigns mChat, so the adapter never calls
            // isExclude before mChat is set.
            if (mUsersListAdapter == null) {
                mUsersListAdapter = createUsersAdapter();
                mUsersList.setLayoutManager(new LinearLayoutManager(getContext()));
                mUsersList.setAdapter(mUsersListAdapter);
                mUsersListAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onClicked(int position, DocumentSnapshot snapShot) {
        if (mChat != null) {
            List<String> members = mChat.getMembers();
            // Appends to the member list loaded earlier and sends the whole list back as the
            // members value.
            members.add(snapShot.getId());
            Chat.getReference(mChatId).update(Const.kMembersKey, members).addOnSuccessListener(aVoid -> {
                getActivity().onBackPressed();
            });
        } else {
            Log.e("ChatUsersListFragment", "User select item without Chat been loaded");
        }
    }

    @Override
    public boolean isExclude(Contact contact) {
        // Every Contact is reported as excluded.
        return true;
    }
}
