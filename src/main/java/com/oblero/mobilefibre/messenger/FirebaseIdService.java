/*
 * Extends FirebaseMessagingService and keeps only a log tag and a private method with an empty
 * body.
 */
package com.oblero.mobilefibre.messenger;

import com.google.firebase.messaging.FirebaseMessagingService;

public class FirebaseIdService extends FirebaseMessagingService {

    private static final String TAG = "FirebaseIDService";

    private void sendRegistrationToServer(String token) {

    }
}
