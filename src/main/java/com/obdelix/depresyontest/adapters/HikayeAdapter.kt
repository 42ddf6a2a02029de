/*
 * Shows a list of stories in a RecyclerView, one row per HikayeModel, and writes only the story's
 * own fields into each row, with no database read. onCreateViewHolder inflates the row, and the
 * holder looks up that row's views once. onBindViewHolder passes the story at that position to
 * setData, which fills the texts and sets a click listener that opens HikayeActivity for that
 * story.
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

class HikayeAdapter(tumHikayeler:ArrayList<HikayeModel>): RecyclerView.Adapter<HikayeAdapter.HikayeViewHolder>() {
    /**
     * This is the caller's list itself, not a copy, so the count and rows follow its contents.
     */
    private var mHikayeList : ArrayList<HikayeModel>

    init {
        mHikayeList = tumHikayeler
    }
    inner class HikayeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * The root of tek_satir_hikaye_listesi must be a ConstraintLayout that holds each id
         * below, or the holder fails when it is built.
         */
        private val tekSatirHikaye = itemView as ConstraintLayout
        private val storyUserID = tekSatirHikaye.findViewById<TextView>(R.id.textView_story_user_id)!!
        private val hikayeKey = tekSatirHikaye.findViewById<TextView>(R.id.textView_Hikaye_Key)!!
        private val hikayeBaslik = tekSatirHikaye.findViewById<TextView>(R.id.textView_Hikaye_Baslik)!!
        private val hikayeMetin = tekSatirHikaye.findViewById<TextView>(R.id.textView_Hikaye_Metin)!!
        val textViewSeen = tekSatirHikaye.findViewById<TextView>(R.id.textView_seen)!!
        val textViewLike = tekSatirHikaye.findViewById<TextView>(R.id.textView_like)!!
        private val textViewComment = tekSatirHikaye.findViewById<TextView>(R.id.textView_comment)!!



        fun setData(oAnOlusturulanHikayeSatiri: HikayeModel) {
            //degiskenlere verileri aktar
            this.storyUserID.text = oAnOlusturulanHikayeSatiri.userId
            this.hikayeKey.text = oAnOlusturulanHikayeSatiri.storyKey
            this.hikayeBaslik.text = oAnOlusturulanHikayeSatiri.storyTitle
            this.hikayeMetin.text = oAnOlusturulanHikayeSatiri.story
            this.textViewSeen.text = oAnOlusturulanHikayeSatiri.seen
            this.textViewLike.text = oAnOlusturulanHikayeSatiri.like
            this.textViewComment.text = oAnOlusturulanHikayeSatiri.comment

            // The listener is set anew on each bind, so a recycled row opens the story it now
            // shows. It sends the story key, title, text and author id under the same extra names
            // DertAdapter uses.
            tekSatirHikaye.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    val  i = Intent(itemView.context,HikayeActivity::class.java)
                    i.putExtra("story_id",oAnOlusturulanHikayeSatiri.storyKey)
                    i.putExtra("storyTitle", oAnOlusturulanHikayeSatiri.storyTitle)
                    i.putExtra("story_text", oAnOlusturulanHikayeSatiri.story)
                    i.putExtra("mStoryUserID", oAnOlusturulanHikayeSatiri.userId)

                    itemView.getContext().startActivity(i)


                }


            })


        }
    }



    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HikayeAdapter.HikayeViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // This layout differs from the one DertAdapter inflates. Passing parent supplies layout
        // params without attaching the row.
        val view = inflater.inflate(R.layout.tek_satir_hikaye_listesi,parent,false)
        return HikayeViewHolder(view)
    }

    override fun getItemCount(): Int {
        return mHikayeList.size
    }

    /**
     * position runs from 0 to getItemCount() - 1, and the story at that index fills the holder.
     */
    override fun onBindViewHolder(holder: HikayeAdapter.HikayeViewHolder, position: Int) {
        val oAnOlusturulanHikayeSatiri: HikayeModel = mHikayeList.get(position)
        holder.setData(oAnOlusturulanHikayeSatiri)


    }

}
