/*
 * Shows chat messages from a MesajModel list, using a different row layout for the user's own
 * messages than for the other side's. RecyclerView first calls getItemViewType, which returns 1
 * when the sender equals the signed-in Firebase user's uid and 2 otherwise. onCreateViewHolder
 * picks the layout from that code. onBindViewHolder then fills text, sender, time and an optional
 * picture. One holder class serves both layouts.
 */
package com.obdelix.depresyontest.adapters

import android.support.v7.widget.RecyclerView
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.obdelix.depresyontest.R
import com.obdelix.depresyontest.models.MesajModel
import com.google.firebase.auth.FirebaseAuth
import com.squareup.picasso.Picasso

/**
 * Bu adapter,sohbet sayfasındaki mesajların gösterilmesi için oluşturduğumuz adapterdir
 *
 */
class MesajAdapter(tumGizliMesajlar: ArrayList<MesajModel>) : RecyclerView.Adapter<MesajAdapter.MesajViewHolder>() {

    /**
     * Kept by reference, so the list and getItemCount always reflect the caller's list.
     */
    private var myTumGizliMesajlar = tumGizliMesajlar
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MesajAdapter.MesajViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val view: View
        // 2: karşı tarafın mesajı, 1: kullanıcının kendi mesajı
        if (viewType == 2) {
            view = layoutInflater.inflate(R.layout.tek_satir_gizli_mesaj_1, parent, false)
        } else {
            view = layoutInflater.inflate(R.layout.tek_satir_gizli_mesaj_3, parent, false)
        }
        return MesajViewHolder(view)
    }

    override fun getItemCount(): Int {
        return myTumGizliMesajlar.size
    }

    override fun onBindViewHolder(holder: MesajAdapter.MesajViewHolder, position: Int) {
        val mesaj = myTumGizliMesajlar[position]
        holder.mesajLayout.text = mesaj.message
        holder.senderIdLayout.text = mesaj.sender


        val eklenmeZamani = mesaj.time
        val format = "HH:mm"
        // HH gives 24-hour time in the device's time zone, so a message sent at 2:05 pm shows as
        // "14:05", with no date.
        val strTimeAgo = DateFormat.format(format, eklenmeZamani)
        holder.zamanLayout.text = strTimeAgo

        // Picasso rejects an empty path, so load is only called when there is a URL; otherwise
        // a recycled row's earlier picture is cleared.
        if (mesaj.imageUrl != "") {
            Picasso.get().load(mesaj.imageUrl).into(holder.resimLayout)
        } else {
            Picasso.get().cancelRequest(holder.resimLayout)
            holder.resimLayout.setImageDrawable(null)
        }


    }

    //Mesaj gönderen ve alanın ayrı satır tasarımlarıyla gösterilmesini sağlayan yer.

    override fun getItemViewType(position: Int): Int {
        val mesaj = myTumGizliMesajlar[position]
        // When nobody is signed in, user?.uid is null, the comparison fails, and every message
        // gets code 2.
        val user = FirebaseAuth.getInstance().currentUser
        return if (mesaj.sender.equals(user?.uid)) {
            1
        } else {

            2
        }

    }


    //Burada ise tanımladığımız view yapıları belirledik
    inner class MesajViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * Both message layouts must contain all four of these ids, because findViewById runs
         * against whichever layout was inflated.
         */
        val mesajLayout: TextView = itemView.findViewById(R.id.mesajLayout)
        val zamanLayout: TextView = itemView.findViewById(R.id.zamanLayout)
        val senderIdLayout: TextView = itemView.findViewById(R.id.senderIdLayout)
        val resimLayout: ImageView = itemView.findViewById(R.id.resimLayout)
    }
}
