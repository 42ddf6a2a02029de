// Stand-in for Firebase Realtime Database's DatabaseError: a small in-memory working replacement, see README.
// The in-memory database never cancels a listener, so no instance is ever made; the type exists for
// the onCancelled signatures.
package com.google.firebase.database;

public final class DatabaseError {
    private DatabaseError() {
    }
}
