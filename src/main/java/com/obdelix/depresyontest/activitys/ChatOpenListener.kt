/*
 * Handles a tap on a conversation row and decides whether the current user may open the chat, then
 * starts MessageActivity with the anonymous id, both participant ids and the displayed name, and
 * finishes the list screen. If the conversation is locked and abonelikDurumu is false, it shows
 * the purchase popup instead. Before it opens a chat the current user did not send last, it marks
 * the conversation as seen in the database. The three branches that open a chat have identical
 * bodies, so a change to one must be copied to the other two.
 */
package com.obdelix.depresyontest.activitys

import android.content.Intent
import android.view.View
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase

/**
 * holder supplies the host activity and the name view. anonUser may be null and is only compared
 * with the signed-in uid, so a null never matches.
 */
class ChatOpenListener (private val holder: KonusmalarActivity.KonusmalarViewHolder, private val anonUser: String?, private val mSenderId: String, private val mReciverId: String) :
    View.OnClickListener {
    override fun onClick(v: View) {
        // Users whose mBenimCinsiyetim is "Kadın" skip both the lock check and the subscription
        // check.
        if (holder.activity.mBenimCinsiyetim == "Kadın") {
            val intent = Intent(holder.activity, MessageActivity::class.java)
            intent.putExtra("ANON_ID",anonUser)
            // When the current user is the anonymous party, the conversation node is keyed by the
            // plain sender id. For example, uid "u1" with anonUser "u1" and mSenderId "u2" touches
            // konusmalar/u1/u2.
            if (FirebaseAuth.getInstance().currentUser?.uid==anonUser) { //anonun mesajı

                // When the current user sent the last message, nothing is written and only the ids
                // are passed on. Both sub-branches put the same extras, so only the database side
                // effects differ.
                if (FirebaseAuth.getInstance().currentUser?.uid==mSenderId){
                    intent.putExtra("CHAT_Sender_ID", mSenderId)
                    intent.putExtra("CHAT_Reciver_ID", mReciverId)
                }else{
                    // updateChildren merges just the "yeni" child with an empty string and leaves
                    // the node's other children as they are. The !! requires a signed-in user and
                    // throws NullPointerException otherwise.
                    FirebaseDatabase.getInstance().reference.child("konusmalar").child(FirebaseAuth.getInstance().currentUser?.uid!!).child(mSenderId)
                        .updateChildren(
                            object : HashMap<String?, Any?>() {
                                init {
                                    put("yeni", "")
                                }
                            })

                    // Deletes this conversation's unread entry. Neither write is awaited, so
                    // MessageActivity starts before they finish.
                    FirebaseDatabase.getInstance().reference.child("okunmamisMesaj").child(FirebaseAuth.getInstance().currentUser?.uid!!).child(mSenderId).removeValue()

                    intent.putExtra("CHAT_Reciver_ID", mReciverId)
                    intent.putExtra("CHAT_Sender_ID", mSenderId)
                }

            }
            else{

                // Here the node key gets a prefix: mSenderId "u2" becomes "ANON-u2" under both
                // konusmalar and okunmamisMesaj.
                if (FirebaseAuth.getInstance().currentUser?.uid==mSenderId){

                    intent.putExtra("CHAT_Sender_ID", mSenderId)
                    intent.putExtra("CHAT_Reciver_ID", mReciverId)
                }else{
                    FirebaseDatabase.getInstance().reference.child("konusmalar").child(FirebaseAuth.getInstance().currentUser?.uid!!).child("ANON-$mSenderId")
                        .updateChildren(
                            object : HashMap<String?, Any?>() {
                                init {
                                    put("yeni", "")
                                }
                            })

                    FirebaseDatabase.getInstance().reference.child("okunmamisMesaj").child(FirebaseAuth.getInstance().currentUser?.uid!!).child("ANON-$mSenderId").removeValue()

                    intent.putExtra("CHAT_Sender_ID", mSenderId)
                    intent.putExtra("CHAT_Reciver_ID", mReciverId)
                }


            }
            // The name is read from the row's text view, so it is whatever SenderUserNameListener
            // last set there.
            intent.putExtra("userName", holder.senderNameLayout.text.toString())
            holder.activity.startActivity(intent)
            // Finishing the list activity means going back from MessageActivity does not return to
            // this instance.
            holder.activity.finish()
        }
        else{
            // Any value other than "acik", including null, counts as locked and requires a
            // subscription.
            if (holder.activity.mKonusmaKey != "acik") { //kilitli
                // The subscription flag is read at click time, so it must already be set on the
                // activity when the user taps.
                if (holder.activity.abonelikDurumu) {
                    val intent = Intent(holder.activity, MessageActivity::class.java)
                    intent.putExtra("ANON_ID",anonUser)
                    if (FirebaseAuth.getInstance().currentUser?.uid==anonUser) { //anonun mesajı

                        if (FirebaseAuth.getInstance().currentUser?.uid==mSenderId){
                            intent.putExtra("CHAT_Sender_ID", mSenderId)
                            intent.putExtra("CHAT_Reciver_ID", mReciverId)
                        }else{
                            FirebaseDatabase.getInstance().reference.child("konusmalar").child(FirebaseAuth.getInstance().currentUser?.uid!!).child(mSenderId)
                                .updateChildren(
                                    object : HashMap<String?, Any?>() {
                                        init {
                                            put("yeni", "")
                                        }
                                    })

                            FirebaseDatabase.getInstance().reference.child("okunmamisMesaj").child(FirebaseAuth.getInstance().currentUser?.uid!!).child(mSenderId).removeValue()

                            intent.putExtra("CHAT_Reciver_ID", mReciverId)
                            intent.putExtra("CHAT_Sender_ID", mSenderId)
                        }

                    }else{

                        if (FirebaseAuth.getInstance().currentUser?.uid==mSenderId){

                            intent.putExtra("CHAT_Sender_ID", mSenderId)
                            intent.putExtra("CHAT_Reciver_ID", mReciverId)
                        }else{
                            FirebaseDatabase.getInstance().reference.child("konusmalar").child(FirebaseAuth.getInstance().currentUser?.uid!!).child("ANON-$mSenderId")
                                .updateChildren(
                                    object : HashMap<String?, Any?>() {
                                        init {
                                            put("yeni", "")
                                        }
                                    })

                            FirebaseDatabase.getInstance().reference.child("okunmamisMesaj").child(FirebaseAuth.getInstance().currentUser?.uid!!).child("ANON-$mSenderId").removeValue()

                            intent.putExtra("CHAT_Sender_ID", mSenderId)
                            intent.putExtra("CHAT_Reciver_ID", mReciverId)
                        }


                    }
                    intent.putExtra("userName", holder.senderNameLayout.text.toString())
                    holder.activity.startActivity(intent)
                    holder.activity.finish()

                } else {
                    // No navigation and no database write happen on this path, and the list stays
                    // open.
                    holder.activity.mShowPopupAboneSatinAl()
                }
            } else { //acık
                // An unlocked conversation opens for everyone, with the same steps as the first
                // branch.
                val intent = Intent(holder.activity, MessageActivity::class.java)
                intent.putExtra("ANON_ID",anonUser)
                if (FirebaseAuth.getInstance().currentUser?.uid==anonUser) { //anonun mesajı

                    if (FirebaseAuth.getInstance().currentUser?.uid==mSenderId){
                        intent.putExtra("CHAT_Sender_ID", mSenderId)
                        intent.putExtra("CHAT_Reciver_ID", mReciverId)
                    }else{
                        FirebaseDatabase.getInstance().reference.child("konusmalar").child(FirebaseAuth.getInstance().currentUser?.uid!!).child(mSenderId)
                            .updateChildren(
                                object : HashMap<String?, Any?>() {
                                    init {
                                        put("yeni", "")
                                    }
                                })

                        FirebaseDatabase.getInstance().reference.child("okunmamisMesaj").child(FirebaseAuth.getInstance().currentUser?.uid!!).child(mSenderId).removeValue()

                        intent.putExtra("CHAT_Reciver_ID", mReciverId)
                        intent.putExtra("CHAT_Sender_ID", mSenderId)
                    }

                }
                else{
                    if (FirebaseAuth.getInstance().currentUser?.uid==mSenderId){
                        intent.putExtra("CHAT_Sender_ID", mSenderId)
                        intent.putExtra("CHAT_Reciver_ID", mReciverId)
                    }else{
                        FirebaseDatabase.getInstance().reference.child("konusmalar").child(FirebaseAuth.getInstance().currentUser?.uid!!).child("ANON-$mSenderId")
                            .updateChildren(
                                object : HashMap<String?, Any?>() {
                                    init {
                                        put("yeni", "")
                                    }
                                })

                        FirebaseDatabase.getInstance().reference.child("okunmamisMesaj").child(FirebaseAuth.getInstance().currentUser?.uid!!).child("ANON-$mSenderId").removeValue()

                        intent.putExtra("CHAT_Sender_ID", mSenderId)
                        intent.putExtra("CHAT_Reciver_ID", mReciverId)
                    }


                }
                intent.putExtra("userName", holder.senderNameLayout.text.toString())
                holder.activity.startActivity(intent)
                holder.activity.finish()
            }
        }
    }
}
