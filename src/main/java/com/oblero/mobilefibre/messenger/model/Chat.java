/*
 * Maps documents in the chats collection, with static helpers that build references to a chat, its
 * messages subcollection and the collection itself. A public no-argument constructor and
 * getter/setter pairs let Firestore convert documents into Chat objects. The parser then copies in
 * the document id, which isn't a stored field. The last_message map is read through getLMessage
 * and getLDate, which turn it into preview text and a date.
 */
package com.oblero.mobilefibre.messenger.model;

import android.util.Log;

import com.firebase.ui.firestore.SnapshotParser;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class Chat {

    private static final String TAG = "Chat";
    private String id;
    private Boolean direct = false;
    private List<String> members = new ArrayList<>();
    private String profile, name;
    private Map<String, Object> last_message;
    private Timestamp date;


    public Chat() {
    }

    /**
     * The creation time is stamped from the device clock at construction.
     */
    public Chat(boolean direct, List<String> members, String name, String profile, Map<String, Object> last_message) {
        this.direct = direct;
        this.name = name;
        this.members = members;
        this.profile = profile;
        this.last_message = last_message;
        date = Timestamp.now();
    }

    /**
     * Sorting the characters of both ids joined makes the result independent of argument order.
     * "ab" with "ca" and "ca" with "ab" both sort to "aabc", which is returned as "*aabc".
     */
    public static String getChatId(String myID, String userID) {
        char[] chars = myID.concat(userID).toCharArray();
        Arrays.sort(chars);
        return "*".concat(new String(chars));
    }

    public static SnapshotParser<Chat> parser() {
        return snapshot -> {
            Chat chat = snapshot.toObject(Chat.class);
            // toObject doesn't fill id, so it is copied from the snapshot.
            chat.setId(snapshot.getId());
            return chat;
        };
    }


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getProfile() {
        return profile;
    }

    public static DocumentReference getReference(String id) {
        Log.d(TAG, "getReference: "+id);
        return FirebaseFirestore.getInstance().collection("chats").document(id);
    }

    public static void updateProfile(String profile, DocumentReference reference) {
        // Writes only the profile field and leaves the rest untouched; a Firestore update fails if
        // the document doesn't exist.
        reference.update("profile", profile);
    }

    public void setProfile(String profile) {
        this.profile = profile;
    }

    public static CollectionReference getCollectionReference() {
        return FirebaseFirestore.getInstance().collection("chats");
    }

    public static CollectionReference getChatMessagesReference(String id) {
        return FirebaseFirestore.getInstance().collection("chats").document(id).collection("messages");
    }

    public Boolean getDirect() {
        return direct;
    }

    public void setDirect(Boolean direct) {
        this.direct = direct;
    }

    public List<String> getMembers() {
        return members;
    }

    public void setMembers(List<String> members) {
        this.members = members;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Map<String, Object> getLast_message() {
        return last_message;
    }

    public void setLast_message(Map<String, Object> last_message) {
        this.last_message = last_message;
    }

    public String getLMessage() {

        if (last_message != null) {
            // Non-empty text wins. An empty or missing message with an image_url present yields
            // the image label. Anything else, or no map at all, gives null. For example,
            // {message:"", image_url set} returns the image label.
            if (last_message.get("message") != null && last_message.get("message").toString().length() > 0) {
                return (String) last_message.get("message");
            } else if (last_message.get("image_url") != null) {
                return "image \uD83C\uDFDE";
            }
        }
        return null;
    }

    public Date getLDate() {
        if (last_message != null) {
            // The stored date must be a Firestore Timestamp, and it is converted to a
            // java.util.Date.
            if (last_message.get("date") != null)
                return ((Timestamp) last_message.get("date")).toDate();
        }
        return null;
    }

    public Timestamp getDate() {
        return date;
    }

    public void setDate(Timestamp time) {
        this.date = time;
    }
}
