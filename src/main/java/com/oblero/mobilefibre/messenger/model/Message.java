package com.oblero.mobilefibre.messenger.model;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentReference;
import com.oblero.mobilefibre.messenger.Const;

/**
 * Model of a document in "chats/{id}/messages". The no-arg constructor and getter/setter pairs let
 * Firestore's toObject map the fields.
 */
public class Message {

    private String message, image_url, user_id;
    private Timestamp date;

    public Message() {
    }

    public Message(String message, String userId) {
        this.message = message;
        this.user_id = userId;
        // A new message is stamped with the current time.
        date = Timestamp.now();
    }

    /**
     * Adds an image message from the signed-in user to the given chat's messages.
     */
    public static void uploadImageMessage(String imageUrl, DocumentReference chat) {
        Message message = new Message(null, User.currentKey());
        message.setImage_url(imageUrl);
        chat.collection(Const.kMessagesKey).add(message);
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getImage_url() {
        return image_url;
    }

    public void setImage_url(String image_url) {
        this.image_url = image_url;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public Timestamp getDate() {
        return date;
    }

    public void setDate(Timestamp date) {
        this.date = date;
    }
}
