package com.oblero.mobilefibre.messenger.model;

import com.google.firebase.firestore.DocumentSnapshot;

/**
 * An entry of the device's address book: one name and one email.
 */
public class Contact {

    private String name, email;

    public Contact() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * Always null: a contact whose email matches a registered user is shown as that User instead
     * (ContactsAdapter), so a Contact row never has a user document.
     */
    public DocumentSnapshot getUserSnapshot() {
        return null;
    }
}
