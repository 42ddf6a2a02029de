/*
 * Writes the edited location text for the signed-in user to Users/<uid>/yasadigiyer in the
 * Firebase Realtime Database and asks the activity to reread the user's data. It then restores
 * display mode by reversing the five visibility changes made by LocationEditClickListener.
 */
package com.obdelix.depresyontest.activitys

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase

class LocationSaveClickListener(private val activity:AccountSettingsActivity,
                                private val editTextKonum:EditText,
                                private val btnKonumDuzenle:Button,
                                private val tvKonum:TextView,
                                private val btnKonumKaydet:Button,
                                private val btnKonumIptal:Button):View.OnClickListener {

    override fun onClick(view: View?) {

        val mDatabaseRef = FirebaseDatabase.getInstance().reference.child("Users")
        // A signed-in user is required; if currentUser is null, the !! throws and nothing is
        // stored.
        val currentUser = FirebaseAuth.getInstance().currentUser!!.uid
        mDatabaseRef.child(currentUser).child("yasadigiyer").setValue(editTextKonum.text.toString())
        activity.kullaniciBilgileriniOku()

        btnKonumDuzenle.visibility = View.VISIBLE
        tvKonum.visibility = View.VISIBLE
        editTextKonum.visibility = View.INVISIBLE
        btnKonumKaydet.visibility = View.INVISIBLE
        btnKonumIptal.visibility = View.INVISIBLE

    }
}
