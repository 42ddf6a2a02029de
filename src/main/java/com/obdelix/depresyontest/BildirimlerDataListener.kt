package com.obdelix.depresyontest

import android.view.View
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

class BildirimlerDataListener(private val outer: BildirimlerListener) : ValueEventListener {
    override fun onDataChange(p0: DataSnapshot) {
        // The list is cleared before each add, so it ends up holding only the last child's key.
        // With no children, the image stays as it was.
        p0.children.forEach { 
            val uid = it?.key
            outer.activity.tumBildirimlerr.clear()
            outer.activity.tumBildirimlerr.add(uid!!)
            val size = outer.activity.tumBildirimlerr.size
            when{
                size > 0 ->{
                    outer.bildirimImage.visibility = View.VISIBLE
                }
                size < 1 -> {
                    outer.bildirimImage.visibility = View.INVISIBLE
                }

            }
        }
    }

    override fun onCancelled(p0: DatabaseError) {

    }

}
