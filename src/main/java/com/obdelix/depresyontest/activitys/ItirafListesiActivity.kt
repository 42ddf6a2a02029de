/*
 * Shows a live list of entries from the "itiraflar" Firebase node, hides or shows a banner ad
 * based on the signed-in user's record, and checks "cezaliKullanicilar" before opening the add
 * screen. onCreate starts the asynchronous user lookup, calls banner at once with the default
 * reklamDurumu of false, then wires the list, so banner runs a second time once the lookup
 * returns. The child listener fills tumItiraflar and notifies myAdapter, which wraps that same
 * list. The listener is removed again in onDestroy through mHikayeDinleyiciKaldir.
 */
package com.obdelix.depresyontest.activitys

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import com.obdelix.depresyontest.R
import com.obdelix.depresyontest.adapters.ItirafAdapter
import com.obdelix.depresyontest.models.AbonelikHesapla
import com.obdelix.depresyontest.models.HikayeModel
import com.obdelix.depresyontest.models.UserModel
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

class ItirafListesiActivity : AppCompatActivity() {

    /**
     * Set by uyelikDurumum to false only when AbonelikHesapla reports "Pasif" for
     * abonelikBitisTarihi; nothing in this class reads it.
     */
    private var abonelikDurumu = false
    /**
     * True means the banner is hidden; it starts false, so the first banner call always requests
     * an ad.
     */
    private var reklamDurumu = false
    private lateinit var mAdView: AdView
    private lateinit var itirafList: RecyclerView
    /**
     * Shared by the child listener and the adapter; entries keep the order in which Firebase
     * delivered onChildAdded.
     */
    lateinit var tumItiraflar: ArrayList<HikayeModel>
    var myAdapter: ItirafAdapter? = null
    // Removes the list's child listener at onDestroy.
    private var mHikayeDinleyiciKaldir: (() -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_itiraf_listesi)

        // The non-null assertion throws if the activity's theme provides no action bar.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setTitle(getString(R.string.itiraflar))

        // reklamDurumum only starts a query and returns, so banner runs next with the default
        // reklamDurumu and is called again when the result arrives.
        reklamDurumum()
        banner()
        init()
        uyelikDurumum()
    }

    private fun banner() {
        val adView = AdView(this)
        adView.setAdSize(AdSize.BANNER)
        adView.adUnitId = getString(R.string.banner_id)

        // The ad shown is the AdView from the layout, not the one built above.
        mAdView = findViewById(R.id.adView)
        val adRequest = AdRequest.Builder()
            .build()
        if (reklamDurumu)
        {
            mAdView.visibility = View.GONE
        }
        else
        {
            mAdView.loadAd(adRequest)

            // Visibility depends on whether loading is in progress at the moment of this check,
            // right after loadAd.
            if (mAdView.isLoading)
            {
                mAdView.visibility = View.VISIBLE
            }
            else
            {
                mAdView.visibility = View.GONE
            }
        }
    }

    private fun reklamDurumum() {

        val userRef = FirebaseDatabase.getInstance().reference.child("Users").orderByKey()
        val auth = FirebaseAuth.getInstance()

        // The key-ordered query with equalTo matches at most the one child whose key is the
        // current uid, so the loop below normally runs zero or one time.
        userRef.equalTo(auth.currentUser?.uid).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onCancelled(p0: DatabaseError) {

            }

            override fun onDataChange(p0: DataSnapshot) {

                for(noteDataSnapshop in p0.children)
                {
                    val okunanVeri = noteDataSnapshop.getValue(UserModel::class.java)

                    // With one matching user, this is false when reklamBitisTarihi is empty, and
                    // true when it equals "omurboyu". Otherwise it is true unless
                    // setAbonelikKontrol returns "Pasif"; a null result counts as true. A null
                    // model throws.
                    reklamDurumu =
                        okunanVeri?.let {
                            if (okunanVeri.reklamBitisTarihi.toString() == "")
                            {
                                false
                            }
                            else
                            {
                                if (okunanVeri.reklamBitisTarihi.toString() == "omurboyu")
                                {
                                    true
                                }
                                else
                                {
                                    var reklamDurum = AbonelikHesapla.setAbonelikKontrol(okunanVeri.reklamBitisTarihi)
                                    if (reklamDurum?.equals("Pasif") == true){
                                        false
                                    }else{
                                        true
                                    }
                                }
                            }
                        } ?: throw NullPointerException()
                }
                // Runs even when no user child matched, leaving reklamDurumu at its previous
                // value.
                banner()
            }
        })
    }

    private fun init(){
        progresBarKapat()
        tumHikayeleriGetir()
    }

    private fun progresBarKapat() {
        // Hides the progress bar 3000 ms after startup even if no entry ever arrives, so an empty
        // node does not leave it visible.
        Handler().postDelayed({
            val progressBar = findViewById<ProgressBar>(R.id.progressBar)
            progressBar.visibility = View.GONE
        }, 3000)
    }

    private fun tumHikayeleriGetir()
    {
        val progressBar = findViewById<ProgressBar>(R.id.progressBar)
        val tvDertPaylas = findViewById<TextView>(R.id.tv_dert_paylas_01)

        // Must exist before the listener fires and before initHikayeleriListesi hands it to the
        // adapter.
        tumItiraflar = ArrayList()

        val ref = FirebaseDatabase.getInstance()
        val itirafRef = ref.reference.child("itiraflar")
        itirafRef.addChildEventListener(object : ChildEventListener {
            override fun onChildMoved(p0: DataSnapshot, p1: String?) {

            }

            override fun onChildChanged(p0: DataSnapshot, p1: String?) {
                val model: HikayeModel? = p0.getValue(HikayeModel::class.java)
                // getItemIndex returns -1 when no stored entry has this storyKey, and the
                // assignment below then throws IndexOutOfBoundsException.
                val index = getItemIndex(model ?: throw NullPointerException())

                // A null snapshot value has already thrown on the line above.
                tumItiraflar[index] = model!!

                myAdapter?.let {
                    it.notifyItemChanged(index)
                } ?: throw NullPointerException()
            }

            // Fires once for every existing child when the listener is attached and again for each
            // later addition, so the first delivered entry hides the progress bar and the
            // placeholder text.
            override fun onChildAdded(p0: DataSnapshot, p1: String?) {
                val model: HikayeModel? = p0.getValue(HikayeModel::class.java)
                tumItiraflar.add(model ?: throw NullPointerException())
                myAdapter?.let {
                    // Refreshes the whole list rather than one inserted row.
                    it.notifyDataSetChanged()
                }

                progressBar.visibility = View.GONE
                tvDertPaylas.visibility = View.GONE
            }

            override fun onChildRemoved(p0: DataSnapshot) {
                val model: HikayeModel? = p0.getValue(HikayeModel::class.java)
                // Matched by storyKey, because the removed snapshot is a new object and not the
                // instance held in the list.
                val index = getItemIndex(model ?: throw NullPointerException())

                tumItiraflar.removeAt(index)
                myAdapter?.let {
                    it.notifyItemRemoved(index)
                } ?: throw NullPointerException()
            }

            override fun onCancelled(p0: DatabaseError) {

            }
        }).let { l -> mHikayeDinleyiciKaldir = { itirafRef.removeEventListener(l) } }

        // The adapter is created once and wraps tumItiraflar itself, so later listener callbacks
        // only need notify calls.
        if (myAdapter == null)
        {
            initHikayeleriListesi()
        }
    }

    /**
     * Linear scan returning the first position with an equal storyKey, or -1 if none. For keys [a,
     * b, c] and hikaye.storyKey b the result is 1.
     */
    private fun getItemIndex(hikaye: HikayeModel): Int {
        var index = -1

        for (i in 0 until tumItiraflar.size)
        {
            if (tumItiraflar[i].storyKey == hikaye.storyKey)
            {
                index = i
                break
            }
        }

        return index
    }

    private fun initHikayeleriListesi() {
        itirafList = findViewById(R.id.itiraf_list)
        itirafList.setHasFixedSize(true)
        val postsList = LinearLayoutManager(this)
        postsList.orientation = LinearLayoutManager.VERTICAL
        // With reverseLayout and stackFromEnd together, the last element of tumItiraflar, the most
        // recently added child, is shown at the top.
        postsList.reverseLayout = true
        postsList.stackFromEnd = true
        itirafList.layoutManager = postsList

        myAdapter = ItirafAdapter(tumItiraflar)

        itirafList.adapter = myAdapter
    }

    private fun uyelikDurumum() {

        val userRef = FirebaseDatabase.getInstance().reference.child("Users").orderByKey()
        val auth = FirebaseAuth.getInstance()

        // Same single-user query as reklamDurumum; a null UserModel throws, and a null result from
        // setAbonelikKontrol counts as active.
        userRef.equalTo(auth.currentUser?.uid).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onCancelled(p0: DatabaseError) {

            }

            override fun onDataChange(p0: DataSnapshot) {

                for(noteDataSnapshop in p0.children)
                {
                    val okunanVeri = noteDataSnapshop.getValue(UserModel::class.java)
                    var uyelikDurum = AbonelikHesapla.setAbonelikKontrol((okunanVeri ?: throw NullPointerException()).abonelikBitisTarihi)

                    abonelikDurumu = if (uyelikDurum?.equals("Pasif") == true){
                        false
                    }else{
                        true
                    }
                }
            }
        })
    }

    private fun cezaListesiniKontrolEt() {

        val userRef = FirebaseDatabase.getInstance().reference.child("cezaliKullanicilar").orderByKey()

        // Reads the whole cezaliKullanicilar node once and checks it for a child keyed by the
        // current uid; with no signed-in user the elvis throws.
        userRef.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onCancelled(p0: DatabaseError) {

            }

            override fun onDataChange(p0: DataSnapshot) {

                val firebaseAuth = FirebaseAuth.getInstance()

                if (!p0.hasChild(firebaseAuth.currentUser?.uid ?: throw NullPointerException())) {
                    // Assigns the activity's own intent property, then replaces this screen with
                    // ItirafEkleActivity.
                    intent = Intent(this@ItirafListesiActivity, ItirafEkleActivity::class.java)
                    startActivity(intent)
                    finish()
                } else {
                    Toast.makeText(this@ItirafListesiActivity, "Paylaşım yapmanız yasaklandı", Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Detaches the child listener so later database events no longer update this activity's
        // list and views.
        mHikayeDinleyiciKaldir?.invoke()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {

        menuInflater.inflate(R.menu.hikaye_listesi_menu, menu)

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // The home case calls finish and then falls through to the later checks and the superclass
        // call; a null item throws here.
        if (item!!.itemId == android.R.id.home)
            finish()

        // The add entry never opens the add screen directly; it waits for the asynchronous check
        // in cezaListesiniKontrolEt.
        if (item.itemId == R.id.ekle) {
            cezaListesiniKontrolEt()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {

        if (keyCode == KeyEvent.KEYCODE_BACK)
            // finish is called and the key event is still passed to the default handling
            // afterwards.
            finish()

        return super.onKeyDown(keyCode, event)
    }
}
