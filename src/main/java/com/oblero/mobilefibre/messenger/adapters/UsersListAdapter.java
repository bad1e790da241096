/*
 * Lists users taken from the contacts arrays of the documents the query matches, not the documents
 * themselves. For each added document, every contact id gets its own snapshot listener on the
 * users collection. That listener inserts the user at the document's position on first delivery
 * and replaces the row on later ones. All those listeners, together with the query listener, are
 * removed when the adapter leaves its RecyclerView. When mFiltered is set, it stands in for mItems
 * when counting and fetching rows.
 */
package com.oblero.mobilefibre.messenger.adapters;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.oblero.mobilefibre.messenger.model.User;
import com.oblero.mobilefibre.messenger.view.ContactViewHolder;

import java.util.ArrayList;
import java.util.List;

public abstract class UsersListAdapter<T extends RecyclerView.ViewHolder> extends PaginationAdapter<T> implements EventListener<QuerySnapshot>, ContactViewHolder.OnSelectedListener {

    public ListenerRegistration listenerRegistration;
    private final List<ListenerRegistration> mUserRegistrations = new ArrayList<>();
    /**
     * When non-null, getItem and getItemCount read this list instead of mItems, and positions then
     * refer to it.
     */
    private List<DocumentSnapshot> mFiltered = null;



    protected UsersListAdapter(Class<T> viewHolderClass, int layout, Query query) {
        super(viewHolderClass, layout, query);
    }

    @Override
    public void onSelected(int position, boolean status, DocumentSnapshot user) {
    }

    @Override
    public void loadData(int pagination) {
        if (mQuery != null) {
            // The listener is stored here rather than in the base registration. The base's removal
            // in unregisterAdapterDataObserver therefore skips it, and onDetachedFromRecyclerView
            // removes it instead.
            listenerRegistration = mQuery.limit(pagination).addSnapshotListener(this);
        }
    }

    @Override
    public DocumentSnapshot getItem(int position) {
        return mFiltered==null? mItems.get(position): mFiltered.get(position);
    }

    public void removeUserFromList(int position) {
        mItems.remove(position);
        // Every row is rebound, rather than animating a single removal.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mFiltered ==null? super.getItemCount(): mFiltered.size();
    }

    @Override
    public void onBindViewHolder(T viewHolder, int position) {
        // Unlike the base, binding never asks for another page.
        populateViewHolder(viewHolder, getItem(position), position);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        if (listenerRegistration!=null)
        {
            listenerRegistration.remove();
            listenerRegistration = null;
        }
        // Each contact listener is removed and the list is emptied, so none is removed twice.
        for (ListenerRegistration userRegistration : mUserRegistrations) {
            userRegistration.remove();
        }
        mUserRegistrations.clear();
    }

    public void clearList() {
        // Observers are not notified here.
        mItems.clear ();
    }

    @Override
    public void onEvent(QuerySnapshot documentSnapshots, FirebaseFirestoreException e) {
        // Snapshots are ignored entirely while nobody is signed in.
        if (User.current()!=null) {
            if (documentSnapshots != null) {
                for (DocumentChange change : documentSnapshots.getDocumentChanges()) {
                    switch (change.getType()) {
                        case ADDED: {
                            // Unchecked cast; a document without a contacts field adds no rows.
                            List<String> contacts = (List<String>) change.getDocument().get("contacts");
                            if (contacts != null) {
                                for (String key : contacts) {
                                    // All contacts of one document share that document's position.
                                    // Each user arriving for the first time is inserted there,
                                    // ahead of any that arrived before it: a arriving and then b
                                    // at index 0 leaves b above a.
                                    int index = change.getNewIndex();
                                    mUserRegistrations.add(FirebaseFirestore.getInstance().collection("users").document(key).addSnapshotListener((value, error) -> {
                                        // An error brings no snapshot. A user already listed has
                                        // their row replaced; anyone else is inserted.
                                        if (value == null) {
                                            return;
                                        }
                                        try {
                                            int row = getIndexForKey(value.getId());
                                            mItems.set(row, value);
                                            notifyItemChanged(row);
                                        } catch (IllegalArgumentException absent) {
                                            mItems.add(index, value);
                                            // Records the id of whatever row is now last, not
                                            // necessarily the one just inserted.
                                            mLatestKey = mItems.get(mItems.size() - 1).getId();
                                            notifyItemInserted(index);
                                        }
                                    }));
                                }
                            }
                            break;
                        }
                        case MODIFIED: {
                            // mItems holds the listed users, not this document: each user's row
                            // follows that user's own listener.
                            break;
                        }
                        case REMOVED: {
                            try {
                                // Looks up the removed document's own id among the user rows. When
                                // no row matches, the exception is printed and the list stays as
                                // it was.
                                int removed = getIndexForKey(change.getDocument().getId());
                                mItems.remove(removed);
                                notifyItemRemoved(removed);

                            } catch (IllegalArgumentException ex) {
                                ex.printStackTrace();
                            }
                            break;
                        }
                    }
                }
            }
        }
    }
}
