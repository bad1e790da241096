/*
 * Shows a user's profile picture alone in a row: bind converts the snapshot to a User, and
 * showContact loads that user's profile image, circle-cropped, with a round placeholder while it
 * loads.
 */
package com.oblero.mobilefibre.messenger.view;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.firebase.firestore.DocumentSnapshot;
import com.oblero.mobilefibre.messenger.R;
import com.oblero.mobilefibre.messenger.model.User;

public class UserImageViewHolder extends RecyclerView.ViewHolder {


    private final ImageView profileImage;
    public UserImageViewHolder(View itemView) {
        super(itemView);
        profileImage = itemView.findViewById(R.id.image_profile);
    }



    /**
     * The snapshot must be of an existing user document, since the converted user's profile is
     * read without a null check.
     */
    public void bind(DocumentSnapshot contactSnapshot){
        User user = contactSnapshot.toObject(User.class);
        showContact(user);

    }

    private void showContact(User user) {
        //Glide
        Glide.with(itemView.getContext()).load(user.getProfile())
                .apply(RequestOptions.circleCropTransform())
                .apply(RequestOptions.placeholderOf(R.mipmap.placeholder_round))
                .into(profileImage);
    }
}
