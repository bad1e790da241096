/*
 * Fills one row of the chat list from a Chat and forwards taps on it. showChat sets the date and
 * last-message text, then picks the title and picture. A two-member chat without its own profile
 * borrows the other member's name and picture from their user document, which is fetched
 * asynchronously. Every other chat uses its own name and profile. mChat holds the chat last shown:
 * the async answer checks it so a row rebound meanwhile is not redrawn, and onClick passes it to
 * the listener set with setSelectListener.
 */
package com.oblero.mobilefibre.messenger.view;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.oblero.mobilefibre.messenger.Const;
import com.oblero.mobilefibre.messenger.R;
import com.oblero.mobilefibre.messenger.model.Chat;
import com.oblero.mobilefibre.messenger.model.User;

/*
 * ViewHolder for a [Chat] row in the chat list.
 */
public class ChatViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private static final String TAG = "ContactViewHolder";

    private final ImageView mChatImage;
    private final TextView mNameText;
    private final TextView mLastMessage;
    private final TextView messageTimeStamp;
    private final TextView messagesCounter;
    private ListenerRegistration mRegistration;
    private ChatViewHolderListener mListener;
    private Chat mChat;
    private Timestamp mLastSeen;

    public void showChat(Chat chat) {
        // Stored before the null check, so a null chat clears mChat and a later tap reports null.
        mChat = chat;
        if (chat == null) {
            return;
        }
        Context context = itemView.getContext();
        String chatId = chat.getId();

        // The date and last-message text are set before the member-count branch, so they apply to
        // direct and group chats alike. With no last message the date is blank, and the previous
        // text stays on a recycled row.
        String dateText = mChat.getLDate() == null ? "" : Const.dmFormat.format(mChat.getLDate());
        messageTimeStamp.setText(dateText);
        if (mChat.getLast_message() != null) {
            mLastMessage.setText(mChat.getLMessage());
        }
        // Exactly two members counts as a direct chat; one, three or more members take the group
        // branch.
        if (chat.getMembers().size() == 2) {
            // Only a direct chat with a null or empty profile of its own looks up the other
            // member; otherwise its stored name and picture are used.
            if (chat.getProfile() == null || chat.getProfile().isEmpty()) {
                for (String userId : chat.getMembers()) {
                    // Each member other than the current user starts a lookup, so two distinct
                    // members give one lookup; if no member differs, nothing runs and the row
                    // keeps its previous name and picture.
                    if (!userId.equals(User.currentKey())) {
                        // The answer is dropped if the holder shows another chat by then, or
                        // if that member has no user document.
                        User.getReference(userId).get().addOnSuccessListener(documentSnapshot -> {
                            User user = documentSnapshot.toObject(User.class);
                            if (mChat != chat || user == null) {
                                return;
                            }
                            //profile pic
                            Glide.with(context).load(user.getProfile())
                                    .apply(RequestOptions.circleCropTransform())
                                    .apply(RequestOptions.placeholderOf(R.mipmap.placeholder_round))
                                    .into(mChatImage);
                            mNameText.setText(user.getName());
                        }).addOnFailureListener(Throwable::printStackTrace);
                    }
                }
            } else {
                mNameText.setText(chat.getName());
                Glide.with(context).load(chat.getProfile())
                        .apply(RequestOptions.circleCropTransform())
                        .apply(RequestOptions.placeholderOf(R.mipmap.placeholder_round))
                        .into(mChatImage);
            }
        } else {
            //group
            //profile pic
            Glide.with(context).load(chat.getProfile())
                    .apply(RequestOptions.circleCropTransform())
                    .apply(RequestOptions.placeholderOf(R.mipmap.placeholder_round))
                    .into(mChatImage);
            mNameText.setText(chat.getName());
        }
        // Runs for every non-null chat, whichever branch set the title.
        loadLastMessage(chatId);

    }

    public ChatViewHolder(View itemView) {
        super(itemView);
        mChatImage = itemView.findViewById(R.id.image_chat);
        mNameText = itemView.findViewById(R.id.text_contact_name);
        mLastMessage = itemView.findViewById(R.id.text_message);
        messageTimeStamp = itemView.findViewById(R.id.text_time_stamp);
        messagesCounter = itemView.findViewById(R.id.counter);
        // The whole row is the tap target, handled by onClick.
        itemView.setOnClickListener(this);
    }


    private void loadLastMessage(String chatId) {
        // Orders the chat's messages by last_message.date, newest first, and keeps at most one.
        Query query = FirebaseFirestore.getInstance().collection("chats").document(chatId).collection("messages")
                .orderBy("last_message.date", Query.Direction.DESCENDING).limit(1);
        if (mRegistration != null) {
            mRegistration.remove();
        }
    }


    @Override
    public void onClick(View v) {
        // setSelectListener must have been called before the first tap, since the listener is used
        // without a check.
        mListener.onChatSelected(v, mChat);
    }

    public void setSelectListener(ChatViewHolderListener chatViewHolderListener) {
        mListener = chatViewHolderListener;
    }


    /**
     * Receives the tapped row view and the chat last given to showChat.
     */
    public interface ChatViewHolderListener {
        public void onChatSelected(View v, Chat chat);
    }
}
