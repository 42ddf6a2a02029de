/*
 * Shows chat messages in a RecyclerView with two row layouts, picked by whether the sender is the
 * signed-in user. Binding fills the texts from the message list and then sets the avatar from a
 * one-time Firebase Realtime Database read of the sender's entry under "Users". The sender id
 * stored in each row's id text view lets that late callback skip rows that have since been rebound
 * to another sender. A tap on any row opens SohbetOdasiActivity without passing anything from the
 * row.
 */
package com.obdelix.depresyontest.adapters

import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.obdelix.depresyontest.R
import com.obdelix.depresyontest.activitys.SohbetOdasiActivity
import com.obdelix.depresyontest.models.GetTimeAgo
import com.obdelix.depresyontest.models.SohbetModel
import com.obdelix.depresyontest.models.UserModel
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener
import com.squareup.picasso.Picasso

class SohbetHomeAdapter(tumMesajlar: ArrayList<SohbetModel>) : RecyclerView.Adapter<SohbetHomeAdapter.SohbetViewHolder>() {

    /**
     * Holds the caller's list itself, not a copy, so counting and binding read whatever that list
     * contains at the time.
     */
    private var myTumMesajlar: ArrayList<SohbetModel>

    init {
        this.myTumMesajlar = tumMesajlar
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SohbetViewHolder {
        val myView: View
        val layoutInflater = LayoutInflater.from(parent.context)
        // viewType 2 (another user's message) takes layout_1 and 1 (own message) takes layout_2;
        // both layouts need all five ids the holder looks up.
        if (viewType == 2) {
            myView = layoutInflater.inflate(R.layout.tek_satir_mesaj_layout_1, parent, false)
        } else {
            myView = layoutInflater.inflate(R.layout.tek_satir_mesaj_layout_2, parent, false)
        }
        return SohbetViewHolder(myView)
    }

    override fun getItemCount(): Int {
        return myTumMesajlar.size
    }

    override fun onBindViewHolder(holder: SohbetViewHolder, position: Int) {
        val myMessage: SohbetModel = myTumMesajlar[position]
        // This text is read back by the avatar callback to confirm the row still shows this
        // sender.
        holder.senderIdLayout.text = myMessage.kullaniciId
        holder.mesajLayout.text = myMessage.mesaj
        holder.tvMesajUserAd.text = myMessage.adi
        val timestamp = myMessage.timestamp
        val timeago = GetTimeAgo.getTimeAgo(timestamp)
        // getTimeAgo gives null for a time ahead of this device's clock or 0, which shows no label.
        holder.zamanLayout.text = timeago

        val database = FirebaseDatabase.getInstance()
        val reference = database.reference
        val data = reference.child("Users")
        // Filtering by key with equalTo matches at most one child: the user stored under the
        // sender id.
        val queryData: Query = data.orderByKey().equalTo(myMessage.kullaniciId)

        // Load the sender's avatar; without a thumbnail fall back to the gender icon
        queryData.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(p0: DataSnapshot) {
                for (i in p0.children) {
                    // A result for a sender that the row no longer shows is dropped.
                    if (holder.senderIdLayout.text.toString() != i.key) continue
                    val myUser: UserModel? = i.getValue(UserModel::class.java)
                    // An empty thumbnail uses the bundled icon for the gender; a gender other than
                    // these two values sets no image in either branch.
                    if (myUser?.thumbImage == "") {
                        if (myUser!!.gender == "Erkek")
                            holder.resimLayout.setImageResource(R.drawable.usericon)
                        if (myUser.gender == "Kadın")
                            holder.resimLayout.setImageResource(R.drawable.usericonkadin)
                    } else {
                        if (myUser?.gender == "Erkek")
                            // Picasso shows the gender icon while the thumbnail downloads, then
                            // center-crops it to 100 by 100 pixels.
                            Picasso.get().load(myUser!!.thumbImage).placeholder(R.drawable.usericon).resize(100, 100).centerCrop().into(holder.resimLayout)
                        if (myUser?.gender == "Kadın")
                            Picasso.get().load(myUser!!.thumbImage).placeholder(R.drawable.usericonkadin).resize(100, 100).centerCrop().into(holder.resimLayout)
                    }
                }
            }

            // A failed or denied read leaves the avatar unchanged.
            override fun onCancelled(p0: DatabaseError) {
            }

        })
    }

    // 1 for messages of the signed-in user, 2 for everyone else's
    override fun getItemViewType(position: Int): Int {
        val myMessage: SohbetModel = myTumMesajlar[position]
        val firebaseuUser: FirebaseAuth = FirebaseAuth.getInstance()
        val mUser: FirebaseUser? = firebaseuUser.currentUser
        // Recomputed for each position, reading the current user every time.
        if (myMessage?.kullaniciId.equals(mUser?.uid))
            return 1
        else
            return 2
    }

    inner class SohbetViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

        /**
         * Each lookup uses !!, so a layout missing any of these ids throws when the holder is
         * created.
         */
        val resimLayout: ImageView = itemView.findViewById<ImageView>(R.id.resimLayout)!!
        val senderIdLayout: TextView = itemView.findViewById<TextView>(R.id.tvMesajUserID)!!
        val tvMesajUserAd: TextView = itemView.findViewById<TextView>(R.id.isimLayout)!!
        val mesajLayout: TextView = itemView.findViewById<TextView>(R.id.mesajLayout)!!
        val zamanLayout: TextView = itemView.findViewById<TextView>(R.id.tvMesajTarih)!!

        init {
            itemView.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            // The intent carries no extras, so every row leads to the same screen whatever message
            // it shows.
            val intent = Intent(v.context, SohbetOdasiActivity::class.java)
            v.context.startActivity(intent)
        }
    }
}
