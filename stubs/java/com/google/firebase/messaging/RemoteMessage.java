// Stand-in for Firebase Cloud Messaging's RemoteMessage (firebase-messaging): one push message,
// its sender and its data map.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    private final String from;
    private final Map<String, String> data;

    /**
     * Built from the extras the push service delivers: "from" names the sender, keys starting
     * with "google." or "gcm." belong to the service, and every other String value is data.
     */
    public RemoteMessage(Bundle extras) {
        from = extras.getString("from");
        Map<String, String> map = new HashMap<>();
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            if (value instanceof String && !key.equals("from")
                    && !key.startsWith("google.") && !key.startsWith("gcm.")) {
                map.put(key, (String) value);
            }
        }
        data = Collections.unmodifiableMap(map);
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        return data;
    }
}
