/*
 * Fills the monthly price views from a Realtime Database read. Each child of the snapshot is
 * mapped to UcretlerModel, its four fields are copied into four TextViews, and the purchase view
 * is made visible.
 */
package com.obdelix.depresyontest.activitys

import android.view.View
import android.widget.TextView
import com.obdelix.depresyontest.models.UcretlerModel
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

class MonthlyPriceListener(private val tvUcretTuruAylik: TextView,
                           private val tvUcretDegeriAylik: TextView,
                           private val tvUcretKusuratAylik: TextView,
                           private val tvUcretBirimiAylik: TextView,
                           private val btnAylikSatinAl: TextView): ValueEventListener {

    override fun onDataChange(snapshot: DataSnapshot) {

        // Every child writes to the same views, so with several children only the last one's
        // values remain; with no children the views and the purchase view stay unchanged.
        for(singleSnapshot in snapshot.children){

            val model = singleSnapshot?.getValue(UcretlerModel::class.java)
            tvUcretTuruAylik.text = model?.ucretTuru
            tvUcretDegeriAylik.text = model?.ucretDegeri
            tvUcretKusuratAylik.text = model?.ucretKusurat
            tvUcretBirimiAylik.text = model?.ucretBirimi
            btnAylikSatinAl.visibility = View.VISIBLE

        }

    }

    /**
     * Read errors are ignored, and the views keep whatever they already showed.
     */
    override fun onCancelled(error: DatabaseError) {
    }
}
