/*
 * Shows the signed-in user's notification entries from the Firebase Realtime Database in a list,
 * and opens the matching comment screen when one is tapped. Each onResume replaces the shared list
 * and attaches a child listener to the user's node under "Bildirim". onPause removes that
 * listener, so resume and pause keep at most one listener live. The listener edits the list and
 * tells the adapter which rows changed. The adapter binds each row, then fetches the sender from
 * "Users" asynchronously and fills in the name, message and picture. Tapping a row deletes that
 * entry from the database before navigating and finishing.
 */
package com.obdelix.depresyontest.activitys

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.format.DateFormat
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.obdelix.depresyontest.R
import com.obdelix.depresyontest.models.BildirimModel
import com.obdelix.depresyontest.models.UserModel
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.squareup.picasso.Picasso

import de.hdodenhof.circleimageview.CircleImageView

class BildirimActivity : AppCompatActivity() {

    /**
     * Null until the first resume; initBildirimlerListesi creates it once, and later resumes reuse
     * it.
     */
    var myAdapter: BildirimAdapter? = null
    /**
     * Replaced with a new list on each resume. The database listener writes into it, and
     * onBindViewHolder reads rows from it by position.
     */
    lateinit var tumBildirimler:ArrayList<BildirimModel>
    private lateinit var bildirimList:RecyclerView
    // Removes the listener of the last tumBildirimleriGetir() call; onPause calls it.
    private var mBildirimDinleyiciKaldir: (() -> Unit)? = null


    /**
     * Only sets up the layout and action bar; the list and its listener are built in onResume.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bildirim)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setTitle("Bildirimler")

    }
    override fun onResume() {
        super.onResume()
        tumBildirimleriGetir()

    }

    override fun onPause() {
        super.onPause()
        mBildirimDinleyiciKaldir?.invoke()
    }
    private fun tumBildirimleriGetir() {
        // A fresh list is built on every resume, handed to the adapter, and a new listener is
        // attached (onPause removes the last one), so each resume re-delivers every matching child.
        tumBildirimler = ArrayList()
        // On the first resume myAdapter is still null, so these two calls do nothing. On later
        // resumes they clear the shown rows before the listener refills them.
        myAdapter?.list = tumBildirimler
        myAdapter?.notifyDataSetChanged()

        val currentTime = System.currentTimeMillis().toInt()

        val senderStoryRef: DatabaseReference = FirebaseDatabase.getInstance().reference.child("Bildirim")
        // Reads only the signed-in user's entries, ordered by their time child, with startAt and
        // endAt built from the clock reading above. currentUser!! throws if no one is signed in.
        val bildirimSorgusu = (senderStoryRef.child(FirebaseAuth.getInstance().currentUser!!.uid)
            .orderByChild("time").startAt(currentTime.toDouble())
            .endAt(currentTime.toString() + "\uf8ff"))
        bildirimSorgusu.addChildEventListener(object :
            ChildEventListener {
            override fun onChildAdded(
                dataSnapshot: DataSnapshot,
                previousChildKey: String?
            ) {
                // Appends in the order the query delivers children, which is ascending time. The
                // reversed layout then shows later entries above earlier ones.
                tumBildirimler.add(dataSnapshot.getValue(BildirimModel::class.java)!!)
                myAdapter?.notifyDataSetChanged()
            }

            override fun onChildChanged(
                dataSnapshot: DataSnapshot,
                previousChildKey: String?
            ) {
                val bildirim: BildirimModel? = dataSnapshot.getValue(BildirimModel::class.java)
                // Finds the row by pegID because the snapshot carries no list index; only that row
                // is redrawn.
                val index = getItemIndex(bildirim!!)
                tumBildirimler[index] = bildirim
                myAdapter!!.notifyItemChanged(index)
            }

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                val bildirim: BildirimModel? = dataSnapshot.getValue(BildirimModel::class.java)
                val index = getItemIndex(bildirim!!)
                // Removing the entry shifts every later row up by one, and notifyItemRemoved
                // animates that shift.
                tumBildirimler.removeAt(index)
                myAdapter!!.notifyItemRemoved(index)
            }

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildKey: String?) {}
            override fun onCancelled(databaseError: DatabaseError) {

            }
        }).let { l -> mBildirimDinleyiciKaldir = { bildirimSorgusu.removeEventListener(l) } }

        // The adapter is built after the listener is attached. Listener callbacks are delivered
        // later, so the adapter exists by the time rows arrive.
        if(myAdapter==null)
        {
            initBildirimlerListesi()
        }

    }

    /**
     * Matches by pegID, the key each entry is kept under. Returns -1 when none match.
     */
    private fun getItemIndex(bildirim: BildirimModel): Int {
        var index = -1
        for (i in tumBildirimler.indices) {
            val currentStory: BildirimModel? = tumBildirimler[i]
            if (currentStory!!.pegID == bildirim.pegID) {
                index = i
                break
            }
        }
        return index
    }
    private fun initBildirimlerListesi() {

        bildirimList = findViewById(R.id.bildirim_list)
        bildirimList.setHasFixedSize(true)
        val linearLayoutManager = LinearLayoutManager(this)
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL)
        // Reverse layout with stack-from-end puts the last list entry at the top, so the entry
        // with the latest time appears first.
        linearLayoutManager.setReverseLayout(true)
        linearLayoutManager.setStackFromEnd(true)
        bildirimList.setLayoutManager(linearLayoutManager)
        myAdapter = BildirimAdapter(tumBildirimler)

        bildirimList.adapter = myAdapter
    }


    override fun onOptionsItemSelected(item: MenuItem?): Boolean {

        // item!! throws on a null item. The home arrow finishes the screen, and the call still
        // falls through to the superclass.
        when(item!!.itemId){

            android.R.id.home->{
                finish()
            }
        }
        return super.onOptionsItemSelected(item)
    }
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Back closes this screen directly, and the event is still passed to the superclass.
        when(keyCode){
            KeyEvent.KEYCODE_BACK->{
                finish()
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    inner class BildirimAdapter( var list: ArrayList<BildirimModel>) :
        RecyclerView.Adapter<BildirimAdapter.BildirimViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BildirimViewHolder {
            val v: View = LayoutInflater.from(parent.context)
                .inflate(R.layout.tek_satir_bildirim, parent, false)
            return BildirimViewHolder(v)
        }

        override fun getItemCount(): Int {
            return list.size
        }

        override fun onBindViewHolder(holder: BildirimViewHolder, position: Int) {

           val model: BildirimModel = tumBildirimler[position]

            val reciverID = model.reciverID!!
            holder.setReciverId(reciverID)
            val senderID = model.senderID!!
            holder.setSenderId(senderID)
            // Treats model.time as epoch milliseconds and shows it as 24-hour hours and minutes,
            // for example "14:05".
            var messageTime=DateFormat.format("HH:mm", model.time)
            var messageTimeText=holder.messageTimeLayout
            messageTimeText.text=messageTime

                    // A one-shot query on Users filtered to the key senderID, so it yields at most
                    // one child. It finishes after binding, by which time the holder may already
                    // show another entry.
                    val ref = FirebaseDatabase.getInstance().reference
                    val query = ref
                        .child("Users")
                        .orderByKey()

                    query.equalTo(model.senderID!!)
                        .addListenerForSingleValueEvent(object : ValueEventListener {

                            override fun onDataChange(dataSnapshot: DataSnapshot) {
                                for (childDataSnapshot in dataSnapshot.children) {
                                    // A result for a sender that the row no longer shows is dropped.
                                    if (holder.senderIdLayout.text.toString() != childDataSnapshot.key) continue
                                    val aUser: UserModel? = childDataSnapshot.getValue(UserModel::class.java)

                                    holder.senderNameLayout.text=aUser?.name
                                    val sendername: String = aUser?.name.toString()
                                    val anonSender: String = model.senderID!!
                                    // Overrides the raw name just set: only entries sent by the
                                    // current user show the name, and all others show "Anonim".
                                    holder.setSenderName(sendername, anonSender)

                                    val name: String = aUser?.name.toString()
                                    val lastMessage: String = model.message!!
                                    // The name also goes into iMessageLayout, which setSenderId
                                    // makes visible only for the current user's own entries.
                                    holder.setLastMessage(name, lastMessage)

                                    val cinsiyet: String = aUser?.gender.toString()
                                    // thumbImage!! throws if the user record has no thumbImage or
                                    // could not be read into UserModel.
                                    val thumb: String = aUser?.thumbImage!!
                                    holder.setProfilImage(cinsiyet, thumb)
                                }
                            }

                            override fun onCancelled(databaseError: DatabaseError) {

                            }
                        })


            // A new listener is set on every bind and captures this row's model, so a recycled row
            // acts on the entry it currently shows.
            holder.itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // The entry is deleted first, so it drops out of the list. The navigation
                    // below does not wait for the delete to finish.
                    ref
                        .child("Bildirim")
                        .child(FirebaseAuth.getInstance().currentUser!!.uid)
                            .child(model.pegID!!)
                        .removeValue()

                    // Only these two activty values lead to another screen. Any other value just
                    // deletes the entry and stays here.
                    if (model.activty == "CommentActivity") {

                        val commentsIntent = Intent(this@BildirimActivity, YorumlarActivity::class.java)
                        // pegID is passed on as the story id, while the title and text are sent
                        // blank.
                        commentsIntent.putExtra("story_id", model.pegID)
                        commentsIntent.putExtra("mStoryUserID", model.pegUserID)
                        commentsIntent.putExtra("storyTitle","")
                        commentsIntent.putExtra("story_text", "")
                        startActivity(commentsIntent)
                        finish()
                    }
                    else if (model.activty == "itirafCommentActivity") {

                        val commentsIntent = Intent(this@BildirimActivity, ItirafYorumActivity::class.java)
                        commentsIntent.putExtra("story_id", model.pegID)
                        commentsIntent.putExtra("mStoryUserID", model.pegUserID)
                        commentsIntent.putExtra("storyTitle", "")
                        commentsIntent.putExtra("story_text", "")
                        startActivity(commentsIntent)
                        finish()
                    }

                }
            })
        }

        /**
         * Looks up the row's views once per holder. The text of senderIdLayout identifies which
         * sender the row shows, and the async user lookup checks it before filling the row.
         */
        inner class BildirimViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {


            var senderNameLayout: TextView = itemView.findViewById<TextView>(R.id.sender_name_layout)
            private val userSingleImage: CircleImageView = itemView.findViewById<CircleImageView>(R.id.user_single_image)
            val senderIdLayout: TextView = itemView.findViewById<TextView>(R.id.sender_id_layout)
            val messageTimeLayout: TextView = itemView.findViewById<TextView>(R.id.message_time_layout)
            private val reciverIdLayout: TextView = itemView.findViewById<TextView>(R.id.reciver_id_layout)
            private val iMessageLayout: TextView = itemView.findViewById<TextView>(R.id.i_message_layout)
            private val lastMessageLayout: TextView = itemView.findViewById<TextView>(R.id.last_message_layout)

            fun setReciverId(reciverId: String) {
                reciverIdLayout.text=reciverId

            }

            /**
             * The text set here is the value the user lookup in onBindViewHolder compares against.
             */
            fun setSenderId(senderId: String) {
                senderIdLayout.text=senderId

                val currentUserAuth = FirebaseAuth.getInstance().currentUser
                // Shown only on the current user's own entries, and hidden again on a recycled row.
                iMessageLayout.visibility = if (senderId == currentUserAuth?.uid) View.VISIBLE else View.GONE
            }

            fun setSenderName(senderName: String, anonUser: String) {
                val currentUserAuth = FirebaseAuth.getInstance().currentUser
                // Shows the name only when the sender is the signed-in user. When no one is signed
                // in, the uid is null, the comparison fails and the row shows "Anonim".
                if (anonUser == currentUserAuth?.uid)  senderNameLayout.text=senderName
                else  senderNameLayout.text="Anonim"


            }


            fun setLastMessage(name: String, lastMessage: String) {

               lastMessageLayout.text=lastMessage
               iMessageLayout.text=name
            }

            fun setProfilImage(cinsiyet: String, thumb_image: String) {

                // An empty thumbnail URL falls back to a built-in icon chosen by gender. Any
                // gender string other than "Erkek" or "Kadın" leaves the image as it was in both
                // branches.
                if (thumb_image != "") {

                    if (cinsiyet == "Erkek")
                        // Picasso shows the placeholder while the image loads, then scales the
                        // download to 100x100 pixels, cropping from the centre.
                        Picasso.get().load(thumb_image).placeholder(R.drawable.usericon).resize(100, 100).centerCrop().into(userSingleImage)
                    if (cinsiyet == "Kadın")
                        Picasso.get().load(thumb_image).placeholder(R.drawable.usericonkadin).resize(100, 100).centerCrop().into(userSingleImage)
                } else {
                    if (cinsiyet == "Erkek")
                        userSingleImage.setImageResource(R.drawable.usericon)
                    if (cinsiyet == "Kadın")
                        userSingleImage.setImageResource(R.drawable.usericonkadin)
                }

            }

        }
    }
}
