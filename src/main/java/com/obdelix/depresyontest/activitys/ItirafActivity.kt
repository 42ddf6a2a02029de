/*
 * Shows one confession entry stored under "itiraflar" in Firebase Realtime Database and lets the
 * signed-in user read, like, report and comment on it. onCreate first reads the entry key, owner
 * id, title and text from the launching Intent, records the current user as a reader, then starts
 * one-shot queries that fill in the owner's profile, the entry text and the read, like and comment
 * counts. Each count query also writes its total back onto the entry node as a string. The like
 * total lives in likeSize: the like query sets it and the two like buttons move it up or down. A
 * lookup of the user's own record decides whether the banner ad is loaded or hidden, and the
 * options menu differs when the viewer owns the entry.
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
 * Every query and write below uses secilenHikayeKey as a path segment, so bundel must run before
 * any of them.
 */
class ItirafActivity : AppCompatActivity() {

    /**
     * Key of the shown entry under "itiraflar". It is filled from the "story_id" extra and
     * forwarded to the edit and comment screens.
     */
    var secilenHikayeKey = ""
    private var secilenHikayeUserID = ""
    private var secilenHikayeBaslik = ""
    private var secilenHikayeMetin = ""
    /**
     * Taken once when the activity object is constructed; reportBtn uses it as the reporter's node
     * key.
     */
    private var userid: String? = null
    /**
     * Running like total. bagenenSayisi sets it from the likers list, and each tap on a like
     * button adds or subtracts one from whatever value it holds at that moment. For example, with
     * 3 likers loaded, a like tap writes "4".
     */
    var likeSize = 0
    private lateinit var tumYorumlar: ArrayList<String?>
    private lateinit var tumBegenenler: ArrayList<String?>
    private lateinit var tumOkuyanlar: ArrayList<String?>
    private lateinit var mAdView: AdView
    /**
     * Starts false, so the first banner call loads an ad; reklamDurumum may set it to true before
     * banner runs again.
     */
    private var reklamDurumu = false

    init {
        val currentUser = FirebaseAuth.getInstance().currentUser
        userid = currentUser?.uid
    }

    /**
     * Order matters here: banner runs at once with ads on, and reklamDurumum calls it again once
     * the user record arrives. bundel must come before every method that builds a path from the
     * entry key.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_itiraf)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.title = getString(R.string.itiraflar)

        banner()
        reklamDurumum()

        bundel()
        hikayeOkundu()
        kullaniciyiGetir()
        okuyanSayisi()
        bagenenSayisi()
        yorumSayisi()
        hikayeyiGetir()
        butonlar()
        reportBtn()
    }

    /**
     * Works on the AdView from the layout. When reklamDurumu is true the view is hidden; otherwise
     * a request is sent, and the view is made visible only if it reports loading right after
     * loadAd.
     */
    private fun banner() {
        val adView = AdView(this)
        adView.adSize = AdSize.BANNER
        adView.adUnitId = getString(R.string.banner_id)

        mAdView = findViewById(R.id.adView)

        val adRequest = AdRequest.Builder()
                .build()

        if (reklamDurumu)
        {
            mAdView.visibility = View.GONE
        }else
        {
            mAdView.loadAd(adRequest)
            if (mAdView.isLoading)
            {
                mAdView.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Reads only the signed-in user's node under "Users" and derives reklamDurumu from its
     * reklamBitisTarihi field, then reruns banner with the new value.
     */
    private fun reklamDurumum() {

//-----Reklam Durumu
        val firebaseDatabase = FirebaseDatabase.getInstance()
        val databaseReference = firebaseDatabase.reference
        val mQuery = databaseReference.child("Users")
                        .orderByKey()
        val uid = FirebaseAuth.getInstance().currentUser?.uid

                // orderByKey with equalTo on the uid matches at most one child. If the user has no
                // record, the loop does not run, reklamDurumu stays as it was, and banner still
                // runs again.
                mQuery.equalTo(uid).addListenerForSingleValueEvent(object : ValueEventListener {
                    override fun onDataChange(dataSnapshot: DataSnapshot) {

                        for (userDurum in dataSnapshot.children) {
                            val userModel = userDurum.getValue(UserModel::class.java)

                            // A user counts as ad-free when reklamBitisTarihi is "omurboyu" or
                            // a date that AbonelikHesapla does not report as "Pasif". An empty
                            // value keeps ads on.
                            reklamDurumu =
                                if (userModel!!.reklamBitisTarihi.toString() != "") {
                                    if (userModel.reklamBitisTarihi.toString() != "omurboyu") {
                                        val abonelik = AbonelikHesapla.setAbonelikKontrol(userModel.reklamBitisTarihi)
                                        abonelik != "Pasif"
                                    } else {
                                        true
                                    }
                                } else {
                                    false
                                }
                        }
                        banner()
                    }
                    override fun onCancelled(databaseError: DatabaseError) {}
                })
    }

    /**
     * Copies the four Intent extras into fields. All four are expected to be present, because
     * later code passes them on as they are or uses them as path parts.
     */
    private fun bundel() {
        secilenHikayeKey = intent.getStringExtra("story_id")
        secilenHikayeUserID = intent.getStringExtra("mStoryUserID")
        secilenHikayeBaslik = intent.getStringExtra("storyTitle")
        secilenHikayeMetin = intent.getStringExtra("story_text")
    }

    /**
     * Counts the child keys under the entry's "yorumlar" node, shows the total, and stores it as
     * the entry's "comment" field.
     */
    private fun yorumSayisi() {
        //Hikayeye yapılan yorumları  çağırıyoruz
        tumYorumlar = ArrayList()
        val textViewYorumSayisi = findViewById<TextView>(R.id.story_coment_post)
        val textViewYorum = findViewById<TextView>(R.id.textViewCom)

        val firebaseDatabase = FirebaseDatabase.getInstance()
        val databaseReference = firebaseDatabase.reference
        val mQuery = databaseReference.child("itiraflar")
                .child(secilenHikayeKey)
                .child("yorumlar")
                        .orderByKey()
                // The write and the view update run inside the loop, once per child. With 3
                // comments, "1", "2" and "3" are written in turn and "3" is what remains. With no
                // comments, nothing is written and the views keep their layout text.
                mQuery.addListenerForSingleValueEvent(object : ValueEventListener {
                    override fun onDataChange(dataSnapshot: DataSnapshot) {
                        for (snapshot in dataSnapshot.children) {
                            val values = snapshot.key
                            tumYorumlar.add(values!!)
                            val yorumdizisi = tumYorumlar.size
                            val mUpdate = databaseReference.child("itiraflar")
                                    .child(secilenHikayeKey)
                            val hashMap = HashMap<String, Any>()
                            hashMap["comment"] = yorumdizisi.toString()
                            mUpdate.updateChildren(hashMap)
                            textViewYorumSayisi.text = yorumdizisi.toString()
                            textViewYorum.setText(R.string.kisi_yorum_yapti)
                        }
                    }
                    override fun onCancelled(databaseError: DatabaseError) {}
                })
    }

    /**
     * Loads the keys under "begenenler" into tumBegenenler and sets likeSize from them. It also
     * chooses which of the two like buttons is visible, based on whether the current uid is one of
     * the keys.
     */
    private fun bagenenSayisi() {
        val begenButton = findViewById<TextView>(R.id.like_btn)
        val begeniyiGeriAlButton = findViewById<TextView>(R.id.like_btn2)
        val textViewBegeni = findViewById<TextView>(R.id.textViewLike)
        val textViewBegeniSayisi = findViewById<TextView>(R.id.story_like_post)
        //Hikayeye yapılan beğeniler çağırıyoruz
        tumBegenenler = ArrayList()
        val firebaseDatabase = FirebaseDatabase.getInstance()
        val databaseReference = firebaseDatabase.reference
        val mQuery = databaseReference.child("itiraflar")
                .child(secilenHikayeKey)
                .child("begenenler")
                        .orderByKey()
                mQuery.addListenerForSingleValueEvent(object : ValueEventListener {
                    @SuppressLint("SetTextI18n")
                    override fun onDataChange(dataSnapshot: DataSnapshot) {
                        // contains checks the list built so far, so the button state left after
                        // the last child reflects the whole list. If there are no likers, the loop
                        // never runs and both buttons keep their layout visibility.
                        for (snapshot in dataSnapshot.children) {
                            val values = snapshot.key
                            tumBegenenler.add(values!!)
                            val currentFirebaseUser = FirebaseAuth.getInstance().currentUser
                            val currentUid = currentFirebaseUser?.uid
                            if (tumBegenenler.contains(currentUid)) {
                                begenButton.visibility = View.GONE
                                begeniyiGeriAlButton.visibility = View.VISIBLE
                            } else {
                                begenButton.visibility = View.VISIBLE
                                begeniyiGeriAlButton.visibility = View.GONE
                            }
                            likeSize = tumBegenenler.size
                            val mUpdate = databaseReference.child("itiraflar").child(secilenHikayeKey)
                            val hashMap = HashMap<String, Any>()
                            hashMap["like"] = likeSize.toString()
                            mUpdate.updateChildren(hashMap)
                            textViewBegeni.setText(R.string.kisi_begendi)
                            textViewBegeniSayisi.text = "$likeSize"
                        }
                    }
                    override fun onCancelled(databaseError: DatabaseError) {}
                })
    }

    /**
     * Counts the keys under "okuyanlar" in the same per-child way as yorumSayisi, shows the total,
     * and stores it as the entry's "seen" field.
     */
    private fun okuyanSayisi() {
        val textViewOkudu = findViewById<TextView>(R.id.story_seen_post)
        val textViewOkuduMetni = findViewById<TextView>(R.id.textViewSeen)
        //Hikayeyi okuyanları getiriyoruz
        tumOkuyanlar = ArrayList()
        val firebaseDatabase = FirebaseDatabase.getInstance()
        val databaseReference = firebaseDatabase.reference
        val mQuery = databaseReference.child("itiraflar")
                .child(secilenHikayeKey)
                .child("okuyanlar")
                        .orderByKey()
                mQuery.addListenerForSingleValueEvent(object : ValueEventListener {
                    @SuppressLint("SetTextI18n")
                    override fun onDataChange(dataSnapshot: DataSnapshot) {
                        for (snapshot in dataSnapshot.children) {
                            val values = snapshot.key
                            tumOkuyanlar.add(values!!)
                            val okuyandizisi = tumOkuyanlar.size
                            val mUpdate = databaseReference.child("itiraflar").child(secilenHikayeKey)
                            val hashMap = HashMap<String, Any>()
                            hashMap["seen"] = okuyandizisi.toString()
                            mUpdate.updateChildren(hashMap)
                            textViewOkudu.text = okuyandizisi.toString()
                            textViewOkuduMetni.setText(R.string.kisi_okudu)
                        }
                    }
                    override fun onCancelled(databaseError: DatabaseError) {}
                })
    }

    /**
     * Writes the current uid both as the key and as the value under "okuyanlar". Repeat visits by
     * the same user overwrite one node, so each user adds at most one reader. onCreate issues this
     * write before okuyanSayisi issues its query.
     */
    private fun hikayeOkundu() {
        //Hikayeyi okuyan kişiyi veritabanına kaydediyoruz.
        val secilenHikayeKey = intent.getStringExtra("story_id")
        FirebaseDatabase.getInstance().reference.child("itiraflar")
                .child(secilenHikayeKey)
                .child("okuyanlar")
                .child(FirebaseAuth.getInstance().currentUser?.uid!!)
                .setValue(FirebaseAuth.getInstance().currentUser?.uid)
    }

    /**
     * Wires four clicks. The profile area opens the owner's profile. The comment link opens the
     * comment-adding screen with the entry data and empty comment-user extras. The two like
     * buttons add or remove the current uid under "begenenler" and rewrite "like" from likeSize.
     */
    private fun butonlar() {
        val yorumYapaGit = findViewById<TextView>(R.id.textViewYorumYapaGit)
        val begenButton = findViewById<TextView>(R.id.like_btn)
        val begeniyiGeriAlButton = findViewById<TextView>(R.id.like_btn2)
        val textViewBegeni = findViewById<TextView>(R.id.textViewLike)
        val textViewBegeniSayisi = findViewById<TextView>(R.id.story_like_post)
        val profilView = findViewById<RelativeLayout>(R.id.profil_layout)
        profilView.setOnClickListener {
            val intent = Intent(this, ProfilActivity::class.java)
            intent.putExtra("USER_ID", secilenHikayeUserID)
            startActivity(intent)
        }
        yorumYapaGit.setOnClickListener {
            val intent = Intent(this, ItirafYorumEkleActivity::class.java)
            intent.putExtra("story_id", secilenHikayeKey)
            intent.putExtra("mStoryUserID", secilenHikayeUserID)
            intent.putExtra("storyTitle", secilenHikayeBaslik)
            intent.putExtra("story_text", secilenHikayeMetin)
            intent.putExtra("mComUserName", "")
            intent.putExtra("mComUserID", "")
            startActivity(intent)
        }
        // Swaps the visible buttons before the database write, so the screen changes without
        // waiting for the server.
        begenButton.setOnClickListener {
            begenButton.visibility = View.GONE
            begeniyiGeriAlButton.visibility = View.VISIBLE
            val firebaseDatabase = FirebaseDatabase.getInstance()
            val databaseReference = firebaseDatabase.reference
            databaseReference.child("itiraflar").child(secilenHikayeKey).child("begenenler").child(FirebaseAuth.getInstance().currentUser?.uid!!).setValue(FirebaseAuth.getInstance().currentUser?.uid)
            //like sayısını arttırmaya başlıyoruz
            likeSize++
            val mUpdate = databaseReference.child("itiraflar").child(secilenHikayeKey)
            val hashMap = HashMap<String, Any>()
            hashMap["like"] = likeSize.toString()
            mUpdate.updateChildren(hashMap)
            textViewBegeni.setText(R.string.kisi_begendi)
            textViewBegeniSayisi.text = "$likeSize"
        }

        // Mirror of the like handler. It removes this user's node and writes likeSize minus one as
        // the new "like" value.
        begeniyiGeriAlButton.setOnClickListener {
            begenButton.visibility = View.VISIBLE
            begeniyiGeriAlButton.visibility = View.GONE
            val firebaseDatabase = FirebaseDatabase.getInstance()
            val databaseReference = firebaseDatabase.reference
            databaseReference.child("itiraflar").child(secilenHikayeKey).child("begenenler").child(FirebaseAuth.getInstance().currentUser?.uid!!).removeValue()
            //like sayısını azaltmaya başlıyoruz
            likeSize--
            val mUpdate = databaseReference.child("itiraflar").child(secilenHikayeKey)
            val hashMap = HashMap<String, Any>()
            hashMap["like"] = likeSize.toString()
            mUpdate.updateChildren(hashMap)
            textViewBegeni.setText(R.string.kisi_begendi)
            textViewBegeniSayisi.text = "$likeSize"
        }
    }

    /**
     * Looks up the entry owner's record under "Users" by key and fills in the name, bio and
     * picture, then hides the progress bar.
     */
    private fun kullaniciyiGetir() {
        val hikayeSahibi = findViewById<TextView>(R.id.name_layout)
        val ozgecmis = findViewById<TextView>(R.id.bio_layout)
        val profilFoto = findViewById<ImageView>(R.id.user_profile_image)
        val progressBar = findViewById<ProgressBar>(R.id.progressBar)
        val firebaseDatabase = FirebaseDatabase.getInstance()
        val databaseReference = firebaseDatabase.reference
        val mQuery = databaseReference.child("Users")
                .orderByKey()
                .equalTo(secilenHikayeUserID)
        mQuery.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                for (snapshot in dataSnapshot.children) {
                    val values = snapshot.getValue(UserModel::class.java)
                    // A non-empty thumbImage is loaded through Picasso, cropped to 100 by 100 with
                    // usericon as the placeholder. An empty one falls back to an icon chosen by
                    // gender, and any gender other than the two listed leaves the image unchanged.
                    if (values?.thumbImage != "") {
                        Picasso.get().load(values?.thumbImage).placeholder(R.drawable.usericon).resize(100, 100).centerCrop().into(profilFoto)
                    } else {
                        if (values!!.gender == "Erkek") {
                            profilFoto.setImageResource(R.drawable.usericon)
                        }
                        if (values.gender == "Kadın") {
                            profilFoto.setImageResource(R.drawable.usericonkadin)
                        }
                    }
                    val mIsim = values?.name
                    val mOzgecmis = values?.bio
                    hikayeSahibi.text = mIsim
                    ozgecmis.text = mOzgecmis
                    progressBar.visibility = View.GONE
                }
            }
            override fun onCancelled(databaseError: DatabaseError) {}
        })
    }

    /**
     * Reads the entry by key, shows its title and text, and sets the time label from storyTime
     * through GetTimeAgo.getTimeAgo. postLayout becomes visible only once a matching child is
     * found.
     */
    private fun hikayeyiGetir() {
        val hikayeBaslik = findViewById<TextView>(R.id.textView_hikaye_baslik)
        val hikayeMetin = findViewById<TextView>(R.id.textView_Hikaye)
        val hikayeLayout = findViewById<LinearLayout>(R.id.postLayout)
        val zamanLayout = findViewById<TextView>(R.id.time_layout)
        val storyId = intent.getStringExtra("story_id")
        val firebaseDatabase = FirebaseDatabase.getInstance()
        val databaseReference = firebaseDatabase.reference
        val mQuery = databaseReference.child("itiraflar")
                .orderByKey()
                .equalTo(storyId)
                mQuery.addListenerForSingleValueEvent(object : ValueEventListener {
                    override fun onDataChange(dataSnapshot: DataSnapshot) {
                        for (snapshot in dataSnapshot.children) {
                            val values = snapshot.getValue(HikayeModel::class.java)
                            val mBaslik = values?.storyTitle
                            val mHikayeMetin = values?.story
                            val hikayeZamani = values?.storyTime
                            hikayeBaslik.text = mBaslik
                            hikayeMetin.text = mHikayeMetin
                            val timeAgo = GetTimeAgo.getTimeAgo(hikayeZamani!!)
                            zamanLayout.text = timeAgo
                            hikayeLayout.visibility = View.VISIBLE
                        }
                    }

                    override fun onCancelled(databaseError: DatabaseError) {}
                })
    }

    /**
     * Each tap writes the map to "Report Abuse"/entry key/reporter uid. Repeated taps by the same
     * user overwrite one node instead of adding new reports.
     */
    private fun reportBtn() {
        val reportButton = findViewById<TextView>(R.id.report_abuse_btn)
        reportButton.setOnClickListener {
            val firebaseDatabase = FirebaseDatabase.getInstance()
            val databaseReference = firebaseDatabase.reference
            val mReport = databaseReference.child("Report Abuse")
                    .child(secilenHikayeKey)
                    .child(userid!!)
            val hashMap = HashMap<String, String>()
            hashMap["userId"] = userid.toString()
            hashMap["storiesId"] = secilenHikayeKey
            mReport.setValue(hashMap)
            Toast.makeText(applicationContext, getString(R.string.bilgilendirme_icin_tesekkurler), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The viewer's uid is compared with the owner id from the Intent: the owner gets
     * hikaye_user_menu and everyone else gets hikaye_menu.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        if (FirebaseAuth.getInstance().currentUser?.uid!! == secilenHikayeUserID) {
            menuInflater.inflate(R.menu.hikaye_user_menu, menu)
        } else {
            menuInflater.inflate(R.menu.hikaye_menu, menu)
        }
        return true
    }

    /**
     * The home button finishes the activity. The edit and comments items open their screens with
     * the same entry extras, close this screen, and return true. Any other item goes to the
     * superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item!!.itemId == android.R.id.home) {
            finish()
        }
        if (item.itemId == R.id.hikayeEdit) {
            val intent = Intent(this, ItirafDuzenleActivity::class.java)
            intent.putExtra("story_id", secilenHikayeKey)
            intent.putExtra("mStoryUserID", secilenHikayeUserID)
            intent.putExtra("storyTitle", secilenHikayeBaslik)
            intent.putExtra("story_text", secilenHikayeMetin)
            startActivity(intent)
            finish()
            return true
        }
        if (item.itemId == R.id.yorumlar) {
            val intent = Intent(this, ItirafYorumActivity::class.java)
            intent.putExtra("story_id", secilenHikayeKey)
            intent.putExtra("mStoryUserID", secilenHikayeUserID)
            intent.putExtra("mComUserName", "")
            intent.putExtra("mComUserID", "")
            intent.putExtra("storyTitle", secilenHikayeBaslik)
            intent.putExtra("story_text", secilenHikayeMetin)
            startActivity(intent)
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
