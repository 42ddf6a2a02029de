/*
 * Shows a live list of shared stories from the "dertPaylas" database node and shows or hides a
 * banner ad based on the signed-in user's ad-end record. onCreate builds the banner at once, and
 * again when the user lookup returns. It then attaches a child listener that edits tumHikayeler
 * and notifies the adapter, which wraps that same list. onDestroy detaches the listener through
 * the stored removal lambda. The add menu item opens the story-add screen only for users whose uid
 * is absent from "cezaliKullanicilar", and onResume writes online flags and last-entry timestamps.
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
import com.obdelix.depresyontest.adapters.HikayeAdapter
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

class HikayeListesiActivity : AppCompatActivity() {

    /**
     * Shared by the child listener and the adapter: each add, set or remove here must be followed
     * by the matching adapter notify call.
     */
    lateinit var tumHikayeler:ArrayList<HikayeModel>
    private lateinit var storiesList: RecyclerView
    /**
     * Set by uyelikDurumum: true unless the subscription check returns exactly "Pasif".
     */
    private var abonelikDurumu: Boolean = false
    var myAdapter: HikayeAdapter? =null
    // Removes the list's child listener at onDestroy.
    private var mHikayeDinleyiciKaldir: (() -> Unit)? = null

    private lateinit var mAdView: AdView // burada reklamı tanıtlıyoruz
    /**
     * True hides the banner; it stays false until the user lookup in reklamDurumum answers.
     */
    private var reklamDurumu: Boolean =false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_hikaye_listesi)

        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.title = getString(R.string.dert_kosesi)

        // The lookup is asynchronous, so banner() first runs with reklamDurumu still false and
        // loads an ad; the callback calls banner() again with the real value.
        reklamDurumum()
        banner()

        init()
        uyelikDurumum()
    }

    private fun banner() {
        mAdView = AdView(this@HikayeListesiActivity)
        mAdView.adSize =AdSize.BANNER
        mAdView.adUnitId =getString(R.string.banner_id)

        // the banner from the layout replaces the one built above
        mAdView=findViewById<AdView>(R.id.adView)
        // Built on every call, but used only when the banner is shown.
        val adRequest = AdRequest.Builder()
            .build()

        if (reklamDurumu) {
            mAdView.visibility = View.GONE
        } else {
            mAdView.loadAd(adRequest)
            // Only shown if a load is still in progress right after loadAd; otherwise visibility
            // is left as the layout set it.
            if (mAdView.isLoading) {
                mAdView.visibility = View.VISIBLE
            }
        }
    }
/*
reklam kontrolleri*/
    private fun reklamDurumum() {
        // Ordering by key and matching the uid limits the result to at most the current user's
        // node.
        val ref = FirebaseDatabase.getInstance().reference.child("Users").orderByKey()
        ref.equalTo(FirebaseAuth.getInstance().currentUser?.uid)
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(p0: DataSnapshot) {
                    for (ds in p0.children) {
                        val kullanici = ds.getValue(UserModel::class.java)

                        // Example: "" gives false, so ads show; "omurboyu" gives true, so ads stay
                        // hidden; any other value gives false only if the check returns "Pasif",
                        // and true for any other result, null included.
                        reklamDurumu = when {
                            kullanici!!.reklamBitisTarihi.toString() == "" -> false
                            kullanici.reklamBitisTarihi.toString() != "omurboyu" -> {
                                val durum = AbonelikHesapla.setAbonelikKontrol(kullanici.reklamBitisTarihi)
                                durum?.equals("Pasif") != true}
                            else -> true
                        }
                    }
                    // Runs even when no user node matched, so the banner is then handled with the
                    // last value of reklamDurumu.
                    banner()

                }

                override fun onCancelled(p0: DatabaseError) {
                }
            })

    }

    private fun init() {
        progresBarKapat()
        tumHikayeleriGetir()
    }

    private fun progresBarKapat() {
        // Hides the spinner after 3000 ms whether or not any story has arrived.
        Handler().postDelayed({
            val progressBar = findViewById<ProgressBar>(R.id.progressBar)
            progressBar!!.visibility = View.GONE
        }, 3000)
    }

    private fun tumHikayeleriGetir() {
        val progressBar = findViewById<ProgressBar>(R.id.progressBar)
        val tvDertPaylas = findViewById<TextView>(R.id.tv_dert_paylas_01)

        // A fresh list on each call; the adapter is bound to whichever instance exists when
        // initHikayeleriListesi runs.
        tumHikayeler = ArrayList<HikayeModel>()
        val hikayeRef = FirebaseDatabase.getInstance().reference.child("dertPaylas")
        hikayeRef.addChildEventListener(object :
            ChildEventListener {
            override fun onCancelled(p0: DatabaseError) {
            }

            override fun onChildMoved(p0: DataSnapshot, p1: String?) {

            }

            override fun onChildChanged(p0: DataSnapshot, p1: String?) {
                val mHikaye = p0.getValue(HikayeModel::class.java)!!
                // The row to replace is found by storyKey, not by object equality, since the
                // snapshot yields a new object.
                val hikayeIndex = getItemIndex(mHikaye)
                tumHikayeler.set(hikayeIndex,mHikaye)
                myAdapter!!.notifyItemChanged(hikayeIndex)
            }

            override fun onChildAdded(p0: DataSnapshot, p1: String?) {
                val mHikaye = p0.getValue(HikayeModel::class.java)
                tumHikayeler.add(mHikaye!!)
                myAdapter?.notifyDataSetChanged()
                // The first story to arrive hides the spinner and the placeholder text.
                progressBar!!.visibility = View.GONE
                tvDertPaylas!!.visibility = View.GONE
            }

            override fun onChildRemoved(p0: DataSnapshot) {
                val mHikaye = p0.getValue(HikayeModel::class.java)!!
                val hikayeIndex = getItemIndex(mHikaye)
                tumHikayeler.removeAt(hikayeIndex)
                myAdapter!!.notifyItemRemoved(hikayeIndex)
            }
        }).let { l -> mHikayeDinleyiciKaldir = { hikayeRef.removeEventListener(l) } }
        // Keeps one adapter, so a repeat call does not rebuild the RecyclerView setup.
        if (myAdapter==null){
            initHikayeleriListesi()
        }

    }
    /**
     * Linear scan over the list; returns the first index whose storyKey matches, or -1 when none
     * does.
     */
    private fun getItemIndex(hikaye:HikayeModel):Int{
        var index =-1
      for (i in 0 until tumHikayeler.size) {
          if (tumHikayeler[i].storyKey ==hikaye.storyKey){
              index =i
              break
          }

      }
        return index
    }

    private fun initHikayeleriListesi() {
        storiesList = findViewById(R.id.stories_list)
        storiesList.setHasFixedSize(true)
        val layoutManager = LinearLayoutManager(this)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        // newest stories are shown at the top
        layoutManager.reverseLayout = true
        // Combined with reverseLayout, the list opens scrolled to its last-added entries.
        layoutManager.stackFromEnd = true
        storiesList.layoutManager = layoutManager
         // Wraps the same list instance, so the listener's in-place edits are what the adapter
         // displays.
         myAdapter =HikayeAdapter(tumHikayeler)
        storiesList.adapter =myAdapter

    }
/*
aboneliik kontrolleir
*/
    private fun uyelikDurumum() {

        val ref = FirebaseDatabase.getInstance().reference.child("Users").orderByKey()
        ref.equalTo(FirebaseAuth.getInstance().currentUser?.uid)
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(p0: DataSnapshot) {
                    for (ds in p0.children) {
                        val kullanici = ds.getValue(UserModel::class.java)!!
                        val durum = AbonelikHesapla.setAbonelikKontrol(kullanici.abonelikBitisTarihi)

                        // A null result also counts as active, because only the exact string
                        // "Pasif" sets false.
                        abonelikDurumu = durum != "Pasif"


                    }

                }

                override fun onCancelled(p0: DatabaseError) {
                }
            })


    }

    private fun cezaListesiniKontrolEt() {
        FirebaseDatabase.getInstance().reference.child("cezaliKullanicilar").orderByKey()
            .addListenerForSingleValueEvent(object :
                ValueEventListener {
                override fun onDataChange(p0: DataSnapshot) {
                    // Reads the whole banned list once and checks the uid as a child key; absent
                    // means the user may post.
                    if (!p0.hasChild(FirebaseAuth.getInstance().currentUser?.uid!!)) {
                        // Assigns the activity's own intent property, then leaves this screen
                        // after starting the add screen.
                        intent = Intent(this@HikayeListesiActivity, HikayeEkleActivity::class.java)
                        startActivity(intent)
                        finish()
                    } else {
                        Toast.makeText(
                            this@HikayeListesiActivity,
                            "Paylaşım yapmanız yasaklandı",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }

                override fun onCancelled(p0: DatabaseError) {
                }

            })

    }


    override fun onDestroy() {
        super.onDestroy()
        // Null if no listener was attached, in which case nothing is removed.
        mHikayeDinleyiciKaldir?.invoke()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.hikaye_listesi_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {

        // Home finishes the activity but still falls through, so the result comes from the when
        // below.
        if (item!!.itemId == android.R.id.home) {
            finish()
        }
        return when (item.itemId) {

            R.id.ekle -> {
                cezaListesiniKontrolEt()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }

    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Finishes on back and still passes the key to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish()
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onResume() {
        super.onResume()
        // Four separate writes: "online" is stored as the string "true", and both timestamps are
        // epoch milliseconds, under Users and under OnlineUsers for the same uid.
        FirebaseDatabase.getInstance().reference
            .child("Users")
            .child(FirebaseAuth.getInstance().currentUser?.uid!!)
            .child("online").setValue("true")

        FirebaseDatabase.getInstance().reference
            .child("Users")
            .child(FirebaseAuth.getInstance().currentUser?.uid!!)
            .child("songiristarihi").setValue(System.currentTimeMillis())

        FirebaseDatabase.getInstance().reference
            .child("OnlineUsers")
            .child(FirebaseAuth.getInstance().currentUser?.uid!!)
            .child("userid")
            .setValue(FirebaseAuth.getInstance().currentUser?.uid)

        FirebaseDatabase.getInstance().reference
            .child("OnlineUsers")
            .child(FirebaseAuth.getInstance().currentUser?.uid!!)
            .child("songiristarihi").setValue(System.currentTimeMillis())
    }

}
