/*
 * Adapts a Firestore message query to a RecyclerView with paging, newest first, on top of
 * PaginationAdapter. loadData listens live to the newest page; onEvent applies its added, modified
 * and removed changes to mItems. loadMore then appends one-shot pages of older messages after the
 * last loaded one. A second listener on a chat document keeps mLastDate at the latest "lastseen"
 * time of anyone but the current user, and that listener is removed when the adapter leaves its
 * RecyclerView. getItemViewType picks one of four row layouts from whether a message has an image
 * and whether the current user sent it.
 */
package com.oblero.mobilefibre.messenger.adapters;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.oblero.mobilefibre.messenger.R;
import com.oblero.mobilefibre.messenger.model.Message;
import com.oblero.mobilefibre.messenger.model.User;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

public abstract class ChatAdapter<T extends RecyclerView.ViewHolder> extends PaginationAdapter<T> {

    /**
     * Null until the last-seen listener first reports a map with another user's entry, and null
     * again if a later update has none.
     */
    public Timestamp mLastDate;
    private final ListenerRegistration mLastSeenRegistration;

    protected ChatAdapter(Class<T> viewHolderClass, int layout, Query query, DocumentReference lastSeenReference){
        super(viewHolderClass, layout, query);

        // The registration is made in the constructor and lives until onDetachedFromRecyclerView
        // removes it, so an adapter that is never attached keeps listening.
        mLastSeenRegistration = lastSeenReference.addSnapshotListener(new EventListener<DocumentSnapshot>() {
            @Override
            public void onEvent(@Nullable DocumentSnapshot snapshot, @Nullable FirebaseFirestoreException e) {
                // The "lastseen" field is a map from a user key to a Timestamp. An error or a chat
                // without it changes nothing.
                Map<String , Object> lastSeenMap = snapshot == null ? null : (Map<String, Object>) snapshot.get("lastseen");
                if (lastSeenMap == null) {
                    return;
                }
                // The keys and values are copied in the same iteration order, so index i in both
                // lists belongs to the same map entry.
                List<Object> valueList = new ArrayList<>();
                List<String> keyList = new ArrayList<>();
                Set<Map.Entry<String,Object>> entrySet = lastSeenMap.entrySet();
                for(Map.Entry<String,Object> item:entrySet){
                    valueList.add(item.getValue());
                    keyList.add(item.getKey());
                }

                // The latest entry of anyone but the current user; null when there is none.
                Timestamp opponentTimestamp = null;
                // This finds the greatest Timestamp among the other users' entries. For example,
                // {current: t3, a: t1, b: t2} with t1 < t2 gives t2; a map holding only the
                // current user's key gives null.
                for (int i=0;i<valueList.size();i++){
                    if(!keyList.get(i).equals(User.currentKey())){
                        if(opponentTimestamp == null || opponentTimestamp.compareTo((Timestamp) valueList.get(i))<0){
                            opponentTimestamp = (Timestamp)valueList.get(i);
                        }
                    }
                }

                mLastDate = opponentTimestamp;
                // Every row is rebound, because mLastDate is one value shared by the whole list.
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onViewDetachedFromWindow(T holder) {
        super.onViewDetachedFromWindow(holder);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // After this, mLastDate no longer follows the chat document.
        mLastSeenRegistration.remove();
    }

    /**
     * Descending date order puts the newest message at index 0, so later pages extend the list
     * downward with older messages.
     */
    @Override
    public void loadData(int pagination) {
        // The first page is a live query, so later changes arrive through onEvent. Its
        // registration is removed with the data observer (PaginationAdapter).
        registration = mQuery.orderBy("date", Query.Direction.DESCENDING)
                .limit(pagination).addSnapshotListener(this);
    }

    @Override
    public void loadMore(final int pagination) {
        // Set here and cleared on success or failure; onEvent's ADDED case also clears it.
        mLoadingMore = true;

        // The last item in mItems is the oldest loaded message. startAfter on that snapshot
        // continues the same ordering just past it, so it requires mItems to be non-empty.
        mQuery.orderBy("date", Query.Direction.DESCENDING)
                .startAfter(mItems.get(mItems.size() - 1)).limit(pagination)
                .get().addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
            @Override
            public void onSuccess(QuerySnapshot snapshot) {
                int moreItems = 0;
                if (snapshot != null) {
                    int index = mItems.size();
                    for(DocumentSnapshot document: snapshot.getDocuments()) {
                        // A document whose id matches mLatestKey, ignoring case, is skipped; it
                        // still counts against the page limit but not toward moreItems.
                        if (mLatestKey.equalsIgnoreCase(document.getId())) {
                            continue;
                        }

                        mItems.add(index, document);
                        index = mItems.size();
                        // mLatestKey follows the last appended document, so it ends as the id of
                        // the oldest message loaded.
                        mLatestKey = mItems.get(mItems.size() - 1).getId();
                        moreItems++;
                    }
                    notifyItemRangeInserted(mItems.size() - moreItems, moreItems);
                }

                // Paging continues only after a full page. With pagination 20, a result of 20 new
                // documents keeps it on, while 12 documents, or 20 with one skipped, turns it off.
                mCanLoadMore = moreItems == pagination;
                mLoadingMore = false;
            }
        }).addOnFailureListener(error -> mLoadingMore = false);
    }

    @Override
    public void onEvent(QuerySnapshot snapshots, FirebaseFirestoreException e) {
        // An error brings no snapshot and changes nothing.
        if (snapshots == null) {
            return;
        }
        List<DocumentSnapshot> page = snapshots.getDocuments();
        for (DocumentChange item: snapshots.getDocumentChanges()) {
            switch (item.getType()) {
                case ADDED:
                    // For an ADDED change Firestore reports oldIndex as -1, so the new index is
                    // used. A message that becomes the newest has new index 0 and is inserted at
                    // the top.
                    int index = item.getOldIndex() >= 0 ? item.getOldIndex() : item.getNewIndex();
                    mLatestKey = item.getDocument().getId();
                    mItems.add(index, item.getDocument());
                    mLoadingMore = false;
                    notifyItemInserted(index);
                    break;
                case MODIFIED:
                    // MODIFIED and REMOVED find the row by document id rather than by the change's
                    // index, because mItems can hold more rows than the live page after loadMore.
                    index = getIndexForKey(item.getDocument().getId());
                    mItems.set(index, item.getDocument());
                    notifyItemChanged(index);
                    break;
                case REMOVED:
                    // A message older than the page's oldest was pushed off the full page by a
                    // newer one; it still exists and keeps its row.
                    if (!page.isEmpty() && ((Timestamp) item.getDocument().get("date"))
                            .compareTo((Timestamp) page.get(page.size() - 1).get("date")) < 0) {
                        break;
                    }
                    index = getIndexForKey(item.getDocument().getId());
                    mItems.remove(index);
                    notifyItemRemoved(index);
                    break;
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The row type comes from the Message view of the snapshot; the returned layout id itself
        // serves as the view type.
        Message message = getItem(position).toObject(Message.class);

        if (message != null && message.getImage_url() != null) {
            if (User.currentKey().equals(message.getUser_id())) {
                return R.layout.item_user_message_image;
            } else {
                return R.layout.item_opponent_message_image;
            }
        } else {
            if (User.currentKey().equals(message.getUser_id())) {
                return R.layout.user_message_item;
            } else {
                return R.layout.opponent_message_item;
            }
        }

    }

    /**
     * The item is appended without any notify call, so the caller has to tell the RecyclerView
     * about the change.
     */
    public void addItem(DocumentSnapshot item) {
        mItems.add(item);
    }
}
