/*
 * Stand-in for Firebase's FirebaseInstanceId (the push service cannot be had here): only the
 * members the app calls. Like the SDK on a device, it makes the token once and keeps it in the
 * app's private preferences, so every later read gives the same token.
 */
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final String PREFERENCES = "com.google.firebase.iid";
    private static final String KEY_TOKEN = "token";
    private static FirebaseInstanceId instance;

    private final Context context;

    private FirebaseInstanceId(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Called by the stand-in services when they start, as the SDK initialises with the app. */
    static synchronized void attach(Context context) {
        if (instance == null) {
            instance = new FirebaseInstanceId(context);
        }
    }

    public static synchronized FirebaseInstanceId getInstance() {
        return instance;
    }

    public synchronized String getToken() {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String token = preferences.getString(KEY_TOKEN, null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            preferences.edit().putString(KEY_TOKEN, token).commit();
        }
        return token;
    }
}
