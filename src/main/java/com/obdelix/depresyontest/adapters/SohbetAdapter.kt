/*
 * Shows chat messages in a RecyclerView, choosing one of two row layouts by whether the sender id
 * matches the signed-in user's uid. Binding fills the texts straight from the message list, then
 * starts a one-time Firebase Realtime Database read of the sender under "Users" to set the avatar
 * once it arrives. The sender id written into each row's id text view is the state the rest relies
 * on: the read callback checks it before touching the row, and a tap on the row sends it to
 * ProfilActivity.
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
import com.obdelix.depresyontest.activitys.ProfilActivity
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

class SohbetAdapter(tumMesajlar: ArrayList<SohbetModel>) : RecyclerView.Adapter<SohbetAdapter.SohbetViewHolder>() {
    /**
     * Holds the caller's list itself, not a copy, so getItemCount, binding and view-type lookup
     * all read that same list.
     */
    private var myTumMesajlar: ArrayList<SohbetModel>

    init {
        this.myTumMesajlar = tumMesajlar
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SohbetAdapter.SohbetViewHolder {
        val myView: View
        val layoutInflater = LayoutInflater.from(parent.context)
        // viewType 2 (another user's message) takes layout_1 and 1 (own message) takes layout_2;
        // both layouts need all five ids the view holder looks up.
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
        val myMessage:SohbetModel = myTumMesajlar[position]
        // Besides being shown, this text is what the avatar callback and onClick read back to know
        // which sender the row holds.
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
        // Filtering by key with equalTo matches at most one child: the user whose key equals the
        // sender id.
        val queryData:Query = data.orderByKey().equalTo(myMessage.kullaniciId)

        // Load the sender's avatar; without a thumbnail fall back to the gender icon
        queryData.addListenerForSingleValueEvent(object:ValueEventListener{
            override fun onDataChange(p0: DataSnapshot) {
                for (i in p0.children) {
                    // A result for a sender that the row no longer shows is dropped.
                    if (holder.senderIdLayout.text.toString() != i.key) continue
                    val myUser:UserModel?=i.getValue(UserModel::class.java)
                    // An empty thumbnail uses the bundled icon for the gender; a gender other than
                    // these two values sets no image in either branch.
                    if (myUser?.thumbImage==""){
                        if(myUser!!.gender=="Erkek")
                            holder.resimLayout.setImageResource(R.drawable.usericon)
                        if (myUser.gender=="Kadın")
                            holder.resimLayout.setImageResource(R.drawable.usericonkadin)
                    } else {
                        if(myUser?.gender=="Erkek")
                            // Picasso shows the gender icon while the thumbnail loads, then
                            // center-crops it to 100 by 100 pixels.
                            Picasso.get().load(myUser!!.thumbImage).placeholder(R.drawable.usericon).resize(100,100).centerCrop().into(holder.resimLayout)
                        if (myUser?.gender=="Kadın")
                            Picasso.get().load(myUser!!.thumbImage).placeholder(R.drawable.usericonkadin).resize(100,100).centerCrop().into(holder.resimLayout)
                    }
                }
            }

            // A failed or denied read leaves the row's avatar as it was.
            override fun onCancelled(p0: DatabaseError) {
            }

        })
    }

    // 1 for messages of the signed-in user, 2 for everyone else's
    override fun getItemViewType(position: Int): Int {
        val myMessage:SohbetModel = myTumMesajlar[position]
        val firebaseuUser:FirebaseAuth = FirebaseAuth.getInstance()
        val mUser:FirebaseUser? = firebaseuUser.currentUser
        // Called for each position RecyclerView asks about, reading the current user every time.
        if (myMessage?.kullaniciId.equals(mUser?.uid))
            return 1
        else
            return 2
    }

    inner class SohbetViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

        /**
         * Each lookup uses !!, so a layout lacking any of these ids throws when the holder is
         * built.
         */
        val resimLayout: ImageView = itemView.findViewById<ImageView>(R.id.resimLayout)!!
        val senderIdLayout: TextView = itemView.findViewById<TextView>(R.id.tvMesajUserID)!!
        val tvMesajUserAd:TextView = itemView.findViewById<TextView>(R.id.isimLayout)!!
        val mesajLayout: TextView = itemView.findViewById<TextView>(R.id.mesajLayout)!!
        val zamanLayout: TextView = itemView.findViewById<TextView>(R.id.tvMesajTarih)!!

        init {
            itemView.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            val intent = Intent(v.context, ProfilActivity::class.java)
            // v is the row's own view, so this reads the sender id bound for the row at the moment
            // of the tap.
            val idTextView: TextView = v.findViewById<TextView>(R.id.tvMesajUserID)
            val user = idTextView.text.toString()
            intent.putExtra("USER_ID", user)
            v.context.startActivity(intent)
        }
    }
}
