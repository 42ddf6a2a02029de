/*
 * Screen for writing a comment on a story stored under "itiraflar", either plainly or as a reply
 * to another commenter. Intent extras are copied into the fields on creation. The add menu item
 * starts a read of the "cezaliKullanicilar" list, and only a user whose uid is not a key there
 * reaches commentsend(). That method stores the comment under the story's "yorumlar" node, returns
 * to ItirafYorumActivity and writes a notification under "Bildirim" for the replied-to user or, if
 * there is none, for the story owner. Back and home also return to ItirafYorumActivity, with the
 * reply target cleared.
 */
package com.obdelix.depresyontest.activitys

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import com.obdelix.depresyontest.R
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

/**
 * Every field is filled either from the launching intent or from the user's "Users" record, and is
 * read again on each send.
 */
class ItirafYorumEkleActivity : AppCompatActivity() {
    private var mStoriesId: String? = null
    private var mStoryText: String? = null
    private var mStoryTitle: String? = null
    private var mStoryUserID: String? = null
    /**
     * Filled from the "gender" child of the user's "Users" record and stored unchanged on each
     * comment.
     */
    private var mGender: String? = ""
    private var mUsername: String? = ""
    /**
     * A non-empty mComUserID marks this comment as a reply to that user. bundel() replaces these
     * "" defaults with getStringExtra results, which are null when the extra is absent.
     */
    private var mComUserName: String? = ""
    private var mComUserID: String? = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_itiraf_yorum_ekle)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setTitle(getString(R.string.itiraf_yorum_ekle))
        // Runs before any menu action, so the fields hold the extras by the time a send or
        // navigation reads them.
        bundel()
    }

    private fun bundel() {
        // These keys match the ones this class puts when it returns to ItirafYorumActivity, so a
        // story passes back and forth with the same extras.
        mStoriesId = intent.getStringExtra("story_id")
        mComUserName = intent.getStringExtra("mComUserName")

        val tvComName = findViewById<TextView>(R.id.tvComName);
        tvComName.text = mComUserName

        mComUserID = intent.getStringExtra("mComUserID")
        mStoryUserID = intent.getStringExtra("mStoryUserID")
        mStoryTitle = intent.getStringExtra("storyTitle")
        mStoryText = intent.getStringExtra("story_text")
    }

    /**
     * The ban check must finish before anything is written. commentsend() runs only from its
     * callback, after the user's record, asked for first, has given mGender and mUsername.
     */
    private fun cezaListesiniKontrolEt() {
        val usersRef = FirebaseDatabase.getInstance().getReference().child("Users")
        // A one-time read of the current user's record; a failed read is ignored and leaves
        // mGender and mUsername unchanged.
        usersRef.child(FirebaseAuth.getInstance().currentUser?.uid!!).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onCancelled(databaseError: DatabaseError) {

            }

            override fun onDataChange(dataSnapshot: DataSnapshot) {
                mGender = dataSnapshot.child("gender").value as String?
                mUsername = dataSnapshot.child("name").value as String?
            }
        })

        // Reads the whole ban list once; only its keys matter, since hasChild below tests the
        // current uid as a key.
        FirebaseDatabase.getInstance()
                .getReference()
                .child("cezaliKullanicilar")
                .orderByKey()
                .addListenerForSingleValueEvent(object : ValueEventListener {
                    override fun onCancelled(p0: DatabaseError) {
                        // If the read fails, the user sees a "comment could not be sent" message
                        // and nothing is written.
                        Toast.makeText(this@ItirafYorumEkleActivity, "Yorum gönderilemedi", Toast.LENGTH_SHORT).show()
                    }

                    override fun onDataChange(p0: DataSnapshot) {

                        val currenUserUID = FirebaseAuth.getInstance().currentUser?.uid


                        // Example: a uid that is absent from the list sends the comment; a uid
                        // that is present gets a "commenting banned" message and no write.
                        if (!p0.hasChild(currenUserUID!!)) {
                            commentsend()
                        } else {
                            Toast.makeText(this@ItirafYorumEkleActivity, "Yorum yapmanız yasaklandı", Toast.LENGTH_SHORT).show()
                        }
                    }

                })
    }

    private fun commentsend() {
        // Reads the extras again, so the values sent are those of the launching intent.
        bundel()

        val comment = findViewById<EditText>(R.id.editTextmetin)
        // Only an empty field is rejected; text of spaces alone passes and is stored.
        if (comment.text.toString().length == 0) {
            Toast.makeText(applicationContext, "Boş brakmayın", Toast.LENGTH_SHORT).show()
        } else {


            val mFirebaseDatabase = FirebaseDatabase.getInstance().getReference("itiraflar")
            val mYorumlarRef = mFirebaseDatabase.child(mStoriesId!!).child("yorumlar")
            val mapStart = HashMap<String, Any>()
            // push() makes a unique child key on the client. The comment is then written under
            // that key and carries it in its own "key" field.
            val ref = mYorumlarRef.push()
            val key = ref.key
            mYorumlarRef.updateChildren(mapStart)

            val ds = mYorumlarRef.child(key!!)
            val map = HashMap<String, Any>()
            map["key"] = key
            map["userid"] = FirebaseAuth.getInstance().currentUser!!.uid
            map["username"] = mUsername!!
            // When the reply target is the sender, comusername is stored blank, so the comment
            // reads like a plain comment.
            if (mComUserID == FirebaseAuth.getInstance().currentUser?.uid) {
                map["comusername"] = ""
            } else {
                map["comusername"] = mComUserName!!
            }
            map["gender"] = mGender!!

            val editTextMessage = findViewById<EditText>(R.id.editTextmetin)
            map["comment"] = editTextMessage.text.toString()
            // Milliseconds since the epoch, taken on the device.
            map["time"] = System.currentTimeMillis()
            ds.setValue(map)


            // The return intent carries no mComUserName or mComUserID, so the list screen opens
            // with no reply target.
            val intent = Intent(this, ItirafYorumActivity::class.java)
            intent.putExtra("story_id", mStoriesId)
            intent.putExtra("mStoryUserID", mStoryUserID)
            intent.putExtra("storyTitle", mStoryTitle)
            intent.putExtra("story_text", mStoryText)
            startActivity(intent)
            finish()

            // finish() only ends the screen after this call returns, so the notification and the
            // toast still run.
            noti()

            Toast.makeText(applicationContext, "Yorum Eklendi", Toast.LENGTH_SHORT).show()

        }
    }

    private fun noti() {
        // Chooses the recipient. With mComUserID "" the story owner is notified; otherwise the
        // replied-to user is. In either case nothing is written when the recipient is the sender.
        if (mComUserID != "") {
            if (FirebaseAuth.getInstance().currentUser?.uid != mComUserID) {

                val database = FirebaseDatabase.getInstance()
                val mBildirimRef = database.getReference().child("Bildirim")
                val mAliciBildirimRef = mBildirimRef.child(mComUserID!!)
                // Keyed by story id, so a newer notification about the same story for this
                // recipient replaces the older one through setValue.
                val mNoti = mAliciBildirimRef.child(mStoriesId!!)
                val map = HashMap<String, Any?>()
                map["message"] = getString(R.string.yorumuna_yanıt_verildi)
                map["time"] = System.currentTimeMillis()
                map["senderID"] = FirebaseAuth.getInstance().currentUser?.uid!!
                map["pegID"] = mStoriesId!!
                map["reciverID"] = mComUserID!!
                map["pegUserID"] = mStoryUserID!!
                map["activty"] = "itirafCommentActivity"
                mNoti.setValue(map)
            }
        } else {
            // Plain comment: the story owner is both the recipient and pegUserID.
            if (FirebaseAuth.getInstance().currentUser?.uid != mStoryUserID) {

                val database = FirebaseDatabase.getInstance()
                val mBildirimRef = database.getReference().child("Bildirim")
                val mAliciBildirimRef = mBildirimRef.child(mStoryUserID!!)
                val mNoti = mAliciBildirimRef.child(mStoriesId!!)
                val map = HashMap<String, Any?>()
                map["message"] = getString(R.string.itirafina_yorum_yapildi)
                map["time"] = System.currentTimeMillis()
                map["senderID"] = FirebaseAuth.getInstance().currentUser?.uid!!
                map["pegID"] = mStoriesId!!
                map["reciverID"] = mStoryUserID!!
                map["pegUserID"] = mStoryUserID!!
                map["activty"] = "itirafCommentActivity"

                mNoti.setValue(map)
            }
        }
    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.hikaye_ekle_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Home goes back with blank reply extras. Because home's id is not R.id.ekle, the check
        // below then also passes the item to super.
        if (item!!.itemId == android.R.id.home) {
            val intent = Intent(this, ItirafYorumActivity::class.java)
            intent.putExtra("story_id", mStoriesId)
            intent.putExtra("mStoryUserID", mStoryUserID)
            intent.putExtra("mComUserName", "")
            intent.putExtra("mComUserID", "")
            intent.putExtra("storyTitle", mStoryTitle)
            intent.putExtra("story_text", mStoryText)
            startActivity(intent)
            finish()
        }
        // Only the add item starts the ban check and the send; all other items go to the default
        // handling.
        if (item.itemId != R.id.ekle) {
            return super.onOptionsItemSelected(item)
        } else {
            cezaListesiniKontrolEt();
        }

        return true
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Back rebuilds the list screen as home does, and the key event is still passed to super.
        if (keyCode === KeyEvent.KEYCODE_BACK) {
            val intent = Intent(this, ItirafYorumActivity::class.java)
            intent.putExtra("story_id", mStoriesId)
            intent.putExtra("mStoryUserID", mStoryUserID)
            intent.putExtra("mComUserName", "")
            intent.putExtra("mComUserID", "")
            intent.putExtra("storyTitle", mStoryTitle)
            intent.putExtra("story_text", mStoryText)
            startActivity(intent)
            finish()
        }
        return super.onKeyDown(keyCode, event)
    }
}
