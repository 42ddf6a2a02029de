// Stand-in for the Firebase Authentication sign-in result. The app only checks whether the task
// holding it succeeded, so it has no public members.
package com.google.firebase.auth;

public class AuthResult {

    private final FirebaseUser user;

    AuthResult(FirebaseUser user) {
        this.user = user;
    }

    @Override
    public String toString() {
        return "AuthResult(" + user + ")";
    }
}
