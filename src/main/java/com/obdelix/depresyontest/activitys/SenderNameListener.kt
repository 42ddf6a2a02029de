/*
 * Fills a conversation row's sender name once the sender's node is read, showing "Gizli Kişi" with
 * the nickname from "gizliKisiTakmaAdi" in parentheses when that child exists.
 */
package com.obdelix.depresyontest.activitys

import android.annotation.SuppressLint
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

class SenderNameListener(private val holder: KonusmalarActivity.KonusmalarViewHolder) :
    ValueEventListener {
    @SuppressLint("SetTextI18n")
    override fun onDataChange(dataSnapshot: DataSnapshot) {
        // Example: a nickname "x" gives "Gizli Kişi(x)", while a missing child leaves the bare
        // label.
        if (dataSnapshot.hasChild("gizliKisiTakmaAdi")) {
            val senderTakmaAd = dataSnapshot.child("gizliKisiTakmaAdi").value.toString()
            holder.senderNameLayout.text = "Gizli Kişi($senderTakmaAd)"
        } else {
            holder.senderNameLayout.text = "Gizli Kişi"
        }
    }

    override fun onCancelled(databaseError: DatabaseError) {}
}
