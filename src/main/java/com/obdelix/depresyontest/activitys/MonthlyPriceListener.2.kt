package com.obdelix.depresyontest.activitys

import android.view.View
import android.widget.TextView
import com.obdelix.depresyontest.models.UcretlerModel
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

/**
 * Fills the monthly price views from the snapshot's children and reveals the buy button.
 */
class MonthlyPriceListener(
    private val tvUcretTuruAylik: TextView,
    private val tvUcretDegeriAylik: TextView,
    private val tvUcretKusuratAylik: TextView,
    private val tvUcretBirimiAylik: TextView,
    private val btnAylikSatinAl: TextView
) : ValueEventListener {
    override fun onDataChange(dataSnapshot: DataSnapshot) {
        // Each child overwrites the same views, so the last child wins. With no children, neither
        // texts nor button visibility change.
        for (postSnapshot in dataSnapshot.children) {
            val ucretlerModel = postSnapshot.getValue(UcretlerModel::class.java)
            // A null model blanks these texts but the button is still shown.
            tvUcretTuruAylik.text = ucretlerModel?.ucretTuru
            tvUcretDegeriAylik.text = ucretlerModel?.ucretDegeri
            tvUcretKusuratAylik.text = ucretlerModel?.ucretKusurat
            tvUcretBirimiAylik.text = ucretlerModel?.ucretBirimi
            btnAylikSatinAl.visibility = View.VISIBLE
        }
    }

    override fun onCancelled(databaseError: DatabaseError) {}
}
