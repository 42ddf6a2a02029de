package com.obdelix.depresyontest.activitys

import android.view.View
import android.widget.TextView
import com.obdelix.depresyontest.models.UcretlerModel
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

/**
 * Fills the weekly price views from the snapshot's children and reveals the buy button.
 */
class WeeklyPriceListener(
    private val tvUcretTuruHaftalik: TextView, private val tvUcretDegeriHaftalik: TextView,
    private val tvUcretKusuratHaftalik: TextView, private val tvUcretBirimiHaftalik: TextView,
    private val btnHaftalikSatinAl: TextView
) : ValueEventListener {
    override fun onDataChange(dataSnapshot: DataSnapshot) {
        // Each child overwrites the same views, so with several children the last one wins. With
        // none, nothing changes and the button stays as it was.
        for (postSnapshot in dataSnapshot.children) {
            val ucretlerModel = postSnapshot.getValue(UcretlerModel::class.java)
            // A null model blanks these texts but the button is still shown.
            tvUcretTuruHaftalik.text = ucretlerModel?.ucretTuru
            tvUcretDegeriHaftalik.text = ucretlerModel?.ucretDegeri
            tvUcretKusuratHaftalik.text = ucretlerModel?.ucretKusurat
            tvUcretBirimiHaftalik.text = ucretlerModel?.ucretBirimi
            btnHaftalikSatinAl.visibility = View.VISIBLE
        }
    }

    override fun onCancelled(databaseError: DatabaseError) {}
}
