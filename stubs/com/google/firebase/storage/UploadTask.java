// Stand-in for the Firebase Cloud Storage upload task: an upload that has already finished (see
// StorageReference.putBytes), passing its listeners on to a completed play-services Task.
// Members are only those the app calls, plus the ones Task makes abstract.
package com.google.firebase.storage;

import android.app.Activity;
import android.net.Uri;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.io.File;
import java.util.concurrent.Executor;

/**
 * Listeners added without an executor run on the main thread, posted, as with any
 * play-services Task.
 */
public class UploadTask extends Task<UploadTask.TaskSnapshot> {

    /** The finished upload. */
    public static class TaskSnapshot {
        private final File file;
        private final long bytes;

        TaskSnapshot(File file, long bytes) {
            this.file = file;
            this.bytes = bytes;
        }

        /** A file:// Uri of the stored file, which Picasso and content readers can load. */
        public Uri getDownloadUrl() {
            return Uri.fromFile(file);
        }

        @Override
        public String toString() {
            return "TaskSnapshot(" + file + ", " + bytes + " bytes)";
        }
    }

    private final Task<TaskSnapshot> result;

    UploadTask(Task<TaskSnapshot> result) {
        this.result = result;
    }

    @Override
    public boolean isComplete() {
        return result.isComplete();
    }

    @Override
    public boolean isSuccessful() {
        return result.isSuccessful();
    }

    @Override
    public boolean isCanceled() {
        return result.isCanceled();
    }

    @Override
    public TaskSnapshot getResult() {
        return result.getResult();
    }

    @Override
    public <X extends Throwable> TaskSnapshot getResult(Class<X> exceptionType) throws X {
        return result.getResult(exceptionType);
    }

    @Override
    public Exception getException() {
        return result.getException();
    }

    @Override
    public UploadTask addOnSuccessListener(OnSuccessListener<? super TaskSnapshot> listener) {
        result.addOnSuccessListener(listener);
        return this;
    }

    @Override
    public UploadTask addOnSuccessListener(Executor executor, OnSuccessListener<? super TaskSnapshot> listener) {
        result.addOnSuccessListener(executor, listener);
        return this;
    }

    @Override
    public UploadTask addOnSuccessListener(Activity activity, OnSuccessListener<? super TaskSnapshot> listener) {
        result.addOnSuccessListener(activity, listener);
        return this;
    }

    @Override
    public UploadTask addOnFailureListener(OnFailureListener listener) {
        result.addOnFailureListener(listener);
        return this;
    }

    @Override
    public UploadTask addOnFailureListener(Executor executor, OnFailureListener listener) {
        result.addOnFailureListener(executor, listener);
        return this;
    }

    @Override
    public UploadTask addOnFailureListener(Activity activity, OnFailureListener listener) {
        result.addOnFailureListener(activity, listener);
        return this;
    }

    @Override
    public UploadTask addOnCompleteListener(final OnCompleteListener<TaskSnapshot> listener) {
        result.addOnCompleteListener(new OnCompleteListener<TaskSnapshot>() {
            @Override
            public void onComplete(Task<TaskSnapshot> done) {
                listener.onComplete(UploadTask.this);
            }
        });
        return this;
    }
}
