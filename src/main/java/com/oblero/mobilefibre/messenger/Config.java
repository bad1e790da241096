/*
 * Reads tunable values from Firebase Remote Config on each call, so the results reflect whatever
 * values are active at that moment.
 */
package com.oblero.mobilefibre.messenger;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

public final class Config {

    final static String SUPPORT = "https://www.messenger-app.example/contact-us";
    final static String TERMS = "https://www.messenger-app.example/site-pages/eula";

    public static int getPagination() {
        // The cast to int keeps only the low 32 bits of the long value.
        return (int) FirebaseRemoteConfig.getInstance().getLong("pref_pagination");
    }

    public static Boolean isAdEnabled() {
        return FirebaseRemoteConfig.getInstance().getBoolean("admob_enabled");
    }

    public static int getJPEGImageQuality() {
        return (int) FirebaseRemoteConfig.getInstance().getLong("image_quality");
    }
}
