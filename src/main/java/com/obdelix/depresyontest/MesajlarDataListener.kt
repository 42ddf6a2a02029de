package com.obdelix.depresyontest

import android.view.View
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

class MesajlarDataListener(private val outer: MesajlarListener) : ValueEventListener {
    override fun onDataChange(p0: DataSnapshot) {
        // Cleared once before the loop, so the list ends up holding exactly the current children's
        // keys.
        outer.activity.tumYeniMesajlar.clear()
        p0.children.forEach {
            val uid = it?.key
            outer.activity.tumYeniMesajlar.add(uid!!)
            val size = outer.activity.tumYeniMesajlar.size
            // Views are updated for each child, so the last child sets the shown count. With no
            // children, the loop never runs and the views keep their previous state.
            when {
                size > 0 -> {
                    outer.btnYeniMesaj.visibility = View.VISIBLE
                    outer.tvYeniMesaj.visibility = View.VISIBLE
                    outer.btnKonusmalar.visibility = View.INVISIBLE
                    // Counts above 9 show "+9". For example, 12 keys display "+9" and 3 keys
                    // display "3".
                    if (size > 9) {
                        outer.tvYeniMesaj.text = "+9"
                    } else {
                        outer.tvYeniMesaj.text = size.toString()
                    }
                }
                size < 1 -> {
                    outer.btnYeniMesaj.visibility = View.INVISIBLE
                    outer.tvYeniMesaj.visibility = View.INVISIBLE
                    outer.btnKonusmalar.visibility = View.VISIBLE
                    outer.activity.mesajlariTemizle()
                }
            }
        }
    }

    override fun onCancelled(p0: DatabaseError) {

    }
}
