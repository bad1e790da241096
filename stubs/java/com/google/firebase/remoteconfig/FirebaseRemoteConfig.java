// Replacement for Firebase Remote Config's FirebaseRemoteConfig (working replacement): nothing is
// fetched; values are the in-app defaults from a <defaultsMap> XML resource, one config per
// FirebaseApp object. A key with no (usable) value reads as 0 or false.
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import com.google.firebase.FirebaseApp;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static final String TAG = "FirebaseRemoteConfig";
    private static final Map<FirebaseApp, FirebaseRemoteConfig> INSTANCES =
            Collections.synchronizedMap(new IdentityHashMap<>());

    private final Context context;
    /** Replaced as a whole by setDefaults, never changed in place. */
    private volatile Map<String, String> values = Collections.emptyMap();

    private FirebaseRemoteConfig(FirebaseApp app) {
        context = app.getApplicationContext();
    }

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCES.computeIfAbsent(FirebaseApp.getInstance(), FirebaseRemoteConfig::new);
    }

    /**
     * Replaces the defaults with the entries of an XML resource shaped
     * {@code <defaultsMap><entry><key>k</key><value>v</value></entry>...</defaultsMap>}. If the XML
     * is malformed, the entries read before the error are kept.
     */
    public void setDefaults(int resourceId) {
        Map<String, String> parsed = new HashMap<>();
        try (XmlResourceParser parser = context.getResources().getXml(resourceId)) {
            String tag = null;
            String key = null;
            String value = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT;
                    event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                    if ("entry".equals(tag)) {
                        key = null;
                        value = null;
                    }
                } else if (event == XmlPullParser.TEXT) {
                    if ("key".equals(tag)) {
                        key = parser.getText().trim();
                    } else if ("value".equals(tag)) {
                        value = parser.getText();
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    if ("entry".equals(parser.getName()) && key != null && value != null) {
                        parsed.put(key, value);
                    }
                    tag = null;
                }
            }
        } catch (XmlPullParserException | IOException e) {
            Log.w(TAG, "Could not read all defaults from resource " + resourceId, e);
        }
        values = Collections.unmodifiableMap(parsed);
    }

    /** The value as a long; 0 if there is none or it is not a whole number. */
    public long getLong(String key) {
        String value = values.get(key);
        if (value == null) {
            return 0L;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /** True for "true", "1", "yes" or "on" (any case); false for anything else or no value. */
    public boolean getBoolean(String key) {
        String value = values.get(key);
        if (value == null) {
            return false;
        }
        switch (value.trim().toLowerCase(Locale.ROOT)) {
            case "true", "1", "yes", "on":
                return true;
            default:
                return false;
        }
    }
}
