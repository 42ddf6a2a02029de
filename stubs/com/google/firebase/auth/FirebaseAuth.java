// Stand-in for the Firebase Authentication sign-in service: accounts live in memory, in this
// app process only, and start empty. Members are only those the app calls.
package com.google.firebase.auth;

import android.app.ActivityThread;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * E-mail and password accounts kept in memory. One instance per running Application: a new
 * Application (a new app process, or a new Robolectric test) starts with no accounts, nobody
 * signed in and no listeners.
 *
 * Sign-in and account creation finish at once: the returned Task is already complete, and each
 * auth-state listener is called on the main thread, posted through a Handler.
 */
public class FirebaseAuth {

    /** Told of the signed-in user on registration and after each sign-in and sign-out. */
    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    private static FirebaseAuth instance;
    private static Object instanceOwner;

    /** Password of each account, keyed by the lower-cased e-mail. */
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, FirebaseUser> users = new HashMap<>();
    private final CopyOnWriteArrayList<AuthStateListener> listeners = new CopyOnWriteArrayList<>();
    private volatile FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        Object owner = ActivityThread.currentApplication();
        if (instance == null || (owner != null && owner != instanceOwner)) {
            instance = new FirebaseAuth();
            instanceOwner = owner;
        }
        return instance;
    }

    /** The signed-in user, or null when signed out. */
    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /**
     * Creates the account and signs it in. Fails, leaving the current user as it was, when the
     * e-mail already has an account or either string is empty.
     */
    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (isEmpty(email) || isEmpty(password)) {
            return Tasks.forException(new Exception("The e-mail address and the password must not be empty."));
        }
        String key = key(email);
        FirebaseUser user;
        synchronized (this) {
            if (passwords.containsKey(key)) {
                return Tasks.forException(new Exception("The email address is already in use by another account."));
            }
            user = new FirebaseUser(newUid(), email);
            passwords.put(key, password);
            users.put(key, user);
        }
        setCurrentUser(user);
        return Tasks.forResult(new AuthResult(user));
    }

    /**
     * Signs in when the e-mail has an account and the password is the one it was created with.
     * Otherwise the task fails and the current user stays as it was.
     */
    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        if (isEmpty(email) || isEmpty(password)) {
            return Tasks.forException(new Exception("The e-mail address and the password must not be empty."));
        }
        String key = key(email);
        FirebaseUser user;
        synchronized (this) {
            String stored = passwords.get(key);
            if (stored == null) {
                return Tasks.forException(new Exception("There is no user record corresponding to this identifier."));
            }
            if (!stored.equals(password)) {
                return Tasks.forException(new Exception("The password is invalid or the user does not have a password."));
            }
            user = users.get(key);
        }
        setCurrentUser(user);
        return Tasks.forResult(new AuthResult(user));
    }

    public void signOut() {
        setCurrentUser(null);
    }

    /** Adds the listener and, as the service does, tells it the current state (posted). */
    public void addAuthStateListener(AuthStateListener listener) {
        if (listener == null) {
            return;
        }
        listeners.add(listener);
        post(listener);
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    private void setCurrentUser(FirebaseUser user) {
        currentUser = user;
        for (AuthStateListener listener : listeners) {
            post(listener);
        }
    }

    /** Runs the listener on the main thread unless it was removed in the meantime. */
    private void post(final AuthStateListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listeners.contains(listener)) {
                    listener.onAuthStateChanged(FirebaseAuth.this);
                }
            }
        });
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static String key(String email) {
        return email.trim().toLowerCase(Locale.ROOT);
    }

    private static String newUid() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 28);
    }

}
