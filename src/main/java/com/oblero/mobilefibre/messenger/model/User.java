/*
 * Maps documents in the users collection, gives static access to them, and keeps a cached instance
 * for the signed-in account. Instances compare, hash and test equal by userid alone, so a HashSet
 * treats two objects with the same userid as one user. Instance methods that query or write use
 * this object's userid, except UserDocuments, which filters on the signed-in uid. addFriend reads
 * the document first and then writes back the whole friends array.
 */
package com.oblero.mobilefibre.messenger.model;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Exclude;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;

public class User implements Comparator<User> {

    @Exclude
    private static User sShared;
    private String name, profile, userid, email;
    private List<String> contacts;
    private Date online;
    private List<DocumentReference> friends;

    public User() {
    }

    public User(String userid) {
        this.userid = userid;
    }

    public User(String userid, String displayName, String photoUrl, String email) {
        this.userid = userid;
        this.name = displayName;
        this.profile = photoUrl;
        this.email = email;
        // Uses the device clock at construction as the initial online time.
        this.online = new Date();
    }

    public static DocumentReference document(String key) {
        return FirebaseFirestore.getInstance().collection("users").document(key);
    }

    public static CollectionReference getCollection() {
        return FirebaseFirestore.getInstance().collection("users");
    }

    public static void updateProfile(String url, DocumentReference reference) {
        reference.update("profile", url);
    }
    public static String currentKey() {
        return FirebaseAuth.getInstance().getUid();
    }

    /**
     * Returns null while nobody is signed in. The cached instance, which holds only the uid, is
     * returned while that uid is the one signed in; another signed-in uid gets a new instance.
     */
    public static User current() {
        String uid = currentKey();
        if (sShared == null || !sShared.userid.equals(uid)) {
            sShared = uid == null ? null : new User(uid);
        }
        return sShared;
    }

    public Query getChats() {
        // Without a userid there is nothing to match against members, so callers get null instead
        // of a query.
        if (userid!=null)
            return Chat.getCollectionReference().whereArrayContains("members", userid);
        return null;
    }

    public static DocumentReference getReference(String id) {
        return FirebaseFirestore.getInstance().collection("users").document(id);
    }

    public void updateUserTime() {
        // Writes the device's current time to online; nothing happens while userid is unset.
        if (userid!=null)
            getReference(userid).update("online", new Timestamp(new Date()));
    }

    /**
     * Filters on the signed-in uid, not this object's userid, so every instance returns the same
     * query.
     */
    public Query UserDocuments()
    { return getCollection().whereEqualTo("userid", currentKey());}
    public String getName() {
        return name;
    }

    public void setName(String displayName) {
        this.name = displayName;
    }

    public String getProfile() {
        return profile;
    }

    public void setProfile(String photoUrl) {
        this.profile = photoUrl;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public List<String> getContacts() {
        return contacts;
    }

    public void setContacts(List<String> contacts) {
        this.contacts = contacts;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public Date getOnline() {
        return online;
    }

    public void setOnline(Date online) {
        this.online = online;
    }

    public List<DocumentReference> getFriends() {
        return friends;
    }

    public void setFriends(List<DocumentReference> friends) {
        this.friends = friends;
    }

    @Override
    public int compare(User self, User other) {
        // Both userids must be non-null. The ordering is plain String order, which agrees with
        // equals.
        return self.userid.compareTo(other.userid);
    }

    @Override
    public boolean equals(Object o) {
        // Two users are the same user when their userids are equal.
        return o instanceof User && Objects.equals(((User) o).userid, userid);
    }

    @Override
    public int hashCode() {
        // Agrees with equals, and a null userid hashes to 0.
        return Objects.hashCode(userid);
    }

    @Exclude
    public void addFriend(String userid, OnFriendListener onFriendListener) {
        // Reads this user's document, then replaces the whole "friends" array with that list plus
        // the new reference. Duplicates are not filtered, so adding the same user twice stores two
        // entries. If the document cannot be read or does not exist, nothing is added.
        getReference(this.userid).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(Task<DocumentSnapshot> task) {
                // Inside this callback the bare userid is the method parameter, the friend being
                // added, while User.this.userid names the user whose document is updated.
                DocumentReference friend = getReference(userid);
                User user = task.isSuccessful() ? task.getResult().toObject(User.class) : null;
                if (user == null) {
                    return;
                }
                List<DocumentReference> current = user.getFriends();
                // A user without a friends field yet starts from an empty list
                List<DocumentReference> friends = current == null ? new ArrayList<>() : new ArrayList<>(current);
                friends.add(friend);
                getReference(User.this.userid).update("friends", friends);
                // onAdded runs right after the write is issued, without waiting for it to finish
                // or checking whether it succeeded.
                if (onFriendListener!= null) {
                    onFriendListener.onAdded(friend);
                }
            }
        });
    }

    /**
     * Callback for addFriend, handed the reference that was appended.
     */
    public interface OnFriendListener {
        void onAdded(DocumentReference user);
    }
}
