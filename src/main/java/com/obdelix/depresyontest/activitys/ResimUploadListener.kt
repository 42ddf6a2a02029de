/*
 * Uploads an image byte array to Firebase Storage once a user-record query delivers its data, then
 * updates MessageActivity's screen with the outcome. For every child in the snapshot it builds a
 * storage path from the user's gender, name, current uid and current time. It stores that
 * reference in the activity's resimEklenecekYer and starts the upload. On success it saves the
 * download URL into the activity's firebaseURL. Both the success and failure handlers hide the
 * progress indicator, while a cancelled query does nothing.
 */
package com.obdelix.depresyontest.activitys

import android.view.View
import android.widget.Button
import android.widget.Toast
import com.obdelix.depresyontest.R
import com.obdelix.depresyontest.models.UserModel
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.google.firebase.storage.FirebaseStorage

class ResimUploadListener(private val activity: MessageActivity, private val result: ByteArray?) :
    ValueEventListener {
    override fun onDataChange(dataSnapshot: DataSnapshot) {
        for (postSnapshot in dataSnapshot.children) {
            val data = postSnapshot.getValue(UserModel::class.java)
            // Calling toString on a null gender yields "null", so a missing record or gender falls
            // to the erkek folder; a missing name likewise becomes "null" inside the path.
            val gender = data?.gender.toString()
            val name = data?.name
            if (gender == "Kadın") {
                // Example path: mesajResim/kadin/<name> - <uid>/<millis>; the millisecond suffix
                // separates uploads made by the same user at different times.
                activity.resimEklenecekYer =
                    FirebaseStorage.getInstance().reference.child("mesajResim/kadin/" + name + " - " + FirebaseAuth.getInstance().currentUser?.uid + "/" + System.currentTimeMillis())
            } else {
                activity.resimEklenecekYer =
                    FirebaseStorage.getInstance().reference.child("mesajResim/erkek/" + name + " - " + FirebaseAuth.getInstance().currentUser?.uid + "/" + System.currentTimeMillis())
            }
            // With several children, each one starts its own upload and overwrites
            // resimEklenecekYer, so the activity keeps only the last reference and whichever
            // download URL arrives last; result must be non-null here.
            activity.resimEklenecekYer.putBytes(result!!).addOnSuccessListener { taskSnapshot ->
                activity.firebaseURL = taskSnapshot?.downloadUrl
                Toast.makeText(activity, "Fotoğraf Yüklendi", Toast.LENGTH_SHORT).show()
                val btnFotoGonder = activity.findViewById<Button>(R.id.btnFotoGonder)
                val btnIptal = activity.findViewById<Button>(R.id.btnIptal)
                // The buttons appear and the progress hides on success. On failure the progress
                // hides and only the cancel button appears.
                btnFotoGonder.visibility = View.VISIBLE
                btnIptal.visibility = View.VISIBLE
                activity.progresGizle()
            }.addOnFailureListener {
                activity.findViewById<Button>(R.id.btnIptal).visibility = View.VISIBLE
                activity.progresGizle()
                Toast.makeText(
                    activity,
                    "Fotoğraf yüklenirken hata oluştu",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    override fun onCancelled(databaseError: DatabaseError) {}
}
