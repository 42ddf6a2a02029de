/*
 * Shows a list of stories in a RecyclerView, one row per HikayeModel, and fills each row's author
 * name and profile picture from the Users node of Firebase Realtime Database. onCreateViewHolder
 * inflates a row, and the holder looks up that row's views once. onBindViewHolder hands the story
 * at that position to setData, which writes the story's fields into the row, starts a one-time
 * read of the author's user record and sets a click listener. The read finishes later, so a
 * recycled row checks its hidden user-id text before taking the result. Tapping a row opens
 * HikayeActivity with that story's data.
 */
package com.obdelix.depresyontest.adapters

import android.content.Intent
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.obdelix.depresyontest.R
import com.obdelix.depresyontest.activitys.HikayeActivity
import com.obdelix.depresyontest.models.HikayeModel
import com.obdelix.depresyontest.models.UserModel
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener
import com.squareup.picasso.Picasso
import de.hdodenhof.circleimageview.CircleImageView

class DertAdapter (tumHikayeler:ArrayList<HikayeModel>): RecyclerView.Adapter<DertAdapter.HikayeViewHolder>() {
    /**
     * Keeps the caller's list itself, not a copy, so the item count and rows follow that list's
     * contents.
     */
    private var mHikayeList : ArrayList<HikayeModel>

    init {
        mHikayeList = tumHikayeler
    }
    inner class HikayeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * The row's root must be a ConstraintLayout or this cast throws, and each lookup uses !!
         * so a missing id fails when the holder is built.
         */
        private val tekSatirHikaye = itemView as ConstraintLayout
        /**
         * The author id is kept in this text view so the database callback can tell which user the
         * row shows now.
         */
        private val storyUserID = tekSatirHikaye.findViewById<TextView>(R.id.textView_story_user_id)!!
        private val hikayeKey = tekSatirHikaye.findViewById<TextView>(R.id.textView_Hikaye_Key)!!
        private val hikayeBaslik = tekSatirHikaye.findViewById<TextView>(R.id.textView_Hikaye_Baslik)!!
        private val hikayeMetin = tekSatirHikaye.findViewById<TextView>(R.id.textView_Hikaye_Metin)!!
        val textViewSeen = tekSatirHikaye.findViewById<TextView>(R.id.textView_seen)!!
        val textViewLike = tekSatirHikaye.findViewById<TextView>(R.id.textView_like)!!
        private val textViewComment = tekSatirHikaye.findViewById<TextView>(R.id.textView_comment)!!
        val tvKullaniciAdi = tekSatirHikaye.findViewById<TextView>(R.id.tvKullaniciAdi)!!
        val profilImage = tekSatirHikaye.findViewById<CircleImageView>(R.id.profil_image)!!


        fun setData(oAnOlusturulanHikayeSatiri: HikayeModel) {
            //degiskenlere verileri aktar
            this.storyUserID.text = oAnOlusturulanHikayeSatiri.userId
            this.hikayeKey.text = oAnOlusturulanHikayeSatiri.storyKey
            this.hikayeBaslik.text = oAnOlusturulanHikayeSatiri.storyTitle
            this.hikayeMetin.text = oAnOlusturulanHikayeSatiri.story
            this.textViewSeen.text = oAnOlusturulanHikayeSatiri.seen
            this.textViewLike.text = oAnOlusturulanHikayeSatiri.like
            this.textViewComment.text = oAnOlusturulanHikayeSatiri.comment

            val firebaseDatabase = FirebaseDatabase.getInstance()
            val userRef: DatabaseReference = firebaseDatabase.getReference().child("Users")
            // Keys are unique under Users, so matching by key gives at most one child: the record
            // of this story's author.
            val query: Query = userRef.orderByKey().equalTo(oAnOlusturulanHikayeSatiri.userId)
            // The listener reads once and then detaches, and its callback runs after setData
            // returns, when the holder may already show another story.
            query.addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    for (snapshot: DataSnapshot in dataSnapshot.children) {
                        // A result for a user that the row no longer shows is dropped.
                        if (storyUserID.text.toString() != snapshot.key) continue
                        // With !!, a record that can't be read as a UserModel throws here.
                        val oUyeBilgileri = snapshot.getValue(UserModel::class.java)!!
                        tvKullaniciAdi.text = oUyeBilgileri.name.toString()


                        // With a thumbnail URL, Picasso loads it, shows the gender's icon as a
                        // placeholder meanwhile, and scales and crops the image to 150 by 150 px.
                        // With an empty URL, the gender's icon is set directly. Only the values
                        // Erkek and Kadın change the image.
                        if (!oUyeBilgileri.thumbImage.equals("")) {
                            if (oUyeBilgileri.gender.equals("Erkek")) {
                                Picasso.get().load(oUyeBilgileri.thumbImage)
                                    .placeholder(R.drawable.usericon).resize(150, 150).centerCrop()
                                    .into(profilImage)
                            }
                            if (oUyeBilgileri.gender.equals("Kadın")) {
                                Picasso.get().load(oUyeBilgileri.thumbImage)
                                    .placeholder(R.drawable.usericonkadin).resize(150, 150)
                                    .centerCrop().into(profilImage)
                            }
                        } else {
                            if (oUyeBilgileri.gender.equals("Erkek")) {
                                profilImage.setImageResource(R.drawable.usericon)
                            }
                            if (oUyeBilgileri.gender.equals("Kadın")) {
                                profilImage.setImageResource(R.drawable.usericonkadin)
                            }
                        }

                    }
                }

                // A cancelled read leaves the row's name and picture as they were.
                override fun onCancelled(databaseError: DatabaseError) {
                }
            })



            // This listener is set on every bind and replaces the one from the row's previous
            // story, so a tap sends the story now shown.
            tekSatirHikaye.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    val  i = Intent(itemView.context, HikayeActivity::class.java)
                    // HikayeActivity gets the story key, title, text and author id under these
                    // extra names.
                    i.putExtra("story_id",oAnOlusturulanHikayeSatiri.storyKey)
                    i.putExtra("storyTitle", oAnOlusturulanHikayeSatiri.storyTitle)
                    i.putExtra("story_text", oAnOlusturulanHikayeSatiri.story)
                    i.putExtra("mStoryUserID", oAnOlusturulanHikayeSatiri.userId)

                    itemView.getContext().startActivity(i)


                }


            })


        }
    }



    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HikayeViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // Passing parent with attachToRoot false gives the row the parent's layout params and
        // leaves attaching to RecyclerView.
        val view = inflater.inflate(R.layout.tek_satir_hikaye_listesi2,parent,false)
        return HikayeViewHolder(view)
    }

    override fun getItemCount(): Int {
        return mHikayeList.size
    }

    override fun onBindViewHolder(holder: HikayeViewHolder, position: Int) {
        val oAnOlusturulanHikayeSatiri: HikayeModel = mHikayeList.get(position)
        holder.setData(oAnOlusturulanHikayeSatiri)


    }

}
