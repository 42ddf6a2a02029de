package com.obdelix.depresyontest

import android.view.View
import android.widget.ImageView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener

/**
 * Shows bildirimImage only when the snapshot has a child keyed by the signed-in user's uid.
 * Otherwise the image is hidden.
 */
class BildirimlerListener(val activity: MainActivity, val ref: DatabaseReference, val bildirimImage: ImageView) : ValueEventListener {
    override fun onDataChange(p0: DataSnapshot) {
        // Throws if no user is signed in, because the uid is force-unwrapped.
        if (p0.hasChild(FirebaseAuth.getInstance().currentUser?.uid!!)){
            // addValueEventListener keeps the data listener attached after the first result.
            ref.child("Bildirim").orderByKey().equalTo(FirebaseAuth.getInstance().currentUser?.uid)
                .addValueEventListener(BildirimlerDataListener(this))
        }else{
            bildirimImage.visibility = View.INVISIBLE
        }
    }

    override fun onCancelled(p0: DatabaseError) {

    }

}
