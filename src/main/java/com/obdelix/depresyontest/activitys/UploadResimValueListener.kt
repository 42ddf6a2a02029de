/*
 * Reads user records from a Realtime Database snapshot and uploads the given image bytes to a
 * Storage path built from each record's gender, name and the signed-in uid. It stores the chosen
 * reference on the activity and hands itself to the upload's success and failure listeners.
 */
package com.obdelix.depresyontest.activitys

import android.widget.Button

import com.obdelix.depresyontest.models.UserModel
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.google.firebase.storage.FirebaseStorage

class UploadResimValueListener(val activity: AccountSettingsActivity, val result: ByteArray?,val btnResimKaydet: Button,val imageEdit: Button) : ValueEventListener {
    override fun onDataChange(p0: DataSnapshot) {
        // Each child starts its own upload, so with several children the activity's reference ends
        // up pointing at the last one.
        for (p in p0.children){
            val user = p.getValue(UserModel::class.java)
            // A missing record yields "null" here, which routes it to the erkek path.
            val cinsiyet = user?.gender.toString()
            val name = user?.name
            // Storage folder and file name depend on the user's gender
            activity.resimEklenecekYer = if (cinsiyet == "Kadın"){
                FirebaseStorage.getInstance().reference.child("profilFoto/kadin/$name - ${FirebaseAuth.getInstance().currentUser?.uid}/profil_resim")
            }else{
                FirebaseStorage.getInstance().reference.child("profilFoto/erkek/$name - ${FirebaseAuth.getInstance().currentUser?.uid}/resim")
            }
            // Result must be non-null.
            activity.resimEklenecekYer!!.putBytes(result!!)
                .addOnSuccessListener (PhotoUploadSuccessListener(this))
                .addOnFailureListener(PhotoUploadFailureListener(this))
        }
    }
    /**
     * On cancellation nothing is uploaded and neither upload listener runs.
     */
    override fun onCancelled(p0: DatabaseError) {}
}
