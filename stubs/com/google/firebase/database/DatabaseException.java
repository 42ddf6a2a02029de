// Stand-in for Firebase Realtime Database's DatabaseException: a small in-memory working replacement, see README.
// Thrown when a stored value can't be converted to the requested type.
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {
    public DatabaseException(String message) {
        super(message);
    }
}
