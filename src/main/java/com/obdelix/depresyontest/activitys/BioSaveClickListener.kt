/*
 * Saves the edited bio for the signed-in user to Users/<uid>/bio in the Firebase Realtime Database
 * and asks the activity to reread the user's data. It then returns to display mode by undoing each
 * visibility change that BioEditClickListener makes.
 */
package com.obdelix.depresyontest.activitys

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase

class BioSaveClickListener(private val activity : AccountSettingsActivity,
                           private val editTextBio:EditText,
                           private val btnBioDuzenle:Button,
                           private val tvBio:TextView,
                           private val btnBioKaydet:Button,
                           private val btnBioIptal:Button):View.OnClickListener {

    override fun onClick(view: View?) {

        var mDatabaseRef = FirebaseDatabase.getInstance().reference.child("Users")
        // A signed-in user is required; if currentUser is null, the !! throws before anything is
        // written.
        var currentUser = FirebaseAuth.getInstance().currentUser!!.uid
        mDatabaseRef.child(currentUser).child("bio").setValue(editTextBio.text.toString())
        // This runs right after setValue is issued and does not wait for the write to finish.
        activity.kullaniciBilgileriniOku()

        btnBioDuzenle.visibility = View.VISIBLE
        tvBio.visibility = View.VISIBLE
        editTextBio.visibility = View.INVISIBLE
        btnBioKaydet.visibility = View.INVISIBLE
        btnBioIptal.visibility = View.INVISIBLE

    }
}
