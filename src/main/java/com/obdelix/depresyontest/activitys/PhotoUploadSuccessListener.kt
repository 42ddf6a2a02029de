/*
 * After a photo upload succeeds, shows a toast and stores the upload's download URL as thumbImage
 * under the signed-in user's Users entry. It then hides the activity's progress indicator and
 * replaces the save button with the edit view, reaching all of these through
 * UploadResimValueListener.
 */
package com.obdelix.depresyontest.activitys

import android.view.View
import android.widget.Toast
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.storage.UploadTask

class PhotoUploadSuccessListener(private val uploadListener: UploadResimValueListener): OnSuccessListener<UploadTask.TaskSnapshot> {

    override fun onSuccess(snapshot: UploadTask.TaskSnapshot?) {
        val downloadThumbUri =
            snapshot?.downloadUrl

        Toast.makeText(uploadListener.activity, "Fotoğraf Yüklendi",
            Toast.LENGTH_SHORT).show()
        val mDatabaseRef = FirebaseDatabase.getInstance().reference.child("Users")
        val currentUser = FirebaseAuth.getInstance().currentUser!!.uid
        // If snapshot or its downloadUrl is null, toString on the null value stores the text
        // "null".
        mDatabaseRef.child(currentUser).child("thumbImage").setValue(downloadThumbUri.toString())

        uploadListener.activity.progresGizle()
        // GONE removes the save button from the layout entirely, rather than only hiding it.
        uploadListener.btnResimKaydet.visibility = View.GONE
        uploadListener.imageEdit.visibility = View.VISIBLE

    }

}
