// Stand-in for Firebase Realtime Database's OnDisconnect: a small in-memory working replacement, see README.
// The in-process database never disconnects, so the queued value is only kept, never applied.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class OnDisconnect {
    private Object queued;

    OnDisconnect() {
    }

    public Task<Void> setValue(Object value) {
        queued = Values.normalize(value);
        return Tasks.forResult(null);
    }
}
