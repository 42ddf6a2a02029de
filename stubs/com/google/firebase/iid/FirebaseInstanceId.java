// Stand-in for the Firebase Instance ID service: the messaging token is a random string made once
// per app process. Members are only those the app calls.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private final String token = "stand-in-token-" + UUID.randomUUID();

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /** The same string on every call in this process. */
    public String getToken() {
        return token;
    }
}
