// Stand-in for the Firebase Cloud Storage file service: uploads are kept as files of the app's
// own (under its files dir), and their download URL is that file's file:// Uri.
// Members are only those the app calls.
package com.google.firebase.storage;

import android.app.ActivityThread;
import android.app.Application;

import java.io.File;

public class FirebaseStorage {

    private static FirebaseStorage instance;
    private static Object instanceOwner;

    private final File root;

    private FirebaseStorage(File root) {
        this.root = root;
    }

    /**
     * One instance per running Application. Files go to
     * {@code <files dir>/firebase-storage/<path>}; where no Application can be found, to
     * {@code <java.io.tmpdir>/firebase-storage/<path>}.
     */
    public static synchronized FirebaseStorage getInstance() {
        Application app = ActivityThread.currentApplication();
        if (instance == null || (app != null && app != instanceOwner)) {
            File base = app != null ? app.getFilesDir() : new File(System.getProperty("java.io.tmpdir"));
            instance = new FirebaseStorage(new File(base, "firebase-storage"));
            instanceOwner = app;
        }
        return instance;
    }

    /** The root of the storage tree. */
    public StorageReference getReference() {
        return new StorageReference(this, "");
    }

    File fileFor(String path) {
        return path.isEmpty() ? root : new File(root, path);
    }

}
