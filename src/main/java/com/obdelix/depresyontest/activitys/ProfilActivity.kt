/*
 * Shows another user's profile, picked by the "USER_ID" intent extra, and lets the signed-in user
 * send that user an anonymous message or buy a subscription first. onCreate starts a set of
 * asynchronous Firebase Realtime Database reads that fill the activity's fields: mAboneKey,
 * abonelikDurumu, engelListesiniKontrolEt, benimCinsiyetim, mMesajDurumu, mServerKey and
 * reklamDurumu. The message button's click handler only reads those fields at tap time, so its
 * outcome depends on which reads have already returned. When payment is required, it connects a
 * Play Billing client, shows a price dialog and launches a purchase. onPurchasesUpdated consumes
 * the purchase and writes a subscription end time. Sending a message writes four database nodes
 * and may then post an FCM notification through Retrofit, while onStart and onStop keep the
 * current user's online flag and last-seen time up to date.
 */
package com.obdelix.depresyontest.activitys

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.obdelix.depresyontest.MainActivity
import com.obdelix.depresyontest.R
import com.obdelix.depresyontest.models.AbonelikHesapla
import com.obdelix.depresyontest.models.FCMModel
import com.obdelix.depresyontest.models.GetTimeAgo
import com.obdelix.depresyontest.models.SonGorulmeModel
import com.obdelix.depresyontest.models.UcretlerModel
import com.obdelix.depresyontest.models.UserModel
import com.obdelix.depresyontest.services.FCMInterface
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener
import com.squareup.picasso.Picasso

import de.hdodenhof.circleimageview.CircleImageView

import java.util.HashMap

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Implements PurchasesUpdatedListener so that the BillingClient built in gizliMesajGonder, whose
 * listener is this activity, delivers purchase results to onPurchasesUpdated.
 */
class ProfilActivity : AppCompatActivity(), PurchasesUpdatedListener {

    /**
     * Assigned only inside the profile read in kullaniciBilgileriniOku; reading it before that
     * callback runs throws UninitializedPropertyAccessException.
     */
    private lateinit var name: String
    /**
     * Id of the profile owner, taken from the intent by bundle(); every database path for the
     * owner is built from it, so bundle() must run before any method that reads it.
     */
    private lateinit var mUserId:String
    /**
     * Stringified "online" value of the owner; only the exact text "true" selects the online
     * label, and anything else, including "null", selects the offline one.
     */
    private lateinit var cevrimici: String
    /**
     * True hides the banner. It stays false until reklamDurumum's read returns, so the first
     * banner() call in onCreate always requests an ad.
     */
    private var reklamDurumu: Boolean = false
    private lateinit var mAdView: AdView

    /**
     * Built only on the tap path for a user who is not subscribed and is not "Kadın"; buyProduct
     * and onPurchasesUpdated dereference it with !!, so they rely on that path having run first.
     */
    var mBillingClient: BillingClient? = null
    /**
     * Either "haftalik" or "aylik", set by the purchase dialog buttons; after a purchase is
     * consumed it decides which end date gets written, and any other value writes nothing.
     */
    private var mSatinAlma: String? = null
    /**
     * First value under the "server" node, read once by serverKeyOku and placed after "key=" in
     * the Authorization header that bildirimGonder sends.
     */
    private var mServerKey: String? = null
    /**
     * When this equals "acik", the subscription and gender checks in gizliMesajGonder are skipped;
     * while it is still null, taps fall through to those checks.
     */
    var mAboneKey: String? = null

    /**
     * True when AbonelikHesapla.setAbonelikKontrol returns anything other than "Pasif" for the
     * current user's abonelikBitisTarihi.
     */
    var abonelikDurumu: Boolean = false
    /**
     * True means the current user was not found in the owner's block list. Its default of false
     * means a tap made before the read returns is handled as blocked.
     */
    var engelListesiniKontrolEt: Boolean = false

    /**
     * Current user's gender as text, filled by benimCinsiyetim(); a missing gender becomes the
     * string "null".
     */
    var benimCinsiyetim = ""
    /**
     * Owner's messaging setting, compared by mesajKontrol against "HicKimse", "Herkes", "Kadınlar"
     * and "Erkekler"; while empty, a tap does nothing.
     */
    var mMesajDurumu = ""

    /**
     * Retrofit base URL for the FCM endpoint; Retrofit requires a base URL that ends with a slash,
     * which this value does.
     */
    private var mBaseUrl = "https://fcm.googleapis.com/fcm/"
    /**
     * Passed as the third argument of FCMModel.Data in every notification sent from this screen.
     */
    private val bildirimturu = "gizliMesaj2"
    /**
     * Owner's mesajToken from the profile read, used as the FCM target in bildirimGonder, which
     * dereferences it with !!.
     */
    private var kullaniciMesajToken: String? = ""
    /**
     * Filled from the profile read, then overwritten in bildirimGonder by a fresh read just before
     * deciding whether to notify.
     */
    private var mbildirimGizliMesaj: String? = ""

    /**
     * Kept in a companion object, so a single flag is shared by every instance; it is set when the
     * message dialog opens and cleared in onStop.
     */
    companion object {
        var mesaj2ActivityAcikmi: Boolean = false
    }

    /**
     * Keeps a lasting listener (addValueEventListener, not a single read) on the owner's node, so
     * the age text is recomputed on every change to that node. The "yas" value is split on "/"
     * into year, month and day, in that order. For example, "1990/5/17" becomes
     * GetTimeAgo.age(1990, 4, 17). Fewer than three parts throws IndexOutOfBoundsException, and
     * non-numeric parts throw NumberFormatException.
     */
    private fun kullanicininYasiniYazdir() {

        //BANNER REKLAM
        banner()

        val database: FirebaseDatabase = FirebaseDatabase.getInstance()
        val reference: DatabaseReference =
            database.reference.child("Users")

        reference.child(mUserId).addValueEventListener(object : ValueEventListener {
            override fun onDataChange(p0: DataSnapshot) {

                // A node without "yas" leaves the age view as the layout defines it.
                if (p0.hasChild("yas")) {

                    val dogumTarihi = p0.child("yas").value.toString()
                    val tarihParcalari = dogumTarihi.split("/")

                    val yil = tarihParcalari[0]
                    val ay = tarihParcalari[1]
                    val gun = tarihParcalari[2]

                    val yas = findViewById<TextView>(R.id.tvYas)
                    // The month is passed one lower than stored, so a stored 5 is passed as 4;
                    // year and day pass unchanged.
                    yas.text = GetTimeAgo.age(yil.toInt(), ay.toInt() - 1, gun.toInt())
                }
            }

            override fun onCancelled(p0: DatabaseError) {

            }
        })
    }

    /**
     * Order matters here: bundle() must run before every call that uses mUserId. The database
     * reads started below all complete later, on the main thread, in no guaranteed order.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profil)

        // The !! assumes the activity's theme provides an action bar; without one, onCreate
        // throws.
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayUseLogoEnabled(true)
        supportActionBar!!.setTitle(getString(R.string.peofil))

        // Only starts the read; banner() on the next line still sees reklamDurumu as false, and
        // the callback calls banner() again with the real value.
        reklamDurumum()
        banner()
        // Fills mUserId, which kullanicininYasiniYazdir, engelListesiniKontrolEt, mesajdurumu and
        // kullaniciBilgileriniOku all need.
        bundle()
        kullanicininYasiniYazdir()
        serverKeyOku()
        aboneOku()
        abonelikDurumum()
        engelListesiniKontrolEt()
        benimCinsiyetim()
        mesajdurumu()


        // Only installs the click listener; the flags it checks are read at tap time, not now.
        gizliMesajGonder()

        // Also hides the message button when the profile shown is the current user's own.
        kullaniciBilgileriniOku()

    }


    /**
     * Works on the layout's adView. When reklamDurumu is true, it hides the view. Otherwise it
     * loads a new request and sets VISIBLE only if the view's activated state is set; in any other
     * case, visibility stays as it was.
     */
    private fun banner() {
        val adView = AdView(this)
        adView.adSize = AdSize.BANNER
        adView.adUnitId = getString(R.string.banner_id)
        mAdView = findViewById(R.id.adView)
        var request: AdRequest = AdRequest.Builder().build()
        if(reklamDurumu){
            mAdView.visibility = View.GONE
        }else{
            mAdView.loadAd(request)
            if(mAdView.isActivated){
                mAdView.visibility = View.VISIBLE
            }
        }
    }

    /**
     * On OK with a non-null list, each purchase is consumed, which makes a one-time INAPP product
     * buyable again. Each successful consumption writes an end date chosen by mSatinAlma and
     * restarts MainActivity. Every other response code, cancelled or not, goes to billingCanceled.
     */
    override fun onPurchasesUpdated(responseCode: Int, purchases: MutableList<out Purchase>?) {
        if (responseCode == BillingClient.BillingResponse.OK && purchases != null) {
            for (purchase in purchases) {
                mBillingClient!!.consumeAsync(purchase.purchaseToken, object : ConsumeResponseListener {
                    override fun onConsumeResponse(responseCode: Int, purchaseToken: String) {
                        if (responseCode == BillingClient.BillingResponse.OK) {
                            if (mSatinAlma == "haftalik") {
                                haftalikAbonelikSatinAl()
                            } else if (mSatinAlma == "aylik") {
                                aylikAbonelikSatinAl()
                            }
                        }
                    }
                })
            }
        } else if (responseCode == BillingClient.BillingResponse.USER_CANCELED) {
            // Cancellation and all other failures end in the same empty handler, so the user gets
            // no message.
            billingCanceled()
        } else {
            billingCanceled()
        }
    }

    private fun billingCanceled() {

    }

    /**
     * Stores AbonelikHesapla.setAylikAbonelik(now) as the current user's abonelikBitisTarihi, then
     * opens MainActivity and finishes this screen. The write is not awaited, so navigation happens
     * whether or not it succeeds.
     */
    private fun aylikAbonelikSatinAl() {

        // Ayrıntılı tarih saat AbonelikHesapla  da yapıldı
        val firebaseDatabase: FirebaseDatabase = FirebaseDatabase.getInstance()
        val databaseReference: DatabaseReference = firebaseDatabase.reference.child("Users")
        // The !! throws if no user is signed in when the purchase result arrives.
        databaseReference.child(FirebaseAuth.getInstance().currentUser?.uid!!).child("abonelikBitisTarihi")
            .setValue(AbonelikHesapla.setAylikAbonelik(System.currentTimeMillis()))

        val intent = Intent(this@ProfilActivity, MainActivity::class.java)
        startActivity(intent)
        finish()
        Toast.makeText(this, "Aylık Abone Süreniz Başladı", Toast.LENGTH_SHORT).show()

    }

    /**
     * Same steps as aylikAbonelikSatinAl, but stores AbonelikHesapla.setHaftalikAbonelik(now).
     */
    private fun haftalikAbonelikSatinAl() {

        // Ayrıntılı tarih saat AbonelikHesapla  da yapıldı
        val firebaseDatabase: FirebaseDatabase = FirebaseDatabase.getInstance()
        val databaseReference: DatabaseReference = firebaseDatabase.reference.child("Users")
        databaseReference.child(FirebaseAuth.getInstance().currentUser?.uid!!).child("abonelikBitisTarihi")
            .setValue(AbonelikHesapla.setHaftalikAbonelik(System.currentTimeMillis()))

        val intent = Intent(this@ProfilActivity, MainActivity::class.java)
        startActivity(intent)
        finish()
        Toast.makeText(this, "Haftalık Abone Süreniz Başladı", Toast.LENGTH_SHORT).show()

    }

    /**
     * Access rules on tap. If mAboneKey is "acik", or the user is subscribed, or benimCinsiyetim
     * is "Kadın", the block-list flag decides between mesajKontrol and a blocked toast. Everyone
     * else gets a billing connection and the purchase dialog. Example: mAboneKey "x",
     * abonelikDurumu false and benimCinsiyetim "Erkek" lead to billing, with no message dialog.
     */
    private fun gizliMesajGonder() {
        findViewById<Button>(R.id.btnGizliMesaj).setOnClickListener {

            // Applies the owner's setting. "HicKimse" shows a closed toast and "Herkes" opens the
            // dialog. "Kadınlar" opens it only for a "Kadın" sender, and "Erkekler" only for an
            // "Erkek" sender. Any other value, such as "" before the read returns or "null" for a
            // missing field, falls through silently.
            fun mesajKontrol() {
                if (mMesajDurumu != "HicKimse") {
                    if (mMesajDurumu == "Herkes") {
                        mShowPopupMessage()
                    } else if (mMesajDurumu == "Kadınlar") {
                        if (benimCinsiyetim == "Kadın") {
                            mShowPopupMessage()
                        } else {
                            Toast.makeText(this@ProfilActivity, "Mesajları Erkeklere Kapalı", Toast.LENGTH_SHORT)
                                .show()
                        }
                    } else if (mMesajDurumu == "Erkekler") {
                        if (benimCinsiyetim == "Erkek") {
                            mShowPopupMessage()
                        } else {
                            Toast.makeText(this@ProfilActivity, "Mesajları Kadınlara Kapalı", Toast.LENGTH_SHORT)
                                .show()
                        }

                    }
                } else {
                    Toast.makeText(this@ProfilActivity, "Mesajları Kapalı", Toast.LENGTH_SHORT).show()
                }
            }

            // Compared as text; a null mAboneKey does not match, so it moves on to the
            // subscription check.
            if (mAboneKey == "acik") {
                if (engelListesiniKontrolEt) {
                    mesajKontrol()
                } else {
                    Toast.makeText(this, "Üye sizi engellemiş", Toast.LENGTH_SHORT).show()
                }
            } else {
                if (abonelikDurumu) {
                    if (engelListesiniKontrolEt) {
                        mesajKontrol()
                    } else {
                        Toast.makeText(this, "Üye sizi engellemiş", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    if (benimCinsiyetim == "Kadın") {
                        if (engelListesiniKontrolEt) {
                            mesajKontrol()
                        } else {
                            Toast.makeText(this, "Üye sizi engellemiş", Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        // Each tap that reaches this branch builds a new client and replaces
                        // mBillingClient; the purchase dialog appears only after setup reports OK.
                        mBillingClient = BillingClient.newBuilder(this).setListener(this).build()
                        mBillingClient!!.startConnection(object : BillingClientStateListener {
                            override fun onBillingSetupFinished(billingResponseCode: Int) {
                                if (billingResponseCode == BillingClient.BillingResponse.OK) {
                                    mShowPopupAboneSatinAl()
                                } else {
                                    Toast.makeText(
                                        this@ProfilActivity,
                                        "Ödeme sistemi için google play hesabını kontrol ediniz",
                                        Toast.LENGTH_SHORT
                                    ).show()
                                }
                            }

                            // Only a toast is shown; no reconnection is attempted, so the user
                            // must tap again to retry.
                            override fun onBillingServiceDisconnected() {
                                Toast.makeText(
                                    this@ProfilActivity,
                                    "Ödeme sistemi şuanda geçerli değil",
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        })

                    }
                }

            }
        }

    }

    /**
     * The key query returns at most one child, the current user's node; with no child,
     * benimCinsiyetim keeps its previous value.
     */
    private fun benimCinsiyetim() {
        val mFirebaseDatabase: FirebaseDatabase = FirebaseDatabase.getInstance()
        val mRef: DatabaseReference = mFirebaseDatabase.reference.child("Users")
        val mQuery: Query =
            mRef.orderByKey().equalTo(FirebaseAuth.getInstance().currentUser?.uid)
        mQuery.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(p0: DataSnapshot) {
                for (ds in p0.children) {
                    val user: UserModel? = ds.getValue(UserModel::class.java)
                    benimCinsiyetim = user?.gender.toString()
                }
            }

            override fun onCancelled(p0: DatabaseError) {

            }
        })
    }

    /**
     * Recomputes abonelikDurumu from the current user's abonelikBitisTarihi; only the exact result
     * "Pasif" sets it to false. The user!! throws if the child cannot be mapped to UserModel.
     */
    private fun abonelikDurumum() {
        val mFirebaseDatabase: FirebaseDatabase = FirebaseDatabase.getInstance()
        val mRef: DatabaseReference = mFirebaseDatabase.reference.child("Users")
        val mQuery: Query =
            mRef.orderByKey().equalTo(FirebaseAuth.getInstance().currentUser?.uid)
        mQuery.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(p0: DataSnapshot) {
                for (ds in p0.children) {
                    val user: UserModel? = ds.getValue(UserModel::class.java)
                    val abonekontrol = AbonelikHesapla.setAbonelikKontrol(user!!.abonelikBitisTarihi)
                    if (abonekontrol == "Pasif") {
                        abonelikDurumu = false
                    } else {
                        abonelikDurumu = true
                    }
                }
            }

            override fun onCancelled(p0: DatabaseError) {

            }
        })
    }

    /**
     * Decides reklamDurumu from reklamBitisTarihi: an empty string gives false, "omurboyu" gives
     * true, and any other text, including "null" when the field is missing, goes to
     * AbonelikHesapla, where only "Pasif" gives false.
     */
    private fun reklamDurumum() {
        val mFirebaseDatabase: FirebaseDatabase = FirebaseDatabase.getInstance()
        val mRef: DatabaseReference = mFirebaseDatabase.reference.child("Users")
        val mQuery: Query =
            mRef.orderByKey().equalTo(FirebaseAuth.getInstance().currentUser?.uid)
        mQuery.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(p0: DataSnapshot) {
                for (ds in p0.children) {
                    val user: UserModel? = ds.getValue(UserModel::class.java)

                    if (user!!.reklamBitisTarihi.toString() == "") {
                        reklamDurumu = false
                    }else if(user.reklamBitisTarihi.toString() == "omurboyu"){
                        reklamDurumu = true
                    }else {
                        val abonekontrol = AbonelikHesapla.setAbonelikKontrol(user.reklamBitisTarihi)
                        if (abonekontrol == "Pasif") {
                            reklamDurumu = false
                        } else {
                            reklamDurumu = true
                        }
                    }
                }
                // Runs after the loop even when no child matched, re-applying the banner with
                // whatever reklamDurumu now holds.
                banner()
            }

            override fun onCancelled(p0: DatabaseError) {

            }
        })
    }

    /**
     * Calls bundle() again, which reassigns mUserId from the same extra, then stores the owner's
     * mesajDurumu; a missing field becomes the string "null".
     */
    private fun mesajdurumu() {
        bundle()
        val mFirebaseDatabase: FirebaseDatabase = FirebaseDatabase.getInstance()
        val mRef: DatabaseReference = mFirebaseDatabase.reference.child("Users")
        val mQuery: Query =
            mRef.orderByKey().equalTo(mUserId)
        mQuery.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(p0: DataSnapshot) {
                for (ds in p0.children) {
                    val user: UserModel? = ds.getValue(UserModel::class.java)
                    mMesajDurumu = user?.mesajDurumu.toString()
                }
            }
            override fun onCancelled(databaseError: DatabaseError) {
            }
        })
    }

    /**
     * Reads the owner's "engenListem" entry under "kullanicilarinEngelListesi" and looks for a
     * child named "anon" followed by the current uid. For example, uid "abc" is blocked when the
     * key "anonabc" exists; a signed-out user would be checked as "anonnull".
     */
    private fun engelListesiniKontrolEt() {

        val firebaseDatabase: FirebaseDatabase = FirebaseDatabase.getInstance()
        val databaseReference: DatabaseReference =
            firebaseDatabase.reference.child("kullanicilarinEngelListesi")

        databaseReference.child(mUserId).child("engenListem").orderByKey()
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(p0: DataSnapshot) {
                    if (p0.hasChild("anon" + FirebaseAuth.getInstance().currentUser?.uid)) {
                        engelListesiniKontrolEt = false
                    } else {
                        engelListesiniKontrolEt = true
                    }
                }

                override fun onCancelled(p0: DatabaseError) {
                }
            })

    }

    /**
     * Hides the message button on the user's own profile, then reads the owner once and fills the
     * views. The uid!! throws when signed out. Progress stays visible and content hidden if no
     * user node matches mUserId.
     */
    private fun kullaniciBilgileriniOku() {
        val profilImage = findViewById<CircleImageView>(R.id.civProfilePhoto)

        if (FirebaseAuth.getInstance().currentUser?.uid!! == mUserId) {
            val btnGizliMesajKaldir = findViewById<Button>(R.id.btnGizliMesaj)
            btnGizliMesajKaldir.visibility = View.GONE
        }

        //PROFİL SAHİBİ KULLANICI BİLGİLERİNİ OKUMA
        val mFirebaseDatabase: FirebaseDatabase = FirebaseDatabase.getInstance()
        val mRef: DatabaseReference = mFirebaseDatabase.reference.child("Users")
        val mQuery: Query =
            mRef.orderByKey().equalTo(mUserId)
        mQuery.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(p0: DataSnapshot) {
                for (ds in p0.children) {
                    val user: UserModel? = ds.getValue(UserModel::class.java)

                    name = user?.name.toString()
                    val bio = user?.bio
                    val cinsiyet = user?.gender
                    val yasadigiYer = user?.yasadigiyer
                    val kyitTarihi = user?.kayittarihi
                    val sonGiris = user?.songiristarihi
                    mbildirimGizliMesaj = user?.bildirimGizliMesaj
                    kullaniciMesajToken = user?.mesajToken
                    // toString on a null online value gives "null", which takes the offline branch
                    // below.
                    cevrimici = user?.online.toString()

                    val rumuz = findViewById<TextView>(R.id.tvRumuz)
                    val mBio = findViewById<TextView>(R.id.tvbio)
                    val mCinsiyet = findViewById<TextView>(R.id.tvCinsiyet)
                    val mYasadigiyer = findViewById<TextView>(R.id.tvYasadigiYer)
                    val mKayitTarihi = findViewById<TextView>(R.id.tvKayitTarihi)
                    // The view with id tvEmail receives the last-seen text, not an email.
                    val mSonGiris = findViewById<TextView>(R.id.tvEmail)
                    val mCevrimici = findViewById<TextView>(R.id.tvCevrimici)

                    rumuz.text = name
                    mBio.text = bio
                    mCinsiyet.text = cinsiyet
                    mYasadigiyer.text = yasadigiYer

                    if (cevrimici == "true") {
                        mCevrimici.text = getString(R.string.cevrimici)
                    } else {
                        mCevrimici.text = getString(R.string.cevrimdisi)
                    }

                    // kayittarihi and songiristarihi are both dereferenced with !!; a profile
                    // missing either throws inside this callback before the photo and layout are
                    // updated.
                    val kayitTarihi = GetTimeAgo.getTimeAgo(kyitTarihi!!)
                    val sonGiriss = SonGorulmeModel.getTimeAgo(sonGiris!!)
                    mKayitTarihi.text = kayitTarihi
                    mSonGiris.text = sonGiriss

                    // For a non-empty thumbImage, only genders "Erkek" and "Kadın" load it, each
                    // with a matching placeholder, resized to 150x150 and centre-cropped; any
                    // other gender loads no picture.
                    if (user!!.thumbImage != "") {

                        if (user.gender == "Erkek") {
                            Picasso.get()
                                .load(user.thumbImage)
                                .placeholder(R.drawable.usericon)
                                .resize(150, 150)
                                .centerCrop()
                                .into(profilImage)
                        }

                        if (user.gender == "Kadın") {

                            Picasso.get()
                                .load(user.thumbImage)
                                .placeholder(R.drawable.usericonkadin)
                                .resize(150, 150)
                                .centerCrop()
                                .into(profilImage)
                        }

                    } else {

                        // With no thumbImage, the gender's default icon is set directly; other
                        // genders leave the view as laid out.
                        if (cinsiyet == "Erkek") {
                            profilImage.setImageResource(R.drawable.usericon)
                        }
                        if (cinsiyet == "Kadın") {

                            profilImage.setImageResource(R.drawable.usericonkadin)
                        }
                    }
                    // The content is revealed only after the views are filled, so the progress bar
                    // covers the wait for the read.
                    val mProgress = findViewById<ProgressBar>(R.id.progressBar)
                    val mLinearLayout = findViewById<LinearLayout>(R.id.profilTasiyici)
                    mProgress.visibility = View.GONE
                    mLinearLayout.visibility = View.VISIBLE
                }
            }

            override fun onCancelled(p0: DatabaseError) {

            }
        })

    }

    /**
     * Reads the "USER_ID" extra every time it is called; onCreate and mesajdurumu both call it.
     */
    private fun bundle() {
        mUserId = intent.getStringExtra("USER_ID")
    }

    /**
     * Each time the screen becomes visible, it sets the current user's online flag to the string
     * "true" and stamps songiristarihi in both Users and OnlineUsers with the current time.
     */
    override fun onStart() {
        super.onStart()
        val mDatabase = FirebaseDatabase.getInstance().reference
        val currentUserDB = mDatabase.child("Users").child(FirebaseAuth.getInstance().currentUser?.uid!!)
        val currentOnlineUserDB = mDatabase.child("OnlineUsers").child(FirebaseAuth.getInstance().currentUser?.uid!!)
        currentUserDB.child("online").setValue("true")
        currentUserDB.child("songiristarihi").setValue(System.currentTimeMillis())
        currentOnlineUserDB.child("songiristarihi").setValue(System.currentTimeMillis())
    }

    /**
     * Opens the message dialog and raises mesaj2ActivityAcikmi. The builder's show() already
     * returns a displayed AlertDialog, so mBuilder is a dialog, not a builder; the block button
     * only dismisses it.
     */
    @SuppressLint("InflateParams")
    fun mShowPopupMessage() {
        mesaj2ActivityAcikmi = true
        val mDialogView = LayoutInflater.from(this).inflate(R.layout.dialog_mesaj, null)
        val mBuilder = AlertDialog.Builder(this)
            .setView(mDialogView)
            .show()
        val mBlockButton = mDialogView.findViewById<TextView>(R.id.dialog_btn_block)
        val mMessageEditText = mDialogView.findViewById<EditText>(R.id.dialog_editText)
        val mMessageButton = mDialogView.findViewById<TextView>(R.id.dialog_btn_message)

        mBlockButton.setOnClickListener {
            mBuilder.dismiss()
        }

        // A non-empty message writes four nodes, updates the views, then calls bildirimGonder.
        // Each write starts without waiting for the others, and the success toast appears without
        // waiting for any of them to finish.
        mMessageButton.setOnClickListener {
            // get data from edittext
            val message = mMessageEditText.text.toString()

            // check is text is empty  or not
            if (!TextUtils.isEmpty(message)) { // text is not empty

                val mDatabase =
                    FirebaseDatabase.getInstance().reference

                // The recipient's entries are keyed "ANON-" plus the sender uid, while the
                // sender's own conversation below is keyed by the plain owner id.
                val okunmamisMesajRef = mDatabase.child("okunmamisMesaj").child(mUserId)
                    .child("ANON-" + FirebaseAuth.getInstance().currentUser?.uid)
                val aliciKonusmaRef = mDatabase.child("konusmalar").child(mUserId)
                    .child("ANON-" + FirebaseAuth.getInstance().currentUser?.uid)

                val gonderenKonusmaRef = mDatabase.child("konusmalar")
                    .child(FirebaseAuth.getInstance().currentUser?.uid!!).child(mUserId)
                // push() adds a new child with a generated key, so every message keeps its own
                // record instead of replacing the last one.
                val mesajRef = mDatabase.child("AnonChat")
                    .child(FirebaseAuth.getInstance().currentUser?.uid!!).child(mUserId).push()


                val mesajMap = HashMap<String, Any>()
                mesajMap["message"] = message
                // Each map reads System.currentTimeMillis() on its own, so the stored times may
                // differ by a few milliseconds.
                mesajMap["time"] = System.currentTimeMillis()
                mesajMap["sender"] = FirebaseAuth.getInstance().currentUser?.uid!!
                mesajMap["anonim"] = FirebaseAuth.getInstance().currentUser?.uid!!
                mesajMap["receiver"] = mUserId
                mesajMap["imageUrl"] = ""

                mesajRef.setValue(mesajMap)


                val okunmamisMesajMap = HashMap<String, Any?>()
                okunmamisMesajMap["sender"] = FirebaseAuth.getInstance().currentUser?.uid!!
                // setValue replaces the whole node, so repeated messages from the same sender
                // leave one unread marker holding only the sender.
                okunmamisMesajRef.setValue(okunmamisMesajMap)

                val aliciKonusmaMap = HashMap<String, Any>()
                aliciKonusmaMap["message"] = message
                aliciKonusmaMap["time"] = System.currentTimeMillis()
                aliciKonusmaMap["sender"] = FirebaseAuth.getInstance().currentUser?.uid!!
                aliciKonusmaMap["anonim"] = FirebaseAuth.getInstance().currentUser?.uid!!
                aliciKonusmaMap["receiver"] = mUserId
                aliciKonusmaMap["yeni"] = "YENİ"
                // Replaces the recipient's conversation summary with this latest message, marked
                // with "YENİ" in the yeni field.
                aliciKonusmaRef.setValue(aliciKonusmaMap)


                val gonderenKonusmaMap = HashMap<String, Any>()
                gonderenKonusmaMap["message"] = message
                gonderenKonusmaMap["time"] = System.currentTimeMillis()
                gonderenKonusmaMap["sender"] = FirebaseAuth.getInstance().currentUser?.uid!!
                gonderenKonusmaMap["anonim"] = FirebaseAuth.getInstance().currentUser?.uid!!
                gonderenKonusmaMap["receiver"] = mUserId
                // The sender's own summary has an empty yeni value, unlike the recipient's
                // summary.
                gonderenKonusmaMap["yeni"] = ""
                gonderenKonusmaRef.setValue(gonderenKonusmaMap)


                mMessageEditText.setText("")
                mBuilder.dismiss()

                // Sends a push only if the recipient's setting allows it; it runs after the dialog
                // is dismissed.
                bildirimGonder()

                Toast.makeText(
                    applicationContext,
                    "Mesaj gönderildi",
                    Toast.LENGTH_SHORT
                )
                    .show()

            } else { // text is empty
                Toast.makeText(
                    applicationContext,
                    "Bir mesaj yazın",
                    Toast.LENGTH_SHORT
                )
                    .show()
            }

        }

        // Calls show() on the dialog that was already shown when it was built.
        mBuilder.show()
    }

    /**
     * Fills the purchase dialog from two "ucretler" rows. Key "1" fills the weekly price views and
     * key "2" fills the monthly ones, and each buy button becomes VISIBLE only when its row
     * arrives. The dialog stays open after a buy button is tapped.
     */
    @SuppressLint("InflateParams")
    fun mShowPopupAboneSatinAl() {

        val mDialogView =
            LayoutInflater.from(this).inflate(R.layout.dialog_abone_satin_al, null)
        val mBuilder = AlertDialog.Builder(this)
            .setView(mDialogView)
            .show()

        val mAboneSatinAlHaftalik =
            mDialogView.findViewById<TextView>(R.id.btn_haftalik_satin_al)
        val mAboneAylikSatinAl = mDialogView.findViewById<TextView>(R.id.btn_aylik_satin_al)

        val mHaftalikTur = mDialogView.findViewById<TextView>(R.id.tv_ucret_turu_haftalik)
        val mHaftalikDegerr = mDialogView.findViewById<TextView>(R.id.tv_ucret_degeri_haftalik)
        val mHaftalikKurus = mDialogView.findViewById<TextView>(R.id.tv_ucret_kusurat_haftalik)
        val mHaftalikBirim = mDialogView.findViewById<TextView>(R.id.tv_ucret_birimi_haftalik)

        val mAylikTur = mDialogView.findViewById<TextView>(R.id.tv_ucret_turu_aylik)
        val mAylikDeger = mDialogView.findViewById<TextView>(R.id.tv_ucret_degeri_aylik)
        val mAylikKurus = mDialogView.findViewById<TextView>(R.id.tv_ucret_kusurat_aylik)
        val mAylikBirim = mDialogView.findViewById<TextView>(R.id.tv_ucret_birimi_aylik)

        val mDialogButton = mDialogView.findViewById<ImageView>(R.id.btn_dialog_kapat)

        val ucretlerDatabase: FirebaseDatabase = FirebaseDatabase.getInstance()
        val ucretlerRef: DatabaseReference = ucretlerDatabase.reference.child("ucretler")
        val mUcretlerQuery: Query = ucretlerRef.orderByKey().equalTo("1")

        mUcretlerQuery.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(p0: DataSnapshot) {

                for (ds in p0.children) {


                    val ucret: UcretlerModel? = ds.getValue(UcretlerModel::class.java)

                    val ucretTuru = ucret?.ucretTuru
                    val ucretDegeri = ucret?.ucretDegeri
                    val ucretKurus = ucret?.ucretKusurat
                    val ucretBirimi = ucret?.ucretBirimi

                    mHaftalikTur.text = ucretTuru
                    mHaftalikDegerr.text = ucretDegeri
                    mHaftalikKurus.text = ucretKurus
                    mHaftalikBirim.text = ucretBirimi

                    mAboneSatinAlHaftalik.visibility = View.VISIBLE
                }
            }

            override fun onCancelled(p0: DatabaseError) {

            }
        })

        val ucretler2Database: FirebaseDatabase = FirebaseDatabase.getInstance()
        val ucretler2Ref: DatabaseReference = ucretler2Database.reference.child("ucretler")
        val mUcretler2Query: Query = ucretler2Ref.orderByKey().equalTo("2")

        mUcretler2Query.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(p0: DataSnapshot) {

                for (ds in p0.children) {

                    val ucret: UcretlerModel? = ds.getValue(UcretlerModel::class.java)

                    val ucretTuru = ucret?.ucretTuru
                    val ucretDegeri = ucret?.ucretDegeri
                    val ucretKurus = ucret?.ucretKusurat
                    val ucretBirimi = ucret?.ucretBirimi

                    mAylikTur.text = ucretTuru
                    mAylikDeger.text = ucretDegeri
                    mAylikKurus.text = ucretKurus
                    mAylikBirim.text = ucretBirimi

                    mAboneAylikSatinAl.visibility = View.VISIBLE
                }
            }

            override fun onCancelled(p0: DatabaseError) {

            }
        })

        // The billing flow is launched before mSatinAlma is set. Both steps run on the main
        // thread, so the assignment finishes before the purchase callback can run.
        mAboneSatinAlHaftalik.setOnClickListener {
            buyProduct("haftalik_abonelik_satin_al")
            mSatinAlma = "haftalik"
        }

        mAboneAylikSatinAl.setOnClickListener {
            buyProduct("aylik_abonelik_satin_al")
            mSatinAlma = "aylik"

        }

        mDialogButton.setOnClickListener {
            mBuilder.dismiss()
        }
        mBuilder.show()
    }

    /**
     * Starts a one-time INAPP purchase for the given SKU; mBillingClient must already have been
     * built and connected through gizliMesajGonder.
     */
    private fun buyProduct(sku: String) {
        val params: BillingFlowParams = BillingFlowParams.newBuilder()
            .setSku(sku)
            .setType(BillingClient.SkuType.INAPP)
            .build()
        mBillingClient!!.launchBillingFlow(this as Activity, params)

    }

    /**
     * Orders "server" by value and keeps the first child, meaning the lowest-ordered value. If the
     * node has no children, iterator().next() throws NoSuchElementException inside the callback.
     */
    private fun serverKeyOku() {
        val serverKeyDatabase: FirebaseDatabase = FirebaseDatabase.getInstance()
        val serverKeyRef: DatabaseReference =
            serverKeyDatabase.reference.child("server")
        val serverKeyQ: Query = serverKeyRef.orderByValue()
        serverKeyQ.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(p0: DataSnapshot) {
                val serverKey: DataSnapshot? = p0.children.iterator().next()
                mServerKey = serverKey?.value.toString()
            }

            override fun onCancelled(p0: DatabaseError) {

            }
        })
    }

    /**
     * Same pattern as serverKeyOku, applied to the "abone" node; its first value becomes
     * mAboneKey.
     */
    private fun aboneOku() {
        val aboneDatabase: FirebaseDatabase = FirebaseDatabase.getInstance()
        val aboneRef: DatabaseReference =
            aboneDatabase.reference.child("abone")
        val aboneQ: Query = aboneRef.orderByValue()
        aboneQ.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(p0: DataSnapshot) {
                val sleeping: DataSnapshot? = p0.children.iterator().next()
                mAboneKey = sleeping?.value.toString()
            }

            override fun onCancelled(p0: DatabaseError) {

            }
        })
    }

    /**
     * Builds a new Retrofit client on each call, then re-reads the owner's node so that the
     * current bildirimGizliMesaj decides whether to notify; only "acik" sends. The target token is
     * the one from the earlier profile read, not from this fresh read.
     */
    private fun bildirimGonder() {

        val retrofit: Retrofit = Retrofit.Builder()
            .baseUrl(mBaseUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .build()

        val myInterface: FCMInterface = retrofit.create(FCMInterface::class.java)
        val headers = HashMap<String, String>()
        headers["Content-Type"] = "application/json"
        // mServerKey is interpolated as it stands when this line runs, so a key that has not
        // arrived yet appears as the text null.
        headers["Authorization"] = "key=$mServerKey"


        val mReceiverFB: FirebaseDatabase = FirebaseDatabase.getInstance()
        val mReceiverRef: DatabaseReference = mReceiverFB.reference.child("Users")
        val mReceiverQuery: Query = mReceiverRef.orderByKey().equalTo(mUserId)
        mReceiverQuery.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // next() throws NoSuchElementException if no user matches mUserId.
                val alici: DataSnapshot? = dataSnapshot.children.iterator().next()
                val okunanBildirim: UserModel? = alici?.getValue(UserModel::class.java)
                mbildirimGizliMesaj = okunanBildirim?.bildirimGizliMesaj

                if (mbildirimGizliMesaj == "acik") {
                    val data = FCMModel.Data(
                        "Dert Ortağım",
                        "Gizli Mesaj",
                        bildirimturu,
                        FirebaseAuth.getInstance().currentUser?.uid!!
                    )
                    val model = FCMModel(
                        kullaniciMesajToken!!,
                        data
                    )
                    // Sent asynchronously; both success and failure callbacks are empty, so the
                    // result is never reported to the user.
                    myInterface.bildirimleriGonder(headers, model)
                        .enqueue(object : Callback<FCMModel> {
                            override fun onFailure(
                                call: Call<FCMModel>?,
                                t: Throwable?
                            ) {

                            }

                            override fun onResponse(
                                call: Call<FCMModel>?,
                                response: Response<FCMModel>?
                            ) {

                            }

                        })

                }
            }

            override fun onCancelled(databaseError: DatabaseError) {}


        })

    }

    /**
     * Clears the dialog flag and registers onDisconnect writes that the server applies when the
     * connection drops. Nothing is set offline now. The timestamps are taken at onStop, not at the
     * moment of disconnection.
     */
    override fun onStop() {
        super.onStop()
        mesaj2ActivityAcikmi = false
        val mDatabase = FirebaseDatabase.getInstance().reference
        val currentUserDB = mDatabase.child("Users").child(FirebaseAuth.getInstance().currentUser?.uid!!)
        val currentOnlineUserDB = mDatabase.child("OnlineUsers").child(FirebaseAuth.getInstance().currentUser?.uid!!)
        currentUserDB.child("online").onDisconnect().setValue("false")
        currentUserDB.child("songiristarihi").onDisconnect().setValue(System.currentTimeMillis())
        currentOnlineUserDB.child("songiristarihi").onDisconnect().setValue(System.currentTimeMillis())
    }

    /**
     * The home arrow finishes the activity, and every item, handled or not, still goes to the
     * superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item!!.itemId) {
            android.R.id.home -> {
                finish()
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
