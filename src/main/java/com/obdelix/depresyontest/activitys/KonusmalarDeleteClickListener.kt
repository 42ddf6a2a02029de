/*
 * Deletes one conversation from the signed-in user's side when clicked. It removes the entry under
 * "konusmalar" and the unread-message entry under "okunmamisMesaj", both keyed by the current uid
 * and then by the other participant. The other participant is whichever of sender and receiver is
 * not the current user. Whether that key carries the "ANON-" prefix depends on whether the current
 * user is anonUser. Only the current user's nodes are touched, and the removals are started
 * without waiting for or checking their results.
 */
package com.obdelix.depresyontest.activitys

import android.view.View
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase

internal class KonusmalarDeleteClickListener(
    private val anonUser: String?,
    private val mSenderId: String?,
    private val mReciverId: String?
) : View.OnClickListener {

    override fun onClick(view: View) {
        // When the current user is anonUser, the other side's key is stored plain; for example uid
        // "a", sender "a", receiver "b" removes konusmalar/a/b and okunmamisMesaj/a/b.
        if (FirebaseAuth.getInstance().currentUser?.uid == anonUser) {
            if (FirebaseAuth.getInstance().currentUser?.uid == mSenderId) {
                FirebaseDatabase.getInstance().reference.child("konusmalar")
                    .child(FirebaseAuth.getInstance().currentUser!!.uid)
                    .child(mReciverId!!).removeValue()
                FirebaseDatabase.getInstance().reference.child("okunmamisMesaj")
                    .child(FirebaseAuth.getInstance().currentUser!!.uid)
                    .child(mReciverId).removeValue()
            } else {
                FirebaseDatabase.getInstance().reference.child("konusmalar")
                    .child(FirebaseAuth.getInstance().currentUser!!.uid)
                    .child(mSenderId!!).removeValue()
                FirebaseDatabase.getInstance().reference.child("okunmamisMesaj")
                    .child(FirebaseAuth.getInstance().currentUser!!.uid)
                    .child(mSenderId).removeValue()
            }
        } else {
            // Conversations with an anonymous user are stored under an "ANON-" prefixed key
            if (FirebaseAuth.getInstance().currentUser?.uid == mSenderId) {
                FirebaseDatabase.getInstance().reference.child("konusmalar")
                    .child(FirebaseAuth.getInstance().currentUser!!.uid)
                    .child("ANON-" + mReciverId).removeValue()
                FirebaseDatabase.getInstance().reference.child("okunmamisMesaj")
                    .child(FirebaseAuth.getInstance().currentUser!!.uid)
                    .child("ANON-" + mReciverId).removeValue()
            } else {
                FirebaseDatabase.getInstance().reference.child("konusmalar")
                    .child(FirebaseAuth.getInstance().currentUser!!.uid)
                    .child("ANON-" + mSenderId).removeValue()
                FirebaseDatabase.getInstance().reference.child("okunmamisMesaj")
                    .child(FirebaseAuth.getInstance().currentUser!!.uid)
                    .child("ANON-" + mSenderId).removeValue()
            }
        }
    }
}
