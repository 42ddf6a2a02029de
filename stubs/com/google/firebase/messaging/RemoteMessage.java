// Stand-in for a Firebase Cloud Messaging message: just its data payload.
// Members are only those the app calls, plus a constructor for whoever delivers one.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final Map<String, String> data;

    /** A message with a copy of the given data payload (null gives an empty payload). */
    public RemoteMessage(Map<String, String> data) {
        this.data = data == null
                ? Collections.<String, String>emptyMap()
                : Collections.unmodifiableMap(new HashMap<>(data));
    }

    /** The data payload; never null. */
    public Map<String, String> getData() {
        return data;
    }
}
