/*
 * Shows a list of HikayeModel stories in a RecyclerView, one row per list entry.
 * onCreateViewHolder inflates a row and onBindViewHolder hands the entry at that position to the
 * holder's setData. setData first fills the row's text views. It then runs a one-time Firebase
 * query on the "Users" node to fill in the author's name and round profile picture, and sets a
 * click listener that opens ItirafActivity. The author-id text view is written at bind time and
 * read again when the query answers, so an answer for a user the row no longer shows is ignored.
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
import com.obdelix.depresyontest.activitys.ItirafActivity
import com.obdelix.depresyontest.models.HikayeModel
import com.obdelix.depresyontest.models.UserModel
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.squareup.picasso.Picasso
import de.hdodenhof.circleimageview.CircleImageView

/**
 * Burada itiraf sayfasındaki itiraflarımızın listesinin gösterilmesi için yazdığımız adapter yer alır
 *
 */
class Itiraf2Adapter(tumHikayeler: ArrayList<HikayeModel>) : RecyclerView.Adapter<Itiraf2Adapter.HikayeViewHolder>() {
    /**
     * The adapter keeps the list object it was given, so getItemCount and onBindViewHolder read
     * whatever that list holds when RecyclerView asks.
     */
    private var mHikayeList = tumHikayeler
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Itiraf2Adapter.HikayeViewHolder {
        // Passing parent with attachToRoot false gives the row its layout params from the
        // RecyclerView without adding it; RecyclerView attaches the row itself.
        val tekSatirHikayeListesi =
            LayoutInflater.from(parent.context).inflate(R.layout.tek_satir_hikaye_listesi2, parent, false)
        return HikayeViewHolder(tekSatirHikayeListesi)
    }

    override fun onBindViewHolder(holder: Itiraf2Adapter.HikayeViewHolder, position: Int) {
        val oAnOlusturulanHikaye = mHikayeList[position]
        holder.setData(oAnOlusturulanHikaye)
    }

    override fun getItemCount(): Int {
        return mHikayeList.size
    }

    inner class HikayeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The root of tek_satir_hikaye_listesi2 must be a ConstraintLayout, or this cast throws
         * when the holder is created.
         */
        private val tekSatirHikaye = itemView as ConstraintLayout
        /**
         * Besides showing the author id, this view's text is the row's current owner; the query
         * callback compares against it before writing.
         */
        private val mOlusturanKullaniciId: TextView = tekSatirHikaye.findViewById(R.id.textView_story_user_id)
        private val mHikayeId: TextView = tekSatirHikaye.findViewById(R.id.textView_Hikaye_Key)
        private val mHikayeBaslik: TextView = tekSatirHikaye.findViewById(R.id.textView_Hikaye_Baslik)
        private val mHikayeMetin: TextView = tekSatirHikaye.findViewById(R.id.textView_Hikaye_Metin)
        val textViewSeen: TextView = tekSatirHikaye.findViewById(R.id.textView_seen)
        val textViewLike: TextView = tekSatirHikaye.findViewById(R.id.textView_like)
        val tvKullaniciAdi: TextView = tekSatirHikaye.findViewById(R.id.tvKullaniciAdi)
        val profilImage: CircleImageView = tekSatirHikaye.findViewById(R.id.profil_image)
        private val textViewComment: TextView = tekSatirHikaye.findViewById(R.id.textView_comment)

        /**
         * Runs on every bind, including for recycled holders, so each call starts a new lookup and
         * replaces the previous click listener.
         */
        fun setData(oAnOlusturulanHikayeSatiri: HikayeModel) {
            mOlusturanKullaniciId.text = oAnOlusturulanHikayeSatiri.userId
            mHikayeId.text = oAnOlusturulanHikayeSatiri.storyKey
            mHikayeBaslik.text = oAnOlusturulanHikayeSatiri.storyTitle
            mHikayeMetin.text = oAnOlusturulanHikayeSatiri.story
            textViewSeen.text = oAnOlusturulanHikayeSatiri.seen
            textViewLike.text = oAnOlusturulanHikayeSatiri.like
            textViewComment.text = oAnOlusturulanHikayeSatiri.comment

            // orderByKey().equalTo(userId) matches at most the one child of "Users" whose key is
            // the author id, and a single-value listener fires once and then detaches.
            val kullaniciRef = FirebaseDatabase.getInstance().reference
            val query = kullaniciRef.child("Users").orderByKey().equalTo(oAnOlusturulanHikayeSatiri.userId)
            query.addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {

                    // If no user has that key the snapshot has no children, and the name and
                    // picture views keep what they showed before.
                    for (ds in dataSnapshot.children) {
                        // A result for a user that the row no longer shows is dropped.
                        if (mOlusturanKullaniciId.text.toString() != ds.key) continue

                        // The !! makes a record that maps to null throw here rather than being
                        // skipped.
                        val kullanicininBilgileri = ds.getValue(UserModel::class.java)!!
                        tvKullaniciAdi.text = "${kullanicininBilgileri.name}"
                        // An empty thumbImage means there is no picture to load, so a built-in
                        // drawable is shown instead.
                        if (kullanicininBilgileri.thumbImage != "") {

                            // Only the genders "Erkek" and "Kadın" lead to a load, each with its
                            // own placeholder; any other value leaves profilImage as it was.
                            if (kullanicininBilgileri.gender == "Erkek") {
                                // centerCrop needs the target size from resize, so the picture is
                                // scaled to fill 150 by 150 and the overflow is trimmed.
                                Picasso.get().load(kullanicininBilgileri.thumbImage).placeholder(R.drawable.usericon)
                                    .resize(150, 150).centerCrop().into(profilImage)

                            }
                            if (kullanicininBilgileri.gender == "Kadın") {
                                Picasso.get().load(kullanicininBilgileri.thumbImage)
                                    .placeholder(R.drawable.usericonkadin).resize(150, 150).centerCrop()
                                    .into(profilImage)
                            }

                        } else {
                            if (kullanicininBilgileri.gender == "Erkek") {
                                profilImage.setImageResource(R.drawable.usericon)
                            }
                            if (kullanicininBilgileri.gender == "Kadın") {
                                profilImage.setImageResource(R.drawable.usericonkadin)
                            }

                        }
                    }
                }

                // Errors are ignored, so a failed or refused read leaves the name and picture
                // unchanged.
                override fun onCancelled(databaseError: DatabaseError) {}
            })

            //Satıra tıklandığında açılacak itiraf sayfası
            tekSatirHikaye.setOnClickListener {


                // The listener captures the model of this bind, and ItirafActivity has to read the
                // same four extra keys.
                val ittr = Intent(itemView.context, ItirafActivity::class.java)
                ittr.putExtra("story_id", oAnOlusturulanHikayeSatiri.storyKey)
                ittr.putExtra("storyTitle", oAnOlusturulanHikayeSatiri.storyTitle)
                ittr.putExtra("story_text", oAnOlusturulanHikayeSatiri.story)
                ittr.putExtra("mStoryUserID", oAnOlusturulanHikayeSatiri.userId)
                itemView.context.startActivity(ittr)

            }
        }
    }
}
