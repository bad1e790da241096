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

import java.util.List;

/**
 * Its query yields documents with a "contacts" array of user ids. Each id gets its own live
 * listener on users/{id}, and those snapshots fill mItems.
 */
public abstract class UsersListAdapter<T extends RecyclerView.ViewHolder> extends PaginationAdapter<T> implements EventListener<QuerySnapshot>, ContactViewHolder.OnSelectedListener {

    public ListenerRegistration listenerRegistration;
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
            mQuery.limit(pagination);
            listenerRegistration = mQuery.addSnapshotListener(this);
        }
    }

    @Override
    public DocumentSnapshot getItem(int position) {
        // When mFiltered is set, positions refer to it instead of mItems. getItemCount makes the
        // same choice, so the two stay consistent.
        return mFiltered==null? mItems.get(position): mFiltered.get(position);
    }

    public void removeUserFromList(int position) {
        mItems.remove(position);
        // Removing by position refreshes the whole list rather than a single row.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mFiltered ==null? super.getItemCount(): mFiltered.size();
    }

    @Override
    public void onBindViewHolder(T viewHolder, int position) {
        int viewType = viewHolder.getItemViewType();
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
    }

    @Override
    public void onViewDetachedFromWindow(T holder) {
        super.onViewDetachedFromWindow(holder);
        // The listener is removed when any holder view leaves the window, not only when the
        // adapter is detached. Nulling it keeps later calls from removing it twice.
        if (listenerRegistration!=null)
        {
            listenerRegistration.remove();
            listenerRegistration = null;
        }
    }

    public void clearList() {
        mItems.clear ();
    }

    @Override
    public void onEvent(QuerySnapshot documentSnapshots, FirebaseFirestoreException e) {
        // Events are ignored while no user is signed in.
        if (User.current()!=null) {
            if (documentSnapshots != null) {
                if (!documentSnapshots.getDocumentChanges().isEmpty()) {
                    // Only the first change of each snapshot is handled.
                    DocumentChange change = documentSnapshots.getDocumentChanges().get(0);
                    switch (change.getType()) {
                        case ADDED: {
                            List<String> contacts = (List<String>) change.getDocument().get("contacts");
                            if (contacts != null) {
                                for (String key : contacts) {
                                    int index = change.getNewIndex();
                                    FirebaseFirestore.getInstance().collection("users").document(key).addSnapshotListener((value, error) -> {
                                        mItems.add(index, value);
                                        // mLatestKey holds the id of the last entry in mItems, not
                                        // necessarily the one just inserted.
                                        mLatestKey = mItems.get(mItems.size() - 1).getId();
                                        notifyItemInserted(index);
                                    });
                                    notifyItemInserted(index);
                                }
                            }
                        }
                        case MODIFIED: {
                            try {
                                // The index comes from the snapshot, so this assumes mItems
                                // follows the query's order. An out-of-range index is logged and
                                // skipped.
                                int oldIndex = change.getOldIndex();
                                mItems.set(oldIndex, change.getDocument());
                                notifyItemChanged(oldIndex);
                            } catch (IndexOutOfBoundsException er) {
                                er.printStackTrace();
                            }
                        }
                        case REMOVED: {
                            try {
                                // A document not found in mItems is logged and skipped.
                                int removed = getIndexForKey(change.getDocument().getId());
                                mItems.remove(removed);
                                notifyItemRemoved(removed);

                            } catch (IllegalArgumentException ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
    }
}
