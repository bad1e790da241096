/*
 * Builds a contacts list in three sections: app users, one divider row, then device contacts. The
 * constructor reads every device contact with an email, then loads the current user's friends from
 * their user document. After that read ends, it looks up each contact's email in the "users"
 * collection and moves matches from contacts to users under the contact's display name.
 * getItemCount refreshes the shown lists from the full ones through ContactsFilter whenever no
 * search is active. filter narrows both lists by name. onBindViewHolder maps each position to a
 * user, the divider, or a contact and hands it to an overridable populateViewHolder.
 */
package com.oblero.mobilefibre.messenger.adapters;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.oblero.mobilefibre.messenger.R;
import com.oblero.mobilefibre.messenger.model.Contact;
import com.oblero.mobilefibre.messenger.model.User;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

public abstract class ContactsAdapter<T extends RecyclerView.ViewHolder>
        extends PaginationAdapter<T> implements EventListener<QuerySnapshot> {
    private static final String TAG = "ContactsAdapter";

    public ListenerRegistration listenerRegistration;
    /**
     * Holds the snapshot for each user, added in the same step as users, so index i in both lists
     * refers to the same person.
     */
    public ArrayList<DocumentSnapshot> userSnapshots = new ArrayList<DocumentSnapshot>();
    /**
     * One entry per device-contact email. An entry is removed once its email matches a registered
     * user.
     */
    public ArrayList<Contact> contacts = new ArrayList<>();
    public ArrayList<User> users = new ArrayList<>();

    private final Class<T> mViewHolderClass;
    private Context context;
    private ContactsFilter mFilter;
    /**
     * True while a non-empty search key is applied; while it is true, getItemCount stops
     * rebuilding the shown lists from the full ones.
     */
    private boolean mFilterIsOn = false;

    /**
     * The lists actually shown. Positions index mFilteredUsers first, then the divider, then
     * mFilteredContacts.
     */
    public List<Contact> mFilteredContacts = new ArrayList<>();
    public List<User> mFilteredUsers = new ArrayList<>();

    protected ContactsAdapter(Class<T> viewHolderClass, int layout, Query query, Context context, ContactsFilter filter){
        super(viewHolderClass, layout, query);
        this.mViewHolderClass = viewHolderClass;
        this.context = context;
        mFilter = filter;

        // This runs in the constructor, so the device-contacts query blocks the calling thread and
        // needs the contacts-read permission before the adapter is created.
        loadUsers();
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);

        // The registration is cleared to null so the other detach callback, or a repeat call, does
        // not remove it twice.
        if (listenerRegistration != null) {
            listenerRegistration.remove();
            listenerRegistration = null;
        }
    }

    @Override
    public void onViewDetachedFromWindow(T holder) {
        super.onViewDetachedFromWindow(holder);

        if (listenerRegistration != null) {
            listenerRegistration.remove();
            listenerRegistration = null;
        }
    }

    private void loadUsers() {
        // Contacts must be loaded first, because loadRegisteredUsers, reached through loadFriends,
        // walks the contacts list.
        getContactsIntoArrayList();
        loadFriends();
    }

    public void loadFriends() {
        // With no current user key, neither friends nor registered contacts are loaded, and only
        // device contacts appear.
        if (User.currentKey() != null) {
            User.getReference(User.currentKey()).get().addOnCompleteListener(task -> {
                // A failed read or a missing document leaves user null; the friends loop is
                // skipped, but the contact lookup below still runs.
                User user = task.isSuccessful() ? task.getResult().toObject(User.class) : null;
                if (user != null && user.getFriends() != null){
                    for (DocumentReference reference: user.getFriends()) {
                        reference.get().addOnSuccessListener(snapshot -> {
                            User friend = snapshot.toObject(User.class);
                            // Duplicates are detected with User's equals, and a friend already in
                            // the list is not added again or redrawn.
                            if(!users.contains(friend)) {
                                users.add(friend);
                                userSnapshots.add(snapshot);
                                notifyDataSetChanged();
                            }

                        });
                    }
                }
                // Matching phone contacts to registered users starts once the read of the user's
                // own document has ended, whether or not there are friends or it failed.
                loadRegisteredUsers();
            });
        }
    }

    private void loadRegisteredUsers() {
        // Each contact gets its own query, so N contacts send N requests that finish in any order.
        for (Contact contact: contacts){
            if (contact == null) {
                continue;
            }
            FirebaseFirestore.getInstance().collection("users").whereEqualTo("email", contact.getEmail())
                    .get().addOnCompleteListener(task -> {
                // A failed lookup leaves the contact in the contacts section.
                if (!task.isSuccessful()) {
                    return;
                }
                for (DocumentSnapshot snapshot: task.getResult().getDocuments()) {
                    // Each match is read again by id, and the user from that read is what gets
                    // stored.
                    User.document(snapshot.getReference().getId()).get().addOnSuccessListener(item -> {
                        User user = item.toObject(User.class);
                        // The contact leaves the contacts section even when its user is already
                        // listed, for example as a friend, so a person never appears in both
                        // sections.
                        contacts.remove(contact);
                        if (!users.contains(user)) {
                            // A newly added user is shown under the device contact's name instead
                            // of the name stored in Firestore.
                            user.setName(contact.getName());
                            users.add(user);
                            userSnapshots.add(item);
                        }

                        notifyDataSetChanged();
                    });
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        Log.d(TAG, "getItemCount: " + mFilteredContacts.size() + "1" + mFilteredUsers.size());
        // The shown lists are rebuilt through mFilter on every count request, so changes made in
        // the async callbacks appear after notifyDataSetChanged without further calls.
        if (!mFilterIsOn) {
           updateContacts(contacts);
           updateUsersLists(users);
        }

        // The divider is counted only when at least one contact is shown. For example, 3 users and
        // 2 contacts give 3 + 1 + 2 = 6 rows, and 3 users with no contacts give 3.
        if (mFilteredContacts.size() > 0) {
            return mFilteredUsers.size() + 1 + mFilteredContacts.size() ;
        }

        return  mFilteredUsers.size();
    }

    public void updateUsersLists(ArrayList<User> users) {
        // Clears and refills the existing list in place; a user is kept only when
        // mFilter.isExclude returns false.
        mFilteredUsers.clear();
        for (User user : users) {
        if (mFilter.isExclude(user)) {
            continue;
        }
        mFilteredUsers.add(user);
    }
    }

    public void updateContacts(ArrayList<Contact> contacts) {
        mFilteredContacts.clear();
        for (Contact contact : contacts) {
            if (mFilter.isExclude(contact)) {
                continue;
            }
            mFilteredContacts.add(contact);
        }
    }


    @Override
    public int getItemViewType(int position) {
        // The divider sits right after the last user. When no contacts are shown, getItemCount
        // stops before this position, so the divider never appears.
        if (position == mFilteredUsers.size()) {
            return R.layout.layout_contacts_divider;
        }

        return R.layout.item_contact;
    }

    @Override
    public void onBindViewHolder(T holder, int position) {
        if (position < mFilteredUsers.size()) {
            populateViewHolder(holder, mFilteredUsers.get(position), position);
        } else if (position == mFilteredUsers.size()) {
            // The divider row has nothing to bind
        } else {
            // One is subtracted for the divider. With 3 users, position 5 maps to contact index 5
            // - 3 - 1 = 1.
            populateViewHolder(holder, mFilteredContacts.get(position - mFilteredUsers.size() - 1), position);
        }
    }

    @Override
    public T onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is the layout id returned by getItemViewType, so each row inflates its own
        // layout.
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);

        try {
            // The holder class must have a public constructor taking a View; without one, any
            // reflection failure is rethrown as a RuntimeException.
            Constructor<T> constructor = mViewHolderClass.getConstructor(View.class);
            return constructor.newInstance(view);

        } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException | InstantiationException e) {
            throw new RuntimeException(e);
        }
    }

    public void filter(String key) {
        List<Contact> filteredContacts = new ArrayList<>();
        List<User> filteredUsers = new ArrayList<>();

        for (Contact item: contacts) {
            // Matching is a case-insensitive substring test on the name. Contacts also pass
            // through mFilter when there is one, but users below are matched on name alone.
            if (item.getName().toLowerCase().contains(key.toLowerCase())) {
                if (mFilter != null) {
                    if (!mFilter.isExclude(item))
                        filteredContacts.add(item);
                } else  {
                    filteredContacts.add(item);
                }
                Log.d(TAG, "filter: Contact" + item.getName());
            }
        }

        for (User item: users) {
            if (item.getName().toLowerCase().contains(key.toLowerCase())) {
                filteredUsers.add(item);
                Log.d(TAG, "filter: User" + item.getName());
            }
        }

        if(mFilteredContacts.size() == 0 && mFilteredUsers.size() == 0){
            updateContacts(contacts);
            updateUsersLists(users);
        }
        mFilteredContacts = filteredContacts;
        mFilteredUsers = filteredUsers;
        // An empty key turns searching off, so the next getItemCount restores the full filtered
        // lists.
        mFilterIsOn = key.length() != 0;
        notifyDataSetChanged();
    }

    public void populateViewHolder(T holder, Contact contact, int position) {}
    public void populateViewHolder(T holder, User user, int position) {}

    public void getContactsIntoArrayList(){

        ContentResolver cr = context.getContentResolver();
        Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI,
                null, null, null, null);

        // Each email of a contact becomes its own Contact with the same name, so a contact with
        // two addresses appears twice, and one with no email does not appear.
        if (cur.getCount() > 0) {
            while (cur.moveToNext()) {
                String id = cur.getString(
                        cur.getColumnIndex(ContactsContract.Contacts._ID));
                String name = cur.getString(cur.getColumnIndex(
                        ContactsContract.Contacts.DISPLAY_NAME));

                    // A second query per contact fetches its email rows by contact id.
                    Cursor emailCur = cr.query(
                            ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                            ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
                            new String[]{id}, null);
                    while (emailCur.moveToNext()) {
                        String email = emailCur.getString(emailCur.getColumnIndex(
                                ContactsContract.CommonDataKinds.Email.DATA));
                        Contact newContact = new Contact();
                        newContact.setEmail(email);
                        newContact.setName(name);
                        // Entries are appended and never cleared here, so a second call would add
                        // every contact again.
                        contacts.add(newContact);

                    }
                    emailCur.close();
            }
            cur.close();
        } else {
            cur.close();
            Log.w(TAG, "No contacts found");
        }

    }

    /**
     * Returning true from either method hides that item from the shown lists.
     */
    public interface ContactsFilter {
        boolean isExclude(User item);
        boolean isExclude(Contact item);
    }
}
