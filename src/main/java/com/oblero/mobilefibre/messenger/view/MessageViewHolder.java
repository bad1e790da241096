/*
 * Shows one chat message in a row using two fetches. bind resets the row and fetches the message
 * document; onSuccess turns the answer into a Message for showMessage. showMessage then fetches
 * the sender's user document and only after that fills text, date, image, sender name and picture,
 * plus a check icon for the current user's own messages. mMessageRef and mMessage record what the
 * row should show, so answers for an earlier binding are dropped.
 */
package com.oblero.mobilefibre.messenger.view;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.QuerySnapshot;
import com.oblero.mobilefibre.messenger.Const;
import com.oblero.mobilefibre.messenger.R;
import com.oblero.mobilefibre.messenger.model.Message;
import com.oblero.mobilefibre.messenger.model.User;

import javax.annotation.Nullable;

/**
 * The holder itself receives the message document fetched by bind.
 */
public class MessageViewHolder extends RecyclerView.ViewHolder implements OnSuccessListener<DocumentSnapshot>, EventListener<QuerySnapshot> {
    private static final String TAG = "MessageViewHolder";

    private final ImageView mImageProfile;
    private final TextView mTextMessage;
    private final TextView mTextDate;
    private final ImageView mMessageImage;
    private final TextView mUserName;
    private final Context mContext;
    private final ImageView mIconMessageCheck;
    private DocumentReference mMessageRef;
    /**
     * Compared with the dates of the current user's messages to show or hide the check icon;
     * replaced on each bind.
     */
    private Timestamp lastCheck;
    private Message mMessage;
    /**
     * Sender of the message last shown; after a failed lookup it holds a user built from the id
     * alone.
     */
    User user;

    public MessageViewHolder(View itemView) {
        super(itemView);
        mImageProfile = itemView.findViewById(R.id.image_profile);
        mTextMessage = itemView.findViewById(R.id.text_message);
        mTextDate = itemView.findViewById(R.id.text_date);
        mIconMessageCheck = itemView.findViewById(R.id.icon_message_check);
        mContext = itemView.getContext();
        mMessageImage = itemView.findViewById(R.id.tv_message);
        mUserName = itemView.findViewById(R.id.text_username);
    }


    public void bind(DocumentReference ref, Timestamp checkDate) {
        // Resetting picture and text first keeps a recycled row from showing the previous message
        // while the fetch is pending.
        mImageProfile.setImageResource(R.mipmap.ic_launcher_round);
        if (mTextMessage != null) {
            mTextMessage.setText("");
        }
        // Stored before the fetch starts, so onSuccess can compare the answer against it.
        mMessageRef = ref;
        mMessageRef.get().addOnSuccessListener(this);
        lastCheck = checkDate;
    }

    //show a message and user profile.
    public void showMessage(Message messageModel) {

        // A null model, such as toObject gives for a missing document, leaves the row as bind
        // reset it.
        if (messageModel == null) {
            return;
        }
        // Text, date, image, check icon and name are all set only after the sender's user document
        // arrives, and only if the row still shows this message by then. A sender that cannot be
        // read shows the placeholder picture and no name.
        mMessage = messageModel;
        User.getReference(messageModel.getUser_id()).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(Task<DocumentSnapshot> task) {
                if (mMessage != messageModel) {
                    return;
                }
                user = task.isSuccessful() ? task.getResult().toObject(User.class) : null;
                if (user == null) {
                    user = new User(messageModel.getUser_id());
                }

                Glide.with(itemView.getContext()).load(user.getProfile())
                        .apply(RequestOptions.circleCropTransform())
                        .apply(RequestOptions.placeholderOf(R.mipmap.placeholder))
                        .into(mImageProfile);
                if (mTextMessage != null) {
                    mTextMessage.setText(messageModel.getMessage());
                }
                // The date uses hmaFormat and is blank when missing.
                mTextDate.setText(messageModel.getDate() == null ? "" : Const.hmaFormat.format(messageModel.getDate().toDate()));
                if (messageModel.getImage_url() != null) {
                    if (mMessageImage != null) {
                        // The attached image is fit-centered with 24-pixel rounded corners.
                        Glide.with(itemView.getContext()).load(messageModel.getImage_url())
                                .apply(RequestOptions.fitCenterTransform())
                                .apply(RequestOptions.bitmapTransform(new RoundedCorners(24)))
                                .apply(RequestOptions.placeholderOf(R.mipmap.placeholder))
                                .into(mMessageImage);
                    }
                }

                // Only the current user's messages change the check icon; for other senders its
                // visibility is left as it was.
                if (messageModel.getUser_id().equals(User.currentKey())) {
                    // The icon shows only when lastCheck is strictly later than the message date,
                    // e.g. lastCheck 10:05 and a message at 10:00 shows it; equal times, or either
                    // time missing, hide it.
                    if (lastCheck != null && messageModel.getDate() != null
                            && lastCheck.compareTo(messageModel.getDate()) > 0) {
                        mIconMessageCheck.setVisibility(View.VISIBLE);
                    } else {
                        mIconMessageCheck.setVisibility(View.GONE);
                    }
                }
                if (mUserName != null) {
                    mUserName.setText(user.getName());
                }
            }
        });
    }


    @Override
    public void onSuccess(DocumentSnapshot documentSnapshot) {
        // A row rebound to another message meanwhile ignores the earlier message's document.
        if (!documentSnapshot.getReference().equals(mMessageRef)) {
            return;
        }
        showMessage(documentSnapshot.toObject(Message.class));
    }

    @Override
    public void onEvent(@Nullable QuerySnapshot value, @Nullable FirebaseFirestoreException error) {

    }


}
