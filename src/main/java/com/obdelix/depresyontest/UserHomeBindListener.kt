package com.obdelix.depresyontest

import android.annotation.SuppressLint
import com.obdelix.depresyontest.models.UserModel
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.squareup.picasso.Picasso

/**
 * Fills a row's name and avatar from a Users query result. Throws if a child cannot be read as
 * UserModel.
 */
class UserHomeBindListener(private val holder: MainActivity.UserHomeViewHolder) : ValueEventListener {
    @SuppressLint("SetTextI18n")
    override fun onDataChange(p0: DataSnapshot) {
        p0.children.forEach {
            // A result for a user that the row no longer shows is dropped.
            if (holder.itemView.tag != it.key) return@forEach
            val model = it.getValue(UserModel::class.java)
            holder.tekSatirKullaniciAdi.text = model?.name
            // An empty thumbImage falls back to a bundled icon. Only "Erkek" and "Kadın" set an
            // image; any other gender leaves the image as it was.
            if (model!!.thumbImage != "") {
                if (model.gender == "Erkek"){
                    // The placeholder matches the gender while the image loads. Images are scaled
                    // to 100x100 and center-cropped.
                    Picasso.get().load(model.thumbImage)
                        .placeholder(R.drawable.usericon)
                        .resize(100, 100).centerCrop()
                        .into(holder.tekSatirUserImage)
                }
                if (model.gender == "Kadın"){
                    Picasso.get().load(model.thumbImage)
                        .placeholder(R.drawable.usericonkadin)
                        .resize(100, 100).centerCrop()
                        .into(holder.tekSatirUserImage)
                }

            }else{
                if (model.gender == "Erkek"){
                    holder.tekSatirUserImage!!.setImageResource(R.drawable.usericon)
                }
                if (model.gender == "Kadın"){
                    holder.tekSatirUserImage!!.setImageResource(R.drawable.usericonkadin)
                }

            }

        }
    }

    override fun onCancelled(p0: DatabaseError) {

    }

}
