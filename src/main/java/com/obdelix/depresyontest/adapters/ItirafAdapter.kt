/*
 * Lists HikayeModel stories as text-only rows built from tek_satir_hikaye_listesi.
 * onCreateViewHolder inflates a row and onBindViewHolder passes the entry at that position to
 * setData. setData copies the story fields into the row and sets a click listener that opens
 * ItirafActivity, passing the story's key, title, text and author id. Unlike Itiraf2Adapter, there
 * is no user lookup, so no name or picture is loaded.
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

/**
 * Burada itiraf sayfamız için oluşturduğumuz adapterdir
 */
class ItirafAdapter(tumHikayeler: ArrayList<HikayeModel>) : RecyclerView.Adapter<ItirafAdapter.ItirafViewHolder>() {
    /**
     * This is the caller's list object itself, so RecyclerView sees changes to it only through
     * that list.
     */
    private var mItiraflistesi = tumHikayeler
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItirafAdapter.ItirafViewHolder {
        // The row gets its layout params from parent but is not attached here; RecyclerView adds
        // it when needed.
        val tekSatirItiraf =
            LayoutInflater.from(parent.context).inflate(R.layout.tek_satir_hikaye_listesi, parent, false)
        return ItirafViewHolder(tekSatirItiraf)
    }

    override fun onBindViewHolder(holder: ItirafAdapter.ItirafViewHolder, position: Int) {
        val oAnOlusturulanItiraf = mItiraflistesi[position]

        holder.setData(oAnOlusturulanItiraf)
    }

    override fun getItemCount(): Int {
        return mItiraflistesi.size
    }

    inner class ItirafViewHolder(itirafView: View) : RecyclerView.ViewHolder(itirafView) {
        /**
         * The row layout's root must be a ConstraintLayout, or this cast throws when the holder is
         * built.
         */
        private val tekSatirHikaye = itirafView as ConstraintLayout
        private val mHikayeOlusturanKullaniciID: TextView = tekSatirHikaye.findViewById(R.id.textView_story_user_id)
        private val mHikayeId: TextView = tekSatirHikaye.findViewById(R.id.textView_Hikaye_Key)
        private val mHikayeBaslik: TextView = tekSatirHikaye.findViewById(R.id.textView_Hikaye_Baslik)
        private val mHikayeMetin: TextView = tekSatirHikaye.findViewById(R.id.textView_Hikaye_Metin)
        val textViewSeen: TextView = tekSatirHikaye.findViewById(R.id.textView_seen)
        val textViewLike: TextView = tekSatirHikaye.findViewById(R.id.textView_like)
        private val textViewComment: TextView = tekSatirHikaye.findViewById(R.id.textView_comment)



        /**
         * Called on every bind, so a recycled row gets all its text overwritten and its earlier
         * click listener replaced.
         */
        fun setData(oAnOlusturulanHikayeSatiri: HikayeModel) {
            mHikayeOlusturanKullaniciID.text =oAnOlusturulanHikayeSatiri.userId
            mHikayeId.text = oAnOlusturulanHikayeSatiri.storyKey
            mHikayeBaslik.text =oAnOlusturulanHikayeSatiri.storyTitle
            mHikayeMetin.text = oAnOlusturulanHikayeSatiri.story
            textViewSeen.text = oAnOlusturulanHikayeSatiri.seen
            textViewLike.text =oAnOlusturulanHikayeSatiri.like
            textViewComment.text = oAnOlusturulanHikayeSatiri.comment


            //Satıra tıklandığında açılacak itiraf sayfası
            tekSatirHikaye.setOnClickListener {


                // The click opens the story of the entry bound last, since the lambda captures
                // that model; the extra keys must match what ItirafActivity reads.
                val ittr = Intent(itemView.context, ItirafActivity::class.java)
                ittr.putExtra("story_id",oAnOlusturulanHikayeSatiri.storyKey)
                ittr.putExtra("storyTitle",oAnOlusturulanHikayeSatiri.storyTitle)
                ittr.putExtra("story_text",oAnOlusturulanHikayeSatiri.story)
                ittr.putExtra("mStoryUserID",oAnOlusturulanHikayeSatiri.userId)
                itemView.context.startActivity(ittr)

            }
        }
    }
}
