/*
 * Shows either a phone contact or a registered user in a list row and turns taps into selection,
 * chat opening or an email invitation. The two showContact overloads set isRegistered, which
 * onClick uses to pick the path. For a registered user, a live listener on the user's document
 * keeps mUserSnapshot current. That snapshot is what the check button passes to
 * OnSelectedListener, what a row tap passes to OnClickedListener, and what openChat uses to find
 * or create the direct chat. A tap on an unregistered contact instead opens an email chooser with
 * an invitation link.
 */
package com.oblero.mobilefibre.messenger.view;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.util.ArrayMap;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QuerySnapshot;
import com.oblero.mobilefibre.messenger.MessagesActivity;
import com.oblero.mobilefibre.messenger.R;
import com.oblero.mobilefibre.messenger.model.Chat;
import com.oblero.mobilefibre.messenger.model.Contact;
import com.oblero.mobilefibre.messenger.model.User;

import java.util.Arrays;

import javax.annotation.Nullable;

public class ContactViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, EventListener<QuerySnapshot> {


    private final ImageView profileImage;
    private final TextView mContactName;
    private final TextView mContactEmail;
    private final ImageButton mContactCheckButton;
    private OnSelectedListener mOnSelectedListener;
    private OnClickedListener mOnClickedListener;
    /**
     * Tick state of the check button; bind(User) resets it only when the user differs from the one
     * shown before.
     */
    private boolean mChecked = false;
    private Contact mContact;
    private User mUser;
    /**
     * Snapshot passed to both listeners and to openChat; set from the contact for contact rows and
     * from the live listener for user rows.
     */
    private DocumentSnapshot mUserSnapshot;
    /**
     * Live listener on the shown user's document; at most one is held, since showContact(User)
     * removes the old one before adding a new one.
     */
    private ListenerRegistration mRegistration;
    /**
     * Set by each bind call: selectable rows open a chat on a row tap instead of calling
     * OnClickedListener.
     */
    private boolean mIsSelectable = false;

    public ContactViewHolder(View itemView) {
        super(itemView);
        profileImage = itemView.findViewById(R.id.image_profile);
        mContactName = itemView.findViewById(R.id.text_contact_name);
        mContactEmail = itemView.findViewById(R.id.contact_email);
        mContactCheckButton = itemView.findViewById(R.id.contact_check_button);
        if (mIsSelectable) {
            mContactCheckButton.setOnClickListener(this);
            mContactCheckButton.setVisibility(View.GONE);
        }
    }

    /**
     * Binds a phone contact; a null contact leaves the holder unchanged. Selectable rows send
     * check-button taps to onClick, others hide the button.
     */
    public void bind(Contact contact, Context context,
                     OnSelectedListener selectedListener, OnClickedListener onClickedListener, boolean isSelectable) {
        if (contact != null) {
            mContact = contact;
            showContact(contact, context);
            mOnSelectedListener = selectedListener;
            mOnClickedListener = onClickedListener;
            mIsSelectable = isSelectable;
            if (mIsSelectable) {
                mContactCheckButton.setOnClickListener(this);
            } else {
                mContactCheckButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Binds a registered user. A null user leaves the holder unchanged. Unlike the contact
     * overload, the row's click listener is set here rather than in showContact. A holder that
     * showed another user drops that user's tick and snapshot.
     */
    public void bind(User user, Context context,
                     OnSelectedListener selectedListener, OnClickedListener onClickedListener, boolean isSelectable) {
        if (user != null) {
            if (!user.equals(mUser)) {
                mChecked = false;
                mContactCheckButton.setImageResource(R.drawable.ic_check_off);
                mUserSnapshot = null;
            }
            mUser = user;
            showContact(mUser, context);
            mOnSelectedListener = selectedListener;
            mOnClickedListener = onClickedListener;
            mIsSelectable = isSelectable;
            itemView.setOnClickListener(this);
            if (mIsSelectable) {
                mContactCheckButton.setOnClickListener(this);
            } else {
                mContactCheckButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Chooses the tap path in onClick: true after showContact(User), false after
     * showContact(Contact).
     */
    private boolean isRegistered = false;

    /**
     * Contact rows always count as unregistered, so tapping them starts the email invitation.
     * mUserSnapshot comes from the contact's user snapshot, and the picture is always the round
     * placeholder.
     */
    private void showContact(Contact contact, Context context) {
        mContactName.setText(contact.getName());
        mContactEmail.setText(contact.getEmail());
        isRegistered = false;
        itemView.setOnClickListener(this);

        mUserSnapshot = contact.getUserSnapshot();

        //Glide
        Glide.with(context).load(R.mipmap.placeholder_round)
                .apply(RequestOptions.circleCropTransform())
                .apply(RequestOptions.placeholderOf(R.mipmap.placeholder_round))
                .into(profileImage);
    }

    /**
     * Marks the row as registered. mUserSnapshot is kept current by a live listener on the user's
     * document, which replaces the listener of the holder's previous user; until its first event
     * arrives, mUserSnapshot is null for a newly shown user and taps on the row are ignored.
     */
    private void showContact(User user, Context context) {
        // The name view is checked alongside the user; if either is null, the row and the listener
        // are left as they were.
        if (user != null && mContactName != null) {
            mContactName.setText(user.getName());
            mContactEmail.setText(user.getEmail());
            Glide.with(context).load(user.getProfile())
                    .apply(RequestOptions.circleCropTransform())
                    .apply(RequestOptions.placeholderOf(R.mipmap.placeholder_round))
                    .into(profileImage);
            if (mRegistration != null) {
                mRegistration.remove();
            }
            mRegistration = User.document(user.getUserid()).addSnapshotListener(new EventListener<DocumentSnapshot>() {
                @Override
                public void onEvent(@Nullable DocumentSnapshot documentSnapshot, @Nullable FirebaseFirestoreException e) {
                    // Every event overwrites the snapshot, including one that arrives as null
                    // together with an error.
                    mUserSnapshot = documentSnapshot;
                }
            });
            isRegistered = true;
        }
    }

    @Override
    public void onEvent(@Nullable QuerySnapshot queryDocumentSnapshots, @Nullable FirebaseFirestoreException e) {

    }

    @Override
    public void onClick(View view) {
        if (isRegistered) {
            if (mUserSnapshot == null) {
                return;
            }
            //select case
            if (view.getId() == R.id.contact_check_button) {
                if (mChecked) {
                    mContactCheckButton.setImageResource(R.drawable.ic_check_off);
                    mChecked = false;
                    mOnSelectedListener.onSelected(getAdapterPosition(), false, mUserSnapshot);
                } else {
                    mContactCheckButton.setImageResource(R.drawable.ic_check_on);
                    mChecked = true;
                    mOnSelectedListener.onSelected(getAdapterPosition(), true, mUserSnapshot);
                }
            } else {
                // Any other tap: selectable rows open the direct chat themselves, and
                // non-selectable rows hand the position and snapshot to OnClickedListener.
                if (mIsSelectable) {
                    openChat(mUserSnapshot);
                } else {
                    mOnClickedListener.onClicked(getAdapterPosition(), mUserSnapshot);
                }
            }

        } else {
            //email invitation
            Intent email_intent = new Intent(Intent.ACTION_SEND);
            String appLink = "http://" + view.getContext().getString(R.string.app_domain)
                    + "/" + User.currentKey();

            // The rfc822 type limits the chooser to apps that handle email.
            email_intent.setType("message/rfc822");

            // String.valueOf turns a null email into the text "null" rather than throwing.
            String cEmail = String.valueOf(mContact.getEmail());
            email_intent.putExtra(Intent.EXTRA_EMAIL, new String[]{cEmail});
            email_intent.putExtra(Intent.EXTRA_SUBJECT, view.getContext().getString(R.string.furfur_invitation_subject));
            email_intent.putExtra(Intent.EXTRA_TEXT, view.getContext().getString(R.string.furfur_invitation_body, appLink));

            try {
                // If startActivity throws ActivityNotFoundException, a short toast warns instead
                // of opening anything.
                view.getContext().startActivity(Intent.createChooser(email_intent,
                        itemView.getResources().getString(R.string.messenger_invitation_title)));
            } catch (ActivityNotFoundException e) {
                Toast.makeText(view.getContext(), R.string.no_email_clients_warning, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Finds the direct chat between the current user and the contact under the id Chat.getChatId
     * builds from their two keys. If the chat exists it opens in MessagesActivity; if not, it is
     * created first.
     */
    public void openChat(DocumentSnapshot contactSnapshot) {
        DocumentReference chatRef = Chat.getReference(Chat.getChatId(User.currentKey(), contactSnapshot.getId()));
        // A failed lookup opens nothing and says so.
        chatRef.get().addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Toast.makeText(itemView.getContext(), R.string.chat_create_fail, Toast.LENGTH_SHORT).show();
            }
        }).addOnSuccessListener(documentSnapshot -> {
            // exists() separates a found chat from an empty snapshot at that id.
            if (documentSnapshot.exists()) {
                MessagesActivity.start(itemView.getContext(), documentSnapshot.getId());
            } else {
                //create new chat.
                Chat chat = new Chat(true,
                        Arrays.asList(User.currentKey(), contactSnapshot.getId()),
                        "ChatName", "", new ArrayMap<>());
                // The new chat is stored under the looked-up id, so the next tap finds and opens it.
                chatRef.set(chat)
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                //start chatActivity
                                MessagesActivity.start(itemView.getContext(), chatRef.getId());
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                Toast.makeText(itemView.getContext(), R.string.chat_create_fail, Toast.LENGTH_SHORT).show();
                            }
                        });
            }
        });
    }

    /**
     * Used for taps on registered, non-selectable rows, with the adapter position and the user's
     * latest snapshot.
     */
    public interface OnClickedListener {
        void onClicked(int position, DocumentSnapshot contactSnapshot);
    }

    /**
     * selected is the state after the toggle. contactSnapshot is the user's document as the row's
     * listener last delivered it.
     */
    public interface OnSelectedListener {
        void onSelected(int position, boolean selected, DocumentSnapshot contactSnapshot);
    }
}
