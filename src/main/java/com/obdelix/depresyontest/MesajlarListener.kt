package com.obdelix.depresyontest

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener

/**
 * Switches between the new-message badge and the conversations button, depending on whether the
 * snapshot has an entry for the current user.
 */
class MesajlarListener(val activity: MainActivity, val ref: DatabaseReference, val btnYeniMesaj: ImageView, val tvYeniMesaj: TextView, val btnKonusmalar: ImageView) : ValueEventListener {
    private val veriDinleyici = MesajlarDataListener(this)
    private var veriSorgusu: Query? = null

    override fun onDataChange(p0: DataSnapshot) {
        if (p0.hasChild(FirebaseAuth.getInstance().currentUser?.uid!!)){
            // MesajlarDataListener counts the children of this user's okunmamisMesaj node. One
            // stays attached; a later change moves it rather than adding another.
            veriSorgusu?.removeEventListener(veriDinleyici)
            veriSorgusu = ref.child("okunmamisMesaj").child(FirebaseAuth.getInstance().currentUser?.uid!!).orderByKey()
            veriSorgusu!!.addValueEventListener(veriDinleyici)
        }else{
            // With no entry, the badge is hidden, the conversations button is shown, and
            // mesajlariTemizle resets the activity's message state.
            btnYeniMesaj.visibility = View.INVISIBLE
            tvYeniMesaj.visibility = View.INVISIBLE
            btnKonusmalar.visibility = View.VISIBLE
            activity.mesajlariTemizle()
        }
    }

    override fun onCancelled(p0: DatabaseError) {
    }

    /** Detaches this listener from "okunmamisMesaj" and its data listener; MainActivity calls it on pause. */
    fun kaldir() {
        ref.child("okunmamisMesaj").removeEventListener(this)
        veriSorgusu?.removeEventListener(veriDinleyici)
    }
}
