package com.obdelix.depresyontest

import android.view.LayoutInflater
import android.view.ViewGroup
import com.firebase.ui.database.FirebaseRecyclerAdapter
import com.firebase.ui.database.FirebaseRecyclerOptions
import com.obdelix.depresyontest.models.UserModel
import com.google.firebase.database.FirebaseDatabase

/**
 * Rows come from options. Each bind also fetches the row's Users record by userid.
 */
class SetupUserHomeAdapter(options: FirebaseRecyclerOptions<UserModel>) : FirebaseRecyclerAdapter<UserModel, MainActivity.UserHomeViewHolder>(
    options
) {
    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): MainActivity.UserHomeViewHolder {
        return MainActivity.UserHomeViewHolder(LayoutInflater.from(parent.context)
            .inflate(R.layout.tek_satir_user_home, parent, false)
        )
    }

    override fun onBindViewHolder(
        holder: MainActivity.UserHomeViewHolder,
        position: Int,
        model: UserModel
    ) {
        // setData fills the row from the list model first. The one-time Users query then replaces
        // the name and image when its result arrives, unless the row was bound to another user by then.
        holder.setData(model)
        holder.itemView.tag = model.userid
        // equalTo on the key matches at most one child: the user whose key equals model.userid.
        FirebaseDatabase.getInstance().reference.child("Users").orderByKey().equalTo(model.userid)
            .addListenerForSingleValueEvent(UserHomeBindListener(holder))
    }


}
