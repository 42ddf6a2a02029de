// Stand-in for the Firebase Cloud Storage file reference: a path under the app's own storage
// folder (see FirebaseStorage). Members are only those the app calls.
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class StorageReference {

    private final FirebaseStorage storage;
    /** Slash-separated, without leading or trailing slash; "" for the root. */
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    /**
     * The reference at this path plus {@code pathString}, which may hold several
     * slash-separated segments. Empty, "." and ".." segments are dropped, so a path never
     * leaves the storage folder.
     */
    public StorageReference child(String pathString) {
        StringBuilder sb = new StringBuilder(path);
        for (String segment : String.valueOf(pathString).split("/")) {
            if (segment.isEmpty() || segment.equals(".") || segment.equals("..")) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('/');
            }
            sb.append(segment);
        }
        return new StorageReference(storage, sb.toString());
    }

    /**
     * Writes the bytes to this path's file, replacing any earlier upload there. The returned
     * task is already complete: it fails when the path is the root or the file can't be written.
     */
    public UploadTask putBytes(byte[] bytes) {
        if (bytes == null) {
            throw new IllegalArgumentException("bytes cannot be null");
        }
        if (path.isEmpty()) {
            return new UploadTask(Tasks.<UploadTask.TaskSnapshot>forException(
                    new IllegalArgumentException("Cannot upload to the root reference.")));
        }
        File file = storage.fileFor(path);
        try {
            File dir = file.getParentFile();
            if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Cannot create " + dir);
            }
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(bytes);
            }
        } catch (IOException e) {
            return new UploadTask(Tasks.<UploadTask.TaskSnapshot>forException(e));
        }
        return new UploadTask(Tasks.forResult(new UploadTask.TaskSnapshot(file, bytes.length)));
    }

    @Override
    public String toString() {
        return "gs://stand-in/" + path;
    }
}
