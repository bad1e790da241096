/*
 * Shows the signed-in user's chats, newest first, as a paged Firestore list with pull-to-refresh
 * and an optional banner ad. onCreateView builds the paging adapter once and ties its lifecycle to
 * the fragment. The adapter binds each Chat to a ChatViewHolder that reports taps back here, and
 * its loading states drive the refresh spinner. Selecting a chat opens MessagesActivity and stamps
 * the current user's last-seen time on that chat. onStart and a swipe both reload the pages.
 */
package com.oblero.mobilefibre.messenger;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.paging.PagedList;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.firebase.ui.firestore.paging.FirestorePagingAdapter;
import com.firebase.ui.firestore.paging.FirestorePagingOptions;
import com.firebase.ui.firestore.paging.LoadingState;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.Query;
import com.oblero.mobilefibre.messenger.model.Chat;
import com.oblero.mobilefibre.messenger.model.User;
import com.oblero.mobilefibre.messenger.view.ChatViewHolder;

import java.util.Date;

public class RecentListFragment extends Fragment implements ChatViewHolder.ChatViewHolderListener, SwipeRefreshLayout.OnRefreshListener {

    private RecyclerView mList;
    /**
     * Kept across view re-creation so the same adapter is reused; it stays null when no user was
     * signed in during onCreateView.
     */
    private FirestorePagingAdapter mPagingAdapter;
    private SwipeRefreshLayout mRefreshLayout;
    private AdView mAdView;


    @Override
    public void onStart() {
        super.onStart();
        getActivity().setTitle(R.string.recent_tab_title);
        if (null != mPagingAdapter){
            // onCreateView runs before onStart, so the adapter is missing here only when no user
            // was signed in.
            mPagingAdapter.refresh();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView =  inflater.inflate(R.layout.fragment_recent_list, container, false);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());

        // Set up Layout Manager
        mList = rootView.findViewById(R.id.list);
        mList.setLayoutManager(layoutManager);
        mList.setItemAnimator(new DefaultItemAnimator());

        mRefreshLayout = rootView.findViewById(R.id.swiperefresh);
        mRefreshLayout.setOnRefreshListener(this);
        // The spinner shows until the adapter reports LOADED, FINISHED or ERROR.
        mRefreshLayout.setRefreshing(true);


        mAdView = rootView.findViewById(R.id.adView);
        // Ads are requested only when Config enables them; otherwise the banner is GONE and takes
        // no space.
        if (Config.isAdEnabled()) {
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.setVisibility(View.VISIBLE);
            mAdView.loadAd(adRequest);
        } else{
            mAdView.setVisibility(View.GONE);
        }

        // Load the current user's recent chats
        User user = User.current();
        if (null != user) {
            // Ordered by "date" descending, so the latest chat comes first.
            Query query = user.getChats().orderBy("date", Query.Direction.DESCENDING);
            if (null == mPagingAdapter) {
                // Initialize Query
                if (query != null) {

                    // Pages hold Config.getPagination() chats. The next page is fetched when the
                    // list is within 10 items of the end, and unloaded items get no placeholders.
                    PagedList.Config pagedConfig = new PagedList.Config.Builder()
                            .setEnablePlaceholders(false)
                            .setPrefetchDistance(10)
                            .setPageSize(Config.getPagination())
                            .build();

                    FirestorePagingOptions options = new FirestorePagingOptions.Builder<Chat>()
                            .setLifecycleOwner(this)
                            .setQuery(query, pagedConfig, Chat.parser())
                            .build();

                    mPagingAdapter = new FirestorePagingAdapter<Chat, ChatViewHolder>(options) {

                        @Override
                        public ChatViewHolder onCreateViewHolder(ViewGroup group, int viewType) {
                            // Inflate Chat
                            View itemView = LayoutInflater.from(group.getContext())
                                    .inflate(R.layout.item_chat, null);

                            return new ChatViewHolder(itemView);
                        }

                        @Override
                        protected void onBindViewHolder(ChatViewHolder viewHolder, int position, Chat chat) {
                            // Bind Chat to ChatViewHolder
                            viewHolder.showChat(chat);
                            // Each bound holder reports selection to this fragment's
                            // onChatSelected.
                            viewHolder.setSelectListener(RecentListFragment.this);

                        }

                        @Override
                        protected void onLoadingStateChanged(LoadingState state) {

                            switch (state) {
                                case LOADING_INITIAL:
                                    mRefreshLayout.setRefreshing(true);
                                    break;

                                case LOADED:
                                // LOADED and FINISHED fall through into ERROR, so all three hide
                                // the spinner.
                                case FINISHED:
                                    mRefreshLayout.setRefreshing(false);

                                case ERROR:
                                    mRefreshLayout.setRefreshing(false);
                                    break;

                                default:
                                    break;
                            }

                            // The superclass still receives every state after the spinner is
                            // updated.
                            super.onLoadingStateChanged(state);
                        }
                    };
                }
            }
            // A view made again shows the adapter kept from the last one.
            mList.setAdapter(mPagingAdapter);
        }

        return rootView;
    }

    @Override
    public void onChatSelected(View v,Chat chat) {
        MessagesActivity.start(getActivity(), chat.getId());

        // Writes the current time into the chat's "lastseen" map. The dotted field path
        // "lastseen.<key>" updates only the current user's entry and leaves other members' entries
        // in place.
        Chat.getReference(chat.getId()).update("lastseen." + User.currentKey(),new Timestamp(new Date())  );
    }


    @Override
    public void onRefresh() {
        // Reloads from the first page; LOADING_INITIAL then shows the spinner until loading ends.
        mPagingAdapter.refresh();
    }

}
