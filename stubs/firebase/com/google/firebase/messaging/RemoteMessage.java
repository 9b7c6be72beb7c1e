/*
 * Stand-in for Firebase's RemoteMessage (the push service cannot be had here): a data message,
 * with only the member the app calls.
 */
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {

    private final Map<String, String> data;

    RemoteMessage(Map<String, String> data) {
        this.data = data;
    }

    public Map<String, String> getData() {
        return data;
    }
}
