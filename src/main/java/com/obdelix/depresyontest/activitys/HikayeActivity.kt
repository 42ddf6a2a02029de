/*
 * Shows one story from the Realtime Database "dertPaylas" node with its author's profile and its
 * reader, like and comment counts, and lets the signed-in user like, unlike, report, comment on or
 * edit it. onCreate first copies the intent extras into fields that every later query and write
 * uses as keys. It then records the user as a reader and starts several independent one-shot
 * reads, whose callbacks fill views and write the counts back as strings. likeSize is shared
 * between the like-count read and the like buttons. The ad status read calls banner again once it
 * has resolved.
 */
package com.obdelix.depresyontest.activitys

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.obdelix.depresyontest.R
import com.obdelix.depresyontest.models.AbonelikHesapla
import com.obdelix.depresyontest.models.GetTimeAgo
import com.obdelix.depresyontest.models.HikayeModel
import com.obdelix.depresyontest.models.UserModel
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.squareup.picasso.Picasso

/**
 * The title and text extras are only forwarded to the next screens. What is displayed is read from
 * the database by key.
 */
class HikayeActivity : AppCompatActivity() {

    /**
     * Child key under "dertPaylas" for every story query and write. It stays empty until bundel
     * runs, so bundel must come first in onCreate.
     */
    private var secilenHikayeKey = ""
    private var secilenHikayeUserID = ""
    private var secilenHikayeBaslik = ""
    private var secilenHikayeMetin = ""

    /**
     * Keys of the users who liked the story, collected by the last bagenenSayisi read.
     */
    var tumBegenenler : ArrayList<String>? = null
    /**
     * Like count that is shown and written as "like". It stays 0 when the story has no likers,
     * because the read loop never runs. The buttons then change it locally without reading again.
     */
    var likeSize = 0
    lateinit var tumYorumlar : ArrayList<String>
    lateinit var tumOkuyanlar : ArrayList<String>

    /**
     * Read once when the activity is constructed. It is null with no signed-in user, and the like,
     * unlike and report handlers force-unwrap it.
     */
    var userid = FirebaseAuth.getInstance().currentUser?.uid

    private lateinit var mAdView : AdView

    /**
     * True means ads are suppressed. It stays false until reklamDurumum's callback sets it.
     */
    private var reklamDurumu = false

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_hikaye)

        // Assumes the theme supplies an action bar.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.title = ""

        // The reads below are asynchronous, so their callbacks can finish in any order. The banner
        // call runs here with reklamDurumu still false, and runs again from reklamDurumum's
        // callback.
        bundel()
        reklamDurumum()
        banner()
        hikayeOkundu()
        kullaniciyiGetir()
        okuyanSayisi()
        bagenenSayisi()
        yorumSayisi()
        hikayeyiGetir()
        butonlar()
        reportBtn()
    }

    private fun banner() {
        val banner = AdView(this)
        banner.adSize = AdSize.BANNER
        banner.adUnitId = getString(R.string.banner_id)

        mAdView = findViewById<AdView>(R.id.adView)
        val adRequest = AdRequest.Builder().build()

        // When ads are suppressed the layout's adView is hidden. So a second call, after the
        // status turns true, hides a banner that has already loaded. Otherwise it is made visible
        // only if isLoading is true right after loadAd.
        if (reklamDurumu){
            mAdView.visibility = View.GONE
        }else{
            mAdView.loadAd(adRequest)
            if (mAdView.isLoading){
                mAdView.visibility = View.VISIBLE
            }
        }

    }

    /**
     * Matches the Users child whose key equals the current uid, so at most one record is visited.
     */
    private fun reklamDurumum() {
        val mUserDatabases = FirebaseDatabase.getInstance().reference
            .child("Users").orderByKey()
            .equalTo(FirebaseAuth.getInstance().currentUser?.uid)
        mUserDatabases.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(p0: DataSnapshot) {
                for (singleSnaphot in p0.children) {

                    val user = singleSnaphot.getValue(UserModel::class.java)

                    // Throws if the record cannot be mapped to UserModel.
                    val bitisTarihi = user!!.reklamBitisTarihi

                    // The string template turns a null date into "null", which falls through to
                    // AbonelikHesapla. An empty date shows ads and "omurboyu" always suppresses
                    // them. Any other value suppresses ads unless the check returns "Pasif".
                    reklamDurumu = if ("$bitisTarihi" == ""){
                        false
                    }else if ("$bitisTarihi" == "omurboyu"){
                        true
                    }else{
                        val durumKontrol = AbonelikHesapla.setAbonelikKontrol(bitisTarihi)
                        durumKontrol != "Pasif"
                    }
                }
                // Runs even when no user record matched, leaving reklamDurumu unchanged.
                banner()
            }


            // Errors are ignored, so ads stay as the first banner call left them.
            override fun onCancelled(p0: DatabaseError) {}
        })

    }

    /**
     * The same four keys are forwarded to YorumYapActivity and HikayeDuzenleActivity.
     */
    private fun bundel() {
        secilenHikayeKey = intent.getStringExtra("story_id")
        secilenHikayeUserID = intent.getStringExtra("mStoryUserID")
        secilenHikayeBaslik = intent.getStringExtra("storyTitle")
        secilenHikayeMetin = intent.getStringExtra("story_text")
    }

    @SuppressLint("SetTextI18n")
    private fun yorumSayisi() {
        // Counts the comment keys one by one. Each loop pass writes the running count, so the last
        // write equals the total. For example, three comments write "1", "2" and then "3". With no
        // comments nothing is written, and the views keep their layout text.
        tumYorumlar = ArrayList()

        val storyComentPost = findViewById<TextView>(R.id.story_coment_post)
        val textViewCom = findViewById<TextView>(R.id.textViewCom)

        val commentRef = FirebaseDatabase.getInstance().reference.child("dertPaylas").child(secilenHikayeKey)
            .child("yorumlar").orderByKey()
        commentRef.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(p0: DataSnapshot) {
                for (singleSnapshot in p0.children) {
                    tumYorumlar.add(singleSnapshot.key!!)
                    val comment = tumYorumlar.size

                    FirebaseDatabase.getInstance().reference.child("dertPaylas").child(secilenHikayeKey)
                        .updateChildren(hashMapOf<String, Any>("comment" to comment.toString()))

                    storyComentPost.text = comment.toString()
                    // The label is set only when at least one comment exists.
                    textViewCom.setText(R.string.kisi_yorum_yapti)
                }
            }

            override fun onCancelled(p0: DatabaseError) {}
        })
    }

    @SuppressLint("SetTextI18n")
    private fun bagenenSayisi() {
        val like_btn = findViewById<TextView>(R.id.like_btn)
        val like_btn2 = findViewById<TextView>(R.id.like_btn2)
        val textViewLike = findViewById<TextView>(R.id.textViewLike)
        val storyLikePost = findViewById<TextView>(R.id.story_like_post)

        // Reset before each read so the count starts from zero.
        tumBegenenler = ArrayList()

        val mLike = FirebaseDatabase.getInstance().reference.child("dertPaylas").child(secilenHikayeKey)
            .child("begenenler").orderByKey()
        mLike.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(p0: DataSnapshot) {
                for (singleSnapshot in p0.children) {
                    tumBegenenler!!.add(singleSnapshot.key!!)

                    // This is checked against the likers collected so far. The final pass sees the
                    // full list, so the button state ends up correct. With no likers the buttons
                    // keep their layout visibility.
                    if (tumBegenenler!!.contains(FirebaseAuth.getInstance().currentUser?.uid)) {
                        like_btn.visibility = View.GONE
                        like_btn2.visibility = View.VISIBLE
                    } else {
                        like_btn.visibility = View.VISIBLE
                        like_btn2.visibility = View.GONE
                    }

                    // Sets the base the like buttons adjust. For example, 4 likers leave likeSize
                    // at 4.
                    likeSize = tumBegenenler!!.size

                    FirebaseDatabase.getInstance().reference.child("dertPaylas").child(secilenHikayeKey)
                        .updateChildren(hashMapOf<String, Any>("like" to likeSize.toString()))

                    textViewLike.setText(R.string.kisi_begendi)
                    storyLikePost.text = likeSize.toString()
                }
            }

            override fun onCancelled(p0: DatabaseError) {}
        })
    }

    @SuppressLint("SetTextI18n")
    private fun okuyanSayisi() {
        val storySeenPost = findViewById<TextView>(R.id.story_seen_post)
        val textViewSeen = findViewById<TextView>(R.id.textViewSeen)

        // Same running-count pattern as yorumSayisi, written to "seen".
        tumOkuyanlar = ArrayList()

        val mSeen = FirebaseDatabase.getInstance().reference.child("dertPaylas").child(secilenHikayeKey)
            .child("okuyanlar").orderByKey()
        mSeen.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(p0: DataSnapshot) {
                for (singleSnapshot in p0.children) {
                    tumOkuyanlar.add(singleSnapshot.key!!)
                    val seenSize = tumOkuyanlar.size

                    FirebaseDatabase.getInstance().reference.child("dertPaylas").child(secilenHikayeKey)
                        .updateChildren(hashMapOf<String, Any>("seen" to seenSize.toString()))

                    storySeenPost.text = seenSize.toString()
                    textViewSeen.setText(R.string.kisi_okudu)
                }
            }

            override fun onCancelled(p0: DatabaseError) {}
        })
    }

    /**
     * Stores the current uid under "okuyanlar" with the uid as the key. Reopening the story
     * overwrites the same key, so each user is counted once. It uses the intent extra directly
     * rather than secilenHikayeKey.
     */
    private fun hikayeOkundu() {
        val intent_story_id = intent.getStringExtra("story_id")
        val mSeen = FirebaseDatabase.getInstance().reference.child("dertPaylas").child(intent_story_id)
            .child("okuyanlar")
        mSeen.child(FirebaseAuth.getInstance().currentUser?.uid!!).setValue(
            FirebaseAuth.getInstance().currentUser?.uid
        )
    }

    //Butonlar
    private fun butonlar() {
        val textViewYorumYapaGit = findViewById<TextView>(R.id.textViewYorumYapaGit)
        val like_btn = findViewById<TextView>(R.id.like_btn)
        val like_btn2 = findViewById<TextView>(R.id.like_btn2)
        val textViewLike = findViewById<TextView>(R.id.textViewLike)
        val storyLikePost = findViewById<TextView>(R.id.story_like_post)

        //PROFILE ACTIVITY
        val profil_layout = findViewById<RelativeLayout>(R.id.profil_layout)

        profil_layout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Opens the author's profile by the story owner's id.
                startActivity(Intent(this@HikayeActivity, ProfilActivity::class.java)
                    .putExtra("USER_ID", secilenHikayeUserID))
            }
        })

        //Yorum Yapa Git
        textViewYorumYapaGit.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Forwards the story extras with empty comment-user fields. finish() removes this
                // screen, so going back does not return to it.
                startActivity(Intent(this@HikayeActivity, YorumYapActivity::class.java)
                    .putExtra("story_id", secilenHikayeKey)
                    .putExtra("mStoryUserID", secilenHikayeUserID)
                    .putExtra("storyTitle", secilenHikayeBaslik)
                    .putExtra("story_text", secilenHikayeMetin)
                    .putExtra("mComUserName","")
                    .putExtra("mComUserID","")
                )
                finish()
            }
        })

        //LIKE BUTTON
        like_btn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // The buttons are swapped before the write, without waiting for it to complete.
                like_btn.visibility = View.GONE
                like_btn2.visibility = View.VISIBLE

                val intent_story_id = secilenHikayeKey

                // Keyed by uid, so liking twice leaves a single entry.
                FirebaseDatabase.getInstance().reference.child("dertPaylas").child(intent_story_id)
                    .child("begenenler").child(userid!!).setValue(userid)

                // Based on the count from the last read. For example, 4 loaded likers become 5,
                // and "5" is written.
                likeSize += 1

                FirebaseDatabase.getInstance().reference.child("dertPaylas").child(intent_story_id)
                    .updateChildren(hashMapOf<String, Any>("like" to likeSize.toString()))

                textViewLike.setText(R.string.kisi_begendi)
                storyLikePost.text = likeSize.toString()
            }
        })

        //UNLIKE BUTTON
        like_btn2.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                like_btn.visibility = View.VISIBLE
                like_btn2.visibility = View.GONE

                val intent_story_id = secilenHikayeKey

                FirebaseDatabase.getInstance().reference.child("dertPaylas").child(intent_story_id)
                    .child("begenenler").child(userid!!).removeValue()

                // For example, 5 becomes 4 and "4" is written. The liker entry has already been
                // removed above.
                likeSize -= 1

                FirebaseDatabase.getInstance().reference.child("dertPaylas").child(intent_story_id)
                    .updateChildren(hashMapOf<String, Any>("like" to likeSize.toString()))

                textViewLike.setText(R.string.kisi_begendi)
                storyLikePost.text = likeSize.toString()
            }
        })
    }

    /**
     * Looks up the story owner's record by key to fill the name, bio and avatar.
     */
    private fun kullaniciyiGetir() {
        val name_layout = findViewById<TextView>(R.id.name_layout)
        val bio_layout = findViewById<TextView>(R.id.bio_layout)
        val user_profile_image = findViewById<ImageView>(R.id.user_profile_image)
        val progressBar = findViewById<ProgressBar>(R.id.progressBar)

        val kullaniciGetir = FirebaseDatabase.getInstance().reference
            .child("Users").orderByKey().equalTo(secilenHikayeUserID)
        kullaniciGetir.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(p0: DataSnapshot) {
                for (singleSnapshot in p0.children) {
                    val user = singleSnapshot.getValue(UserModel::class.java)

                    // Only an empty string selects a default icon. Any other value is handed to
                    // Picasso, which resizes it to 100x100 and center-crops it, showing usericon
                    // while it loads.
                    if (user?.thumbImage != "") {
                        Picasso.get().load(user?.thumbImage).placeholder(R.drawable.usericon).resize(100, 100).centerCrop()
                            .into(user_profile_image)
                    } else {
                        // A gender other than these two values leaves the layout's image
                        // unchanged.
                        if (user!!.gender == "Erkek"){
                            user_profile_image.setImageResource(R.drawable.usericon)
                        }
                        if (user.gender == "Kadın"){
                            user_profile_image.setImageResource(R.drawable.usericonkadin)
                        }
                    }

                    val name = user?.name
                    val bio = user?.bio

                    name_layout.text = name
                    bio_layout.text = bio

                    // The spinner is hidden only when a matching user record is found.
                    progressBar.visibility = View.GONE
                }
            }

            override fun onCancelled(p0: DatabaseError) {}
        })
    }

    /**
     * Fills the title, text and relative time from the database, then reveals postLayout.
     */
    private fun hikayeyiGetir() {
        val textView_Hikaye_Baslik = findViewById<TextView>(R.id.textView_Hikaye_Baslik)
        val textView_Hikaye = findViewById<TextView>(R.id.textView_Hikaye)
        val time_layout = findViewById<TextView>(R.id.time_layout)
        val postLayout = findViewById<LinearLayout>(R.id.postLayout)

        val intent_story_id = intent.getStringExtra("story_id")

        val mStoryRef = FirebaseDatabase.getInstance().reference.child("dertPaylas")
            .orderByKey().equalTo(intent_story_id)
        mStoryRef.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(p0: DataSnapshot) {
                for (singleSnapshot in p0.children) {
                    val hikaye = singleSnapshot.getValue(HikayeModel::class.java)
                    val hikaye_time = hikaye?.storyTime
                    val hikaye_baslik = hikaye?.storyTitle
                    val hikaye_metin = hikaye?.story

                    textView_Hikaye_Baslik.text = hikaye_baslik
                    textView_Hikaye.text = hikaye_metin

                    // Throws if the stored story has no storyTime.
                    val timeAgo = GetTimeAgo.getTimeAgo(hikaye_time!!)
                    time_layout.text = timeAgo

                    postLayout.visibility = View.VISIBLE
                }
            }

            override fun onCancelled(p0: DatabaseError) {}
        })
    }

    /**
     * The report is stored under the story key and then the reporter's uid. A repeat report from
     * the same user overwrites that one entry.
     */
    private fun reportBtn() {
        val report_abuse_btn = findViewById<TextView>(R.id.report_abuse_btn)
        report_abuse_btn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val storyId = secilenHikayeKey

                val abuseRun = HashMap<String, Any>()
                abuseRun["userId"] = "$userid"
                abuseRun["storiesId"] = storyId

                FirebaseDatabase.getInstance().reference.child("Report Abuse")
                    .child(storyId).child(userid!!)
                    .setValue(abuseRun)

                // The toast is shown right after the write is issued, without waiting for it to
                // complete.
                Toast.makeText(applicationContext, "Bilgilendirme için teşekkürler",
                    Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * The story's owner gets hikaye_user_menu and everyone else gets hikaye_menu. This throws when
     * nobody is signed in.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val user = FirebaseAuth.getInstance().currentUser
        val userID : String = user?.uid!!

        if (userID == secilenHikayeUserID){
            menuInflater.inflate(R.menu.hikaye_user_menu, menu)
        } else {
            menuInflater.inflate(R.menu.hikaye_menu, menu)
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Home finishes the screen but does not return, so it falls through to the checks below
        // and then to super.
        if (item!!.itemId == android.R.id.home){
            finish()
        }

        if (item.itemId == R.id.hikayeEdit){
            // Opens the editor with the same story extras and closes this screen.
            startActivity(Intent(this, HikayeDuzenleActivity::class.java)
                .putExtra("story_id", secilenHikayeKey)
                .putExtra("mStoryUserID", secilenHikayeUserID)
                .putExtra("storyTitle", secilenHikayeBaslik)
                .putExtra("story_text", secilenHikayeMetin)
            )
            finish()
            return true

        }
        if (item.itemId == R.id.yorumlar){
            // Opens the comment list with empty comment-user fields, like the comment link does,
            // and closes this screen.
            startActivity(Intent(this, YorumlarActivity::class.java)
                .putExtra("story_id", secilenHikayeKey)
                .putExtra("mStoryUserID", secilenHikayeUserID)
                .putExtra("mComUserName","")
                .putExtra("mComUserID","")
                .putExtra("storyTitle", secilenHikayeBaslik)
                .putExtra("story_text", secilenHikayeMetin)
            )
            finish()
            return true

        }
        // Items not handled above go to the default handling.
        return super.onOptionsItemSelected(item)
    }
}
