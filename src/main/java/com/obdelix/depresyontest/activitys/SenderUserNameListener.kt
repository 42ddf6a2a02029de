/*
 * Fills a conversation row's sender name, gender and thumbnail from a user query result, passing
 * anonUser along to the holder.
 */
package com.obdelix.depresyontest.activitys

import com.obdelix.depresyontest.models.UserModel
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

//gönderen adını kullanıcı verisinden doldurur
class SenderUserNameListener (private val holder: KonusmalarActivity.KonusmalarViewHolder, private val anonUser: String?) :
    ValueEventListener {
    override fun onDataChange(dataSnapshot: DataSnapshot) {
        // setSenderName runs once per child, so with several children the last one wins. Each !!
        // field must be non-null or it throws.
        for (ds in dataSnapshot.children) {
            val userModel = ds.getValue<UserModel>(UserModel::class.java)
            holder.setSenderName(userModel?.name!!, anonUser!!, userModel.gender!!, userModel.thumbImage!!)
        }
    }

    override fun onCancelled(databaseError: DatabaseError) {

    }
}
