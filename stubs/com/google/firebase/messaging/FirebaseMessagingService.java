// Stand-in for the Firebase Cloud Messaging receiving service: no messages arrive from outside;
// whoever starts or binds it can hand one to onMessageReceived. Members are only those the app
// calls or overrides.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    /** Not a bound service. */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Called with each incoming message; does nothing unless overridden. */
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }
}
