// Stand-in for the Firebase Authentication user record: an account held in memory by
// FirebaseAuth. Members are only those the app calls.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUser {

    private final String uid;
    private final String email;

    FirebaseUser(String uid, String email) {
        this.uid = uid;
        this.email = email;
    }

    /** The account's id, generated once when it was created. */
    public String getUid() {
        return uid;
    }

    /** No mail leaves the device: the task succeeds at once. */
    public Task<Void> sendEmailVerification() {
        return Tasks.forResult(null);
    }

    @Override
    public String toString() {
        return "FirebaseUser(" + uid + ", " + email + ")";
    }
}
