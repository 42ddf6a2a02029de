package com.obdelix.depresyontest

import android.view.View
import android.widget.ImageView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener

/**
 * Shows bildirimImage only when the snapshot has a child keyed by the signed-in user's uid.
 * Otherwise the image is hidden.
 */
class BildirimlerListener(val activity: MainActivity, val ref: DatabaseReference, val bildirimImage: ImageView) : ValueEventListener {
    private val veriDinleyici = BildirimlerDataListener(this)
    private var veriSorgusu: Query? = null

    override fun onDataChange(p0: DataSnapshot) {
        // Throws if no user is signed in, because the uid is force-unwrapped.
        if (p0.hasChild(FirebaseAuth.getInstance().currentUser?.uid!!)){
            // One data listener stays attached after the first result; a later change moves it
            // rather than adding another.
            veriSorgusu?.removeEventListener(veriDinleyici)
            veriSorgusu = ref.child("Bildirim").orderByKey().equalTo(FirebaseAuth.getInstance().currentUser?.uid)
            veriSorgusu!!.addValueEventListener(veriDinleyici)
        }else{
            bildirimImage.visibility = View.INVISIBLE
        }
    }

    override fun onCancelled(p0: DatabaseError) {

    }

    /** Detaches this listener from "Bildirim" and its data listener; MainActivity calls it on pause. */
    fun kaldir() {
        ref.child("Bildirim").removeEventListener(this)
        veriSorgusu?.removeEventListener(veriDinleyici)
    }

}
