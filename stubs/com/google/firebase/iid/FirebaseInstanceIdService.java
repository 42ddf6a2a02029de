// Stand-in for the Firebase Instance ID token-refresh service: the stand-in token never changes,
// so nothing calls onTokenRefresh unless whoever starts the service does. Members are only those
// the app calls or overrides.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    /** Not a bound service. */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Called when the token changes; does nothing unless overridden. */
    public void onTokenRefresh() {
    }
}
