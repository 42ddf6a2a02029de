/*
 * A screen where a signed-in user writes a comment on a story stored under "dertPaylas", either on
 * the story itself or as a reply to another commenter. onCreate copies the story and reply details
 * from the intent extras into fields. The menu's "ekle" item runs cezaListesiniKontrolEt, which
 * loads the user's name and gender and checks the "cezaliKullanicilar" ban list. Only if the user
 * is not on it does commentsend write the comment, open YorumlarActivity and call noti, which
 * writes a notification under "Bildirim". The Up and Back actions also return to YorumlarActivity,
 * passing empty reply extras.
 */
package com.obdelix.depresyontest.activitys

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.widget.EditText
import android.widget.Toast
import com.obdelix.depresyontest.R
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

class YorumYapActivity : AppCompatActivity() {
    /**
     * Story key, used as a child path both under "dertPaylas" and under each recipient's
     * "Bildirim" node.
     */
    private var mStoriesId: String? = null
    private var mStoryTitle: String? = null
    private var mStoryText: String? = null
    /**
     * These start as empty strings and are overwritten by the "Users" lookup in
     * cezaListesiniKontrolEt.
     */
    private var mGender: String? = ""
    private var mUsername: String? = ""
    /**
     * The commenter being replied to. An empty ID means a plain comment on the story, and noti
     * uses that to notify the story owner instead.
     */
    private var mComUserName: String? = ""
    private var mComUserID: String? = ""
    private var mStoryUserID: String? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_yorum_yap)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setTitle(getString(R.string.yorum_yap))


        bundel()
    }

    /**
     * getStringExtra returns null for a missing key, so this step replaces the empty-string
     * defaults of the reply fields with null when those extras are absent.
     */
    private fun bundel() {
        mStoriesId = intent.getStringExtra("story_id")
        mComUserName = intent.getStringExtra("mComUserName")
        mComUserID = intent.getStringExtra("mComUserID")
        mStoryUserID = intent.getStringExtra("mStoryUserID")
        mStoryTitle = intent.getStringExtra("storyTitle")
        mStoryText = intent.getStringExtra("story_text")
    }

    /**
     * Starts two independent one-shot asynchronous reads. The ban read alone decides whether
     * commentsend runs, and a failure of that read shows a toast instead.
     */
    private fun cezaListesiniKontrolEt() {
        // Asked before the ban list, so the name and gender are in by the time commentsend() runs.
        val usersDatabase = FirebaseDatabase.getInstance().reference.child("Users")
        usersDatabase.child(FirebaseAuth.getInstance().currentUser?.uid!!).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {

                mGender = dataSnapshot.child("gender").value as String?
                mUsername = dataSnapshot.child("name").value as String?
            }

            override fun onCancelled(databaseError: DatabaseError) {

            }
        })

        val mDatabase = FirebaseDatabase.getInstance().reference.child("cezaliKullanicilar")
        mDatabase.orderByKey().addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {

                // Only the presence of the user's uid as a key is checked, and the value stored
                // under it is ignored.
                if (dataSnapshot.hasChild(FirebaseAuth.getInstance().currentUser?.uid!!)) {
                    //If yes no permisson
                    Toast.makeText(this@YorumYapActivity, "Yorum yapmanız yasaklandı", Toast.LENGTH_SHORT).show()
                } else {
                    //If no we have permisson
                    commentsend()
                }
            }

            override fun onCancelled(databaseError: DatabaseError) {
                Toast.makeText(this@YorumYapActivity, "Yorum gönderilemedi", Toast.LENGTH_SHORT).show()
            }
        })
    }


    private fun commentsend() {

        val commentEditText:EditText =  findViewById(R.id.editTextmetin)


        // Only a completely empty text is rejected. A text of spaces passes.
        if (commentEditText.text.toString().length == 0) {
            Toast.makeText(applicationContext, "Boş brakmayın", Toast.LENGTH_SHORT).show()
        } else {

            val mDatabaseRef = FirebaseDatabase.getInstance().getReference("dertPaylas")
            val mDatabaseCom = mDatabaseRef.child(mStoriesId!!).child("yorumlar")
            val commentMap = HashMap<String, Any?>()


            // push() generates a unique, time-ordered key on the client without a network round
            // trip. The key becomes the node name and is also stored in the "key" field, so each
            // comment record carries its own ID.
            val newCommentDatabase = mDatabaseCom.push()
            val commentId = newCommentDatabase.key
            mDatabaseCom.updateChildren(commentMap)


            val newComment = mDatabaseCom.child(commentId!!)
            commentMap["key"] = commentId
            commentMap["userid"] = FirebaseAuth.getInstance().currentUser?.uid!!
            commentMap["username"] = mUsername!!

            // When the reply target is the current user, the reply name is left blank.
            if(mComUserID==FirebaseAuth.getInstance().currentUser?.uid)
            {
                commentMap["comusername"] = ""
            }else{
                commentMap["comusername"] = mComUserName!!
            }

            commentMap["gender"] = mGender!!
            commentMap["comment"] = commentEditText.text.toString()
            // Epoch milliseconds taken from the device clock.
            commentMap["time"] = System.currentTimeMillis()
            // Replaces the whole node at dertPaylas/<story>/yorumlar/<key> with this map.
            newComment.setValue(commentMap)


            // The reply extras are not forwarded, so YorumlarActivity receives no reply target.
            val destinationIntent = Intent(this, YorumlarActivity::class.java)
            destinationIntent.putExtra("story_id", mStoriesId)
            destinationIntent.putExtra("mStoryUserID", mStoryUserID)
            destinationIntent.putExtra("storyTitle", mStoryTitle)
            destinationIntent.putExtra("story_text", mStoryText)
            startActivity(destinationIntent)
            finish()
            // finish() only schedules destruction, so the fields noti reads are still set here.
            noti()
            Toast.makeText(applicationContext, "Yorum Eklendi", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The recipient is the reply target if there is one, otherwise the story owner. In both cases
     * no notification is written when the recipient is the sender. The path is
     * Bildirim/<recipient>/<story>, so each write overwrites the earlier one. For example, two
     * people commenting on story S leave a single node, Bildirim/<owner>/S, which holds only the
     * later comment.
     */
    private fun noti(){


        if (!mComUserID.equals("")) {
            if(FirebaseAuth.getInstance().currentUser?.uid!=mComUserID) {

                val mNoti = FirebaseDatabase.getInstance().reference.child("Bildirim").child(mComUserID!!).child(mStoriesId!!)

                val infoMap = HashMap<String, Any?>()
                infoMap["message"] = "Yorumuna cevap yazdı"
                infoMap["time"] = System.currentTimeMillis()
                infoMap["senderID"] = FirebaseAuth.getInstance().currentUser?.uid!!
                infoMap["pegID"] = mStoriesId!!
                infoMap["reciverID"] = mComUserID!!
                infoMap["pegUserID"] = mStoryUserID!!
                infoMap["activty"] = "CommentActivity"
                mNoti.setValue(infoMap)
            }
        }else{
            if(FirebaseAuth.getInstance().currentUser?.uid!=mStoryUserID) {

                val mNoti = FirebaseDatabase.getInstance().reference.child("Bildirim").child(mStoryUserID!!).child(mStoriesId!!)

                val infoMap = HashMap<String, Any?>()
                infoMap["message"] = "Paylaşımına yorum yaptı"
                infoMap["time"] = System.currentTimeMillis()
                infoMap["senderID"] = FirebaseAuth.getInstance().currentUser?.uid!!
                infoMap["pegID"] = mStoriesId!!
                infoMap["reciverID"] = mStoryUserID!!
                // pegUserID is the story owner in both branches, while reciverID is the person
                // being notified.
                infoMap["pegUserID"] = mStoryUserID!!
                infoMap["activty"] = "CommentActivity"
                mNoti.setValue(infoMap)
            }
        }


    }

    /**
     * The inflated menu supplies the "ekle" item that submits the comment.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.hikaye_ekle_menu, menu)
        return true
    }

    /**
     * After handling Up, execution continues to the check below. android.R.id.home is not
     * R.id.ekle, so the superclass result is returned.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item!!.itemId == android.R.id.home) {

            val destinationIntent = Intent(this, YorumlarActivity::class.java)
            destinationIntent.putExtra("story_id", mStoriesId)
            destinationIntent.putExtra("mStoryUserID", mStoryUserID)
            destinationIntent.putExtra("mComUserName", "")
            destinationIntent.putExtra("mComUserID", "")
            destinationIntent.putExtra("storyTitle", mStoryTitle)
            destinationIntent.putExtra("story_text", mStoryText)
            startActivity(destinationIntent)
            finish()

        }

        return if (item.itemId == R.id.ekle) {
            cezaListesiniKontrolEt()

            true
        } else super.onOptionsItemSelected(item)

    }


    /**
     * Starts YorumlarActivity explicitly with reply extras cleared, then still passes the key to
     * the superclass.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            val destinationIntent = Intent(this, YorumlarActivity::class.java)
            destinationIntent.putExtra("story_id", mStoriesId)
            destinationIntent.putExtra("mStoryUserID", mStoryUserID)
            destinationIntent.putExtra("mComUserName", "")
            destinationIntent.putExtra("mComUserID", "")
            destinationIntent.putExtra("storyTitle", mStoryTitle)
            destinationIntent.putExtra("story_text", mStoryText)
            startActivity(destinationIntent)
            finish()


        }

        return super.onKeyDown(keyCode, event)
    }

}
