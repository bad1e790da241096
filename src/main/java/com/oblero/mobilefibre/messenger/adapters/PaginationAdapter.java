/*
 * Keeps a RecyclerView in step with a Firestore query. The constructor starts a snapshot listener
 * limited to the configured page size. Each snapshot's document changes are applied to mItems,
 * with matching insert, move, change and remove notifications. Rows are built by inflating the
 * given layout and creating the holder class through reflection, and subclasses fill them through
 * populateViewHolder. Binding the last row calls loadMore unless mLoadingMore is set or
 * mCanLoadMore is false, and an added document clears mLoadingMore.
 */
package com.oblero.mobilefibre.messenger.adapters;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.oblero.mobilefibre.messenger.Config;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

public abstract class PaginationAdapter<T extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<T> implements EventListener<QuerySnapshot> {
    public List<DocumentSnapshot> mItems = new ArrayList<>();
    /**
     * Id of the most recently added document, updated on every ADDED change.
     */
    String mLatestKey = null;
    Boolean mCanLoadMore = true;
    Boolean mLoadingMore = false;
    private final Class<T> mViewHolderClass;
    private final int mLayout;
    Query mQuery;
    ListenerRegistration registration;
    private int pagination;

    protected PaginationAdapter(Class<T> viewHolderClass, int layout, Query mQuery) {
        mViewHolderClass = viewHolderClass;
        mLayout = layout;
        this.mQuery = mQuery;
        pagination = Config.getPagination();
        // Because loadData is called from this constructor, an override runs before the subclass's
        // own constructor body and field initializers.
        loadData(pagination);
    }

    @Override
    public void unregisterAdapterDataObserver(RecyclerView.AdapterDataObserver observer) {
        // Dropping an observer also stops the Firestore listener that loadData stored in
        // registration.
        super.unregisterAdapterDataObserver(observer);
        if (registration != null) {
            registration.remove();
        }
    }

    @Override
    public void onViewDetachedFromWindow(T holder) {
        super.onViewDetachedFromWindow(holder);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    @Override
    public int getItemCount() {
        Log.d("Pagination Adapter", "getItemCount: " + mItems.size());
        return mItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The layout resource id doubles as the view type, which is why onCreateViewHolder can
        // inflate viewType directly.
        return mLayout;
    }

    @Override
    public T onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);

        try {
            // The holder class needs a public constructor that takes exactly one View. A nested
            // holder must be static, since an inner class constructor also takes the outer
            // instance. Any reflection failure is rethrown as an unchecked RuntimeException.
            Constructor<T> constructor = mViewHolderClass.getConstructor(View.class);
            return constructor.newInstance(view);
        } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException | InstantiationException e) {
            throw new RuntimeException(e);
        }
    }

    public void populateViewHolder(T viewHolder, DocumentSnapshot model, int position) {
    }


    @Override
    public void onBindViewHolder(T viewHolder, int position) {

        // This fires only on the last row. With 10 items, position 9 gives 10 <= 10 and asks for
        // more, while position 8 gives 10 <= 9 and does not.
        if (mItems.size() <= position + 1) {
            if (mCanLoadMore && !mLoadingMore)
                loadMore(pagination);
        }

        populateViewHolder(viewHolder, mItems.get(position), position);
    }


    public void loadData(int pagination) {
        if (mQuery != null) {
            // The query is cut to the page size, and the listener stays live, delivering later
            // changes through onEvent.
            registration = mQuery.limit(pagination).addSnapshotListener(this);
        }
    }

    public void loadMore(int pag) {
    }

    int getIndexForKey(String key) {
        // Linear scan that returns the first row whose document id equals key. It throws rather
        // than returning -1, so onEvent can skip changes for documents it doesn't hold.
        int index = 0;
        for (DocumentSnapshot snapshot : mItems) {
            if (snapshot.getId().equals(key)) {
                return index;
            } else {
                index++;
            }
        }
        throw new IllegalArgumentException("Key not found");
    }

    @Override
    public void onEvent(QuerySnapshot documentSnapshots, FirebaseFirestoreException e) {
        if (documentSnapshots != null) {
            for (DocumentChange change : documentSnapshots.getDocumentChanges()) {
                try {
                    switch (change.getType()) {
                        case ADDED: {
                            int index;
                            // A change that reports a previous position is placed where that id
                            // already sits in mItems; otherwise it goes where the query reports.
                            if (change.getOldIndex() >= 0) {
                                index = getIndexForKey(change.getDocument().getId());
                            } else {
                                index = change.getNewIndex();
                            }
                            mItems.add(index, change.getDocument());
                            mLatestKey = change.getDocument().getId();
                            // Any arriving document ends the in-flight page load.
                            mLoadingMore = false;
                            notifyItemInserted(index);
                            break;
                        }
                        case MODIFIED: {
                            // The document moves to its new place in the query's order.
                            int oldIndex = getIndexForKey(change.getDocument().getId());
                            mItems.remove(oldIndex);
                            // Removing first shifts later rows up, so the new index applies to the
                            // list without the old entry: with old 0 and new 2, [A,B,C] becomes
                            // [B,C] and then [B,C,A].
                            mItems.add(change.getNewIndex(), change.getDocument());
                            notifyItemMoved(oldIndex, change.getNewIndex());
                            // The move only relocates the row; this change notice makes it rebind
                            // with the updated document.
                            notifyItemChanged(change.getNewIndex());
                            break;
                        }
                        case REMOVED: {
                            int index = getIndexForKey(change.getDocument().getId());
                            mItems.remove(index);
                            notifyItemRemoved(index);
                            break;
                        }
                    }
                } catch (IllegalArgumentException ig) {
                    // A document id missing from mItems skips only that one change, and the loop
                    // carries on with the rest.
                    ig.printStackTrace();
                }
            }
        }
    }


    public DocumentSnapshot getItem(int position) {
        return mItems.get(position);
    }

}
