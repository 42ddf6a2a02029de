/*
 * Fills the weekly price views from a Realtime Database read. Each child of the snapshot is mapped
 * to UcretlerModel, its four fields are copied into four TextViews, and the purchase view is made
 * visible.
 */
package com.obdelix.depresyontest.activitys

import android.view.View
import android.widget.TextView
import com.obdelix.depresyontest.models.UcretlerModel
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

class WeeklyPriceListener(private val tvUcretTuruHaftalik: TextView,
                          private val tvUcretDegeriHaftalik:TextView,
                          private val tvUcretKusuratHaftalik:TextView,
                          private val tvUcretBirimiHaftalik:TextView,
                          private val btnHaftalikSatinAl:TextView): ValueEventListener {

    override fun onDataChange(snapshot: DataSnapshot) {
        // Every child writes to the same views, so with several children only the last one's
        // values remain; with no children nothing changes, and the purchase view keeps its current
        // visibility.
        for(singleSnapshot in snapshot.children){

            val model = singleSnapshot?.getValue(UcretlerModel::class.java)
            tvUcretTuruHaftalik.text = model?.ucretTuru
            tvUcretDegeriHaftalik.text = model?.ucretDegeri
            tvUcretKusuratHaftalik.text = model?.ucretKusurat
            tvUcretBirimiHaftalik.text = model?.ucretBirimi
            btnHaftalikSatinAl.visibility = View.VISIBLE

        }
    }

    /**
     * Read errors are ignored, and the views keep whatever they already showed.
     */
    override fun onCancelled(error: DatabaseError) {
    }
}
