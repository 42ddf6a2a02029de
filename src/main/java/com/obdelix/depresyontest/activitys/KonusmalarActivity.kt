/*
 * Shows the signed-in user's conversations from the Realtime Database node konusmalar/<uid> in a
 * RecyclerView, and sells weekly or monthly subscriptions through Play Billing. onCreate connects
 * the billing client, starts one-shot reads of the user's own Users record that set the ad, gender
 * and subscription fields, reads a key from "konusma", and builds the FirebaseRecyclerAdapter that
 * onStart and onStop start and stop. Each row holder styles itself from a MesajModel and attaches
 * a lasting listener to the other party's Users record. That listener's remover is kept in
 * mIsimDinleyiciKaldir, so a rebind or onDestroy detaches it. A purchase goes from the price
 * dialog to buyProduct, then to onPurchasesUpdated, which consumes the purchase, writes an end
 * date and returns to MainActivity.
 */
package com.obdelix.depresyontest.activitys

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.firebase.ui.database.FirebaseRecyclerAdapter
import com.firebase.ui.database.FirebaseRecyclerOptions
import com.obdelix.depresyontest.MainActivity
import com.obdelix.depresyontest.R
import com.obdelix.depresyontest.models.AbonelikHesapla
import com.obdelix.depresyontest.models.GetTimeAgo
import com.obdelix.depresyontest.models.MesajModel
import com.obdelix.depresyontest.models.UcretlerModel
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

import de.hdodenhof.circleimageview.CircleImageView

/**
 * Implementing PurchasesUpdatedListener lets the billing client built in onCreate, which passes
 * this activity to setListener, deliver purchase results to onPurchasesUpdated.
 */
@Suppress("PrivatePropertyName", "DEPRECATION")
class KonusmalarActivity : AppCompatActivity(), PurchasesUpdatedListener {

    lateinit var database: FirebaseDatabase
    /**
     * Built in onCreate; buyProduct and onPurchasesUpdated dereference it with !!, so both must
     * run after onCreate.
     */
    private var mBillingClient: BillingClient? = null
    /**
     * Stays false until abonelikDurumum's read returns; it then becomes true when
     * AbonelikHesapla.setAbonelikKontrol gives anything other than "Pasif" for the stored end
     * date.
     */
    internal var abonelikDurumu: Boolean = false
    /**
     * Filled by konusmaOku with the string form of the first child under "konusma" when ordered by
     * value.
     */
    internal var mKonusmaKey: String? = null
    /**
     * Set by the dialog's buy buttons to "haftalik" or "aylik". The consume callback in
     * onPurchasesUpdated reads it to pick which end date to write; any other value, including
     * null, writes nothing.
     */
    private var mSatinAlma: String? = null
    var mStoryUserID: String? = null
    /**
     * Starts as "" and is replaced when benimCinsiyetim's read returns. If the record cannot be
     * mapped, userModel is null and the safe call plus toString() stores the text "null".
     */
    internal var mBenimCinsiyetim: String? = ""
    /**
     * When true, banner() hides the ad view instead of loading an ad; reklamDurumum sets it.
     */
    private var reklamDurumu:Boolean = false
    //------------------BANNER--------------
    private lateinit var mAdView: AdView

    lateinit var konusmalarList: RecyclerView
    private lateinit var myAdapter: FirebaseRecyclerAdapter<MesajModel, KonusmalarViewHolder>
    // Each row's name listener, removed when the row is bound again and at onDestroy.
    private val mIsimDinleyiciKaldir = HashMap<KonusmalarViewHolder, () -> Unit>()

    /**
     * Every Firebase read started here is asynchronous, so the fields they set keep their defaults
     * for a while after onCreate returns.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_konusmalar)

        // The !! throws if the activity's theme provides no action bar.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.title = "Konuşmalar"

        mBillingClient = BillingClient.newBuilder(this@KonusmalarActivity).setListener(this).build()
        // The setup result only produces a toast on failure; nothing retries the connection, and a
        // later buyProduct call simply uses the client in whatever state it is in.
        mBillingClient!!.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(@BillingClient.BillingResponse billingResponseCode: Int) {
                if (billingResponseCode != BillingClient.BillingResponse.OK) {
                    Toast.makeText(
                        this@KonusmalarActivity,
                        "Ödeme sistemi için google play hesabını kontrol ediniz",
                        Toast.LENGTH_SHORT
                    )
                        .show()
                }
            }

            override fun onBillingServiceDisconnected() {
                Toast.makeText(
                    this@KonusmalarActivity,
                    "Ödeme sistemi şuanda geçerli değil",
                    Toast.LENGTH_SHORT
                ).show()
            }
        })

        // reklamDurumum only starts a read, so the banner() call that follows runs with
        // reklamDurumu still false and loads an ad. The read's callback then calls banner() again
        // with the real value.
        reklamDurumum()
        banner()
        konusmaOku()

        benimCinsiyetim()

        abonelikDurumum()

        // Must run before onStart, because onStart calls startListening on the lateinit myAdapter
        // created here.
        setupKonusmalarRecyclerview()

    }




    /**
     * Works on the layout's adView. With reklamDurumu true it hides the view; otherwise it
     * requests an ad.
     */
    private fun banner(){
        val adView = AdView(this)
        adView.adSize = AdSize.BANNER
        adView.adUnitId = getString(R.string.banner_id)

        mAdView = findViewById(R.id.adView)
        val adRequest = AdRequest.Builder()
            .build()
        if(reklamDurumu){
            mAdView.visibility = View.GONE
        }else{
            mAdView.loadAd(adRequest)
            // Visibility is changed only if the view reports it is still loading right after
            // loadAd; otherwise it keeps whatever the layout or an earlier call set.
            if(mAdView.isLoading){
                mAdView.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Ordering by key and matching the uid returns at most one child, the user's own record. If
     * there is no record the loop does not run and reklamDurumu keeps its current value; read
     * errors are ignored.
     */
    private fun reklamDurumum() {
        FirebaseDatabase.getInstance().reference.child("Users").orderByKey().equalTo(FirebaseAuth.getInstance().currentUser?.uid)
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onCancelled(p0: DatabaseError) {

                }

                override fun onDataChange(p0: DataSnapshot) {
                    for (snapshot in p0.children) {
                        val userModel = snapshot.getValue(UserModel::class.java)

                        // Worked cases: reklamBitisTarihi "" gives false; "omurboyu" gives true
                        // without consulting AbonelikHesapla; any other value gives true unless
                        // setAbonelikKontrol returns "Pasif". The !! throws if the snapshot maps
                        // to null.
                        reklamDurumu = userModel!!.reklamBitisTarihi.toString() != ""
                                && (userModel.reklamBitisTarihi.toString() == "omurboyu"
                                || AbonelikHesapla.setAbonelikKontrol(userModel.reklamBitisTarihi) != "Pasif")

                    }
                    // Runs after the loop even when no child matched, so the banner is
                    // re-evaluated with whatever flag the read left.
                    banner()
                }

            })
    }



    /**
     * Builds the adapter and layout for the conversation list. The empty-state text stays in its
     * layout state until a row binds.
     */
    private fun setupKonusmalarRecyclerview() {
        val tvKonusmaYok = findViewById<TextView>(R.id.textViewYorumyok)

        val currentTime = System.currentTimeMillis().toInt()

        // Rows come from konusmalar/<uid>, ordered by each child's "time" field with start and end
        // bounds taken from currentTime. The uid !! throws when no user is signed in.
        val ref = FirebaseDatabase.getInstance().reference.child("konusmalar")
            .child(FirebaseAuth.getInstance().currentUser?.uid!!)
            .orderByChild("time").startAt(currentTime.toDouble()).endAt(currentTime.toString() + "\uf8ff")

        val options = FirebaseRecyclerOptions.Builder<MesajModel>()
            .setQuery(ref, MesajModel::class.java)
            .build()

        // FirebaseRecyclerAdapter maps each matching child to a MesajModel and calls
        // onBindViewHolder per row; listening starts in onStart.
        myAdapter = object : FirebaseRecyclerAdapter<MesajModel, KonusmalarViewHolder>(options) {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): KonusmalarViewHolder {
                val view =
                    LayoutInflater.from(parent.context).inflate(R.layout.tek_satir_konusmalar, parent, false)
                return KonusmalarViewHolder(view)
            }

            override fun onBindViewHolder(holder: KonusmalarViewHolder, position: Int, model: MesajModel) {
                holder.setData(model)


                // The first bound row hides the "no conversations" text; nothing in this adapter
                // shows it again.
                tvKonusmaYok.visibility = View.GONE

            }
        }
        konusmalarList = findViewById(R.id.konusmalarList)
        // The layout manager is later set to vertical with reverseLayout and stackFromEnd. Because
        // the query returns rows in ascending "time" order, position 0 (the oldest) sits at the
        // bottom and the last position (the newest) at the top.
        konusmalarList.layoutManager = LinearLayoutManager(this)

        konusmalarList.setHasFixedSize(true)

        (konusmalarList.layoutManager as LinearLayoutManager).orientation = LinearLayoutManager.VERTICAL
        (konusmalarList.layoutManager as LinearLayoutManager).reverseLayout = true
        (konusmalarList.layoutManager as LinearLayoutManager).stackFromEnd = true

        konusmalarList.adapter = myAdapter

    }

    /**
     * Inner, so it can reach the activity's mIsimDinleyiciKaldir map, getColor and getString.
     * Views come from tek_satir_konusmalar; the two !! lookups throw if those ids are missing from
     * that layout.
     */
    inner class KonusmalarViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val activity = this@KonusmalarActivity
        val senderNameLayout = itemView.findViewById<TextView>(R.id.sender_name_layout)!!
        val senderIdLayout: TextView = itemView.findViewById(R.id.sender_id_layout)
        private val reciverId_layout: TextView = itemView.findViewById(R.id.reciver_id_layout)
        private val btn_Mesaji_Sil = itemView.findViewById<ImageView>(R.id.btn_mesaji_sil)!!
        private val iMessage_Layout: TextView = itemView.findViewById(R.id.i_message_layout)
        private val lastMessage_Layout: TextView = itemView.findViewById(R.id.last_message_layout)
        private val userSingleImage: CircleImageView = itemView.findViewById(R.id.user_single_image)
        private val ivOkunmamisMesaj: ImageView = itemView.findViewById(R.id.iv_okunmamis_mesaj_)


        /**
         * Fills one row from a conversation record and rewires its listeners, because a recycled
         * holder still carries the previous row's state.
         */
        @SuppressLint("SetTextI18n")
        fun setData(oankiKonusma: MesajModel) {

            val veriZaman = oankiKonusma.time
            val timeago = GetTimeAgo.getTimeAgo(veriZaman)

            // Newlines become spaces so the preview stays on one line. After trimming, a
            // 25-character message shows its first 20 characters plus "..." and " - " and the
            // time-ago text; a message of exactly 20 characters is shown whole.
            val deger = oankiKonusma.message.toString().replace("\n"," ")

            val degerTrim = deger.trim()

            if(degerTrim.length > 20 ){
                lastMessage_Layout.text = degerTrim.substring(0,20)+"..." +" - " +timeago
            }
            else lastMessage_Layout.text = "$degerTrim - $timeago"

            // setSenderId below writes this same value again and uses it for the iMessage_Layout
            // check.
            senderIdLayout.text = oankiKonusma.sender
            reciverId_layout.text = oankiKonusma.receiver

            // Only the exact text "YENİ" counts as unread. Below API 23 the colour changes are
            // skipped, but the bold or normal typeface is still applied.
            if (oankiKonusma.yeni == "YENİ") {
                ivOkunmamisMesaj.visibility = View.VISIBLE
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    lastMessage_Layout.setTextColor(getColor(R.color.siyah))
                    iMessage_Layout.setTextColor(getColor(R.color.siyah))
                    senderNameLayout.setTextColor(getColor(R.color.siyah))
                }

                lastMessage_Layout.setTypeface(null, Typeface.BOLD)
                iMessage_Layout.setTypeface(null, Typeface.BOLD)
                senderNameLayout.setTypeface(null, Typeface.BOLD)

            } else {
                // INVISIBLE keeps the indicator's space, so read and unread rows keep the same
                // layout width.
                ivOkunmamisMesaj.visibility = View.INVISIBLE
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    lastMessage_Layout.setTextColor(getColor(R.color.year))
                    iMessage_Layout.setTextColor(getColor(R.color.year))
                }
                lastMessage_Layout.setTypeface(null, Typeface.NORMAL)
                iMessage_Layout.setTypeface(null, Typeface.NORMAL)
                senderNameLayout.setTypeface(null, Typeface.NORMAL)
            }

            val anon_user = oankiKonusma.anonim
            val alici_ID = oankiKonusma.receiver
            // The !! throws if the record has no sender.
            val gonderici_ID = oankiKonusma.sender!!

            setSenderId(gonderici_ID)

            // Detaches the name listener this holder attached on its previous bind. Without it, a
            // recycled row would keep receiving name updates for its old conversation.
            mIsimDinleyiciKaldir.remove(this)?.invoke()
            // Looks up the other party's record: the receiver when the current user sent the
            // message, otherwise the sender. addValueEventListener returns the listener, and the
            // lambda stored in the map captures it so it can be removed later.
            if (FirebaseAuth.getInstance().currentUser?.uid == gonderici_ID) {
                val isimSorgusu = FirebaseDatabase.getInstance().reference.child("Users").orderByKey().equalTo(alici_ID)
                isimSorgusu.addValueEventListener(SenderUserNameListener(this, anon_user))
                    .let { l -> mIsimDinleyiciKaldir[this] = { isimSorgusu.removeEventListener(l) } }
            } else {
                val isimSorgusu = FirebaseDatabase.getInstance().reference.child("Users").orderByKey().equalTo(gonderici_ID)
                isimSorgusu.addValueEventListener(SenderUserNameListener(this, anon_user))
                    .let { l -> mIsimDinleyiciKaldir[this] = { isimSorgusu.removeEventListener(l) } }
            }

            // The !! on alici_ID throws if the record has no receiver, before the delete button is
            // wired.
            itemView.setOnClickListener(ChatOpenListener(this, anon_user, gonderici_ID, alici_ID!!))

            btn_Mesaji_Sil.setOnClickListener(KonusmalarDeleteClickListener(anon_user, gonderici_ID, alici_ID))
        }

        private fun setSenderId(senderId: String?) {
            senderIdLayout.text = senderId
            if(senderIdLayout.text.toString() == FirebaseAuth.getInstance().currentUser?.uid){
                iMessage_Layout.visibility = View.VISIBLE
            }
        }

        /**
         * When anon_user equals the current uid it shows the real name and picture. Otherwise it
         * shows the anonim string and reads Chat/<uid>/<anon_user> once through
         * SenderNameListener. Only "Erkek" and "Kadın" set an image, so any other value leaves the
         * recycled row's previous picture.
         */
        fun setSenderName(senderName: String, anon_user: String, cinsiyet: String, profilResmi:String) {

            val anonim_data = getString(R.string.anonim)
            if (anon_user == FirebaseAuth.getInstance().currentUser?.uid) {
                senderNameLayout.text = senderName
                // Any non-empty profilResmi is loaded by Picasso into a 100×100 center-cropped
                // image, with the gender's icon as placeholder. An empty string shows just that
                // icon.
                if(profilResmi != ""){

                    if (cinsiyet == "Erkek"){
                        Picasso.get().load(profilResmi).placeholder(R.drawable.usericon)
                            .resize(100, 100)
                            .centerCrop()
                            .into(userSingleImage)
                    }
                    if (cinsiyet == "Kadın"){
                        Picasso.get().load(profilResmi).placeholder(R.drawable.usericonkadin)
                            .resize(100, 100)
                            .centerCrop()
                            .into(userSingleImage)
                    }

                }else{
                    if (cinsiyet == "Erkek"){
                        userSingleImage.setImageResource(R.drawable.usericon)
                    }
                    if (cinsiyet == "Kadın"){
                        userSingleImage.setImageResource(R.drawable.usericonkadin)
                    }
                }
            } else {
                senderNameLayout.text = anonim_data
                // The uid !! throws when no user is signed in.
                FirebaseDatabase.getInstance().reference.child("Chat").child(FirebaseAuth.getInstance().currentUser?.uid!!).child(anon_user)
                    .addListenerForSingleValueEvent(SenderNameListener(this))
                if (cinsiyet == "Erkek"){
                    userSingleImage.setImageResource(R.drawable.usericon)
                }
                if (cinsiyet == "Kadın"){
                    userSingleImage.setImageResource(R.drawable.usericonkadin)
                }

            }
        }

    }

    /**
     * 0 is BillingResponse.OK. Every returned purchase is consumed, and only a successful consume
     * (0) leads to the end-date write chosen by mSatinAlma. Code 1 (USER_CANCELED) and every other
     * code go to billingCanceled.
     */
    override fun onPurchasesUpdated(responseCode: Int, purchases: List<Purchase>?) {
        if (responseCode == 0 && purchases != null) {
            for (purchase in purchases) {

                // Consuming the purchase lets the same INAPP SKU be bought again for a later
                // renewal.
                mBillingClient!!.consumeAsync(
                    purchase.purchaseToken,
                    ConsumeResponseListener { responseCode, _ ->
                        if (responseCode == 0) {
                            if (mSatinAlma == "haftalik") {
                                haftalikAbonelikSatinAl()
                            } else if (mSatinAlma == "aylik") {
                                aylikAbonelikSatinAl()
                            }
                        }
                    })
            }
        } else if (responseCode == 1) {
            billingCanceled()
        } else {
            billingCanceled()
        }
    }

    private fun billingCanceled() {}




    /**
     * Writes abonelikBitisTarihi from AbonelikHesapla.setAylikAbonelik(now) without waiting for
     * the write to finish. It then opens MainActivity and finishes; the toast uses this activity's
     * context after finish() has been requested.
     */
    private fun aylikAbonelikSatinAl() {
        FirebaseDatabase.getInstance().reference.child("Users").child(FirebaseAuth.getInstance().currentUser?.uid!!)
            .child("abonelikBitisTarihi").setValue(AbonelikHesapla.setAylikAbonelik(System.currentTimeMillis()))

        startActivity(Intent(this@KonusmalarActivity, MainActivity::class.java))
        this@KonusmalarActivity.finish()

        Toast.makeText(this@KonusmalarActivity, "Aylık Abone Süreniz Başladı", Toast.LENGTH_SHORT).show()
    }

    /**
     * Same sequence as aylikAbonelikSatinAl, but the end date comes from setHaftalikAbonelik.
     */
    private fun haftalikAbonelikSatinAl() {
        FirebaseDatabase.getInstance().reference.child("Users").child(FirebaseAuth.getInstance().currentUser?.uid!!)
            .child("abonelikBitisTarihi").setValue(AbonelikHesapla.setHaftalikAbonelik(System.currentTimeMillis()))

        startActivity(Intent(this@KonusmalarActivity, MainActivity::class.java))
        this@KonusmalarActivity.finish()

        Toast.makeText(this@KonusmalarActivity, "Haftalık Abone Süreniz Başladı", Toast.LENGTH_SHORT).show()
    }

    /**
     * Inflating with a null root is why InflateParams is suppressed. The dialog is shown at once,
     * and the price text fills in when the two reads return.
     */
    @SuppressLint("InflateParams")
    fun mShowPopupAboneSatinAl() {
        val mDialogView = LayoutInflater.from(this).inflate(R.layout.dialog_abone_satin_al, null)

        val dialog = AlertDialog.Builder(this)
            .setView(mDialogView)

        val mAlertDialog = dialog.show()

        val btnHaftalikSatinAl = mDialogView.findViewById<TextView>(R.id.btn_haftalik_satin_al)
        val btnAylikSatinAl = mDialogView.findViewById<TextView>(R.id.btn_aylik_satin_al)

        val tvUcretTuruHaftalik = mDialogView.findViewById<TextView>(R.id.tv_ucret_turu_haftalik)
        val tvUcretDegeriHaftalik = mDialogView.findViewById<TextView>(R.id.tv_ucret_degeri_haftalik)
        val tvUcretKusuratHaftalik = mDialogView.findViewById<TextView>(R.id.tv_ucret_kusurat_haftalik)
        val tvUcretBirimiHaftalik = mDialogView.findViewById<TextView>(R.id.tv_ucret_birimi_haftalik)

        val tvUcretTuruAylik = mDialogView.findViewById<TextView>(R.id.tv_ucret_turu_aylik)
        val tvUcretDegeriAylik = mDialogView.findViewById<TextView>(R.id.tv_ucret_degeri_aylik)
        val tvUcretKusuratAylik = mDialogView.findViewById<TextView>(R.id.tv_ucret_kusurat_aylik)
        val tvUcretBirimiAylik = mDialogView.findViewById<TextView>(R.id.tv_ucret_birimi_aylik)

        val btn_Dialog_Kapat = mDialogView.findViewById<ImageView>(R.id.btn_dialog_kapat)

        // Price record "1" fills the weekly views and "2" the monthly ones. If a key is missing
        // its loop does not run, leaving the layout's default text and button colour. The button
        // colour changes only once a price has arrived.
        FirebaseDatabase.getInstance().reference.child("ucretler").orderByKey().equalTo("1")
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onCancelled(p0: DatabaseError) {

                }

                override fun onDataChange(p0: DataSnapshot) {
                    for (snapshot in p0.children) {
                        val haftalikUcret = snapshot.getValue(UcretlerModel::class.java)!!

                        tvUcretTuruHaftalik.text = haftalikUcret.ucretTuru
                        tvUcretDegeriHaftalik.text = haftalikUcret.ucretDegeri
                        tvUcretKusuratHaftalik.text = haftalikUcret.ucretKusurat
                        tvUcretBirimiHaftalik.text = haftalikUcret.ucretBirimi

                        btnHaftalikSatinAl.setTextColor(btnHaftalikSatinAl.context.getColor(R.color.year))
                    }
                }
            })

        FirebaseDatabase.getInstance().reference.child("ucretler").orderByKey().equalTo("2")
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onCancelled(p0: DatabaseError) {

                }

                override fun onDataChange(p0: DataSnapshot) {
                    for (snapshot in p0.children) {
                        val aylikUcret = snapshot.getValue(UcretlerModel::class.java)!!

                        tvUcretTuruAylik.text = aylikUcret.ucretTuru
                        tvUcretDegeriAylik.text = aylikUcret.ucretDegeri
                        tvUcretKusuratAylik.text = aylikUcret.ucretKusurat
                        tvUcretBirimiAylik.text = aylikUcret.ucretBirimi

                        btnAylikSatinAl.setTextColor(btnAylikSatinAl.context.getColor(R.color.year))
                    }
                }
            })

        // Starts the billing flow, then records the choice that the consume callback in
        // onPurchasesUpdated reads.
        btnHaftalikSatinAl.setOnClickListener {
            buyProduct("haftalik_abonelik_satin_al")
            mSatinAlma = "haftalik"
        }

        btnAylikSatinAl.setOnClickListener {
            buyProduct("aylik_abonelik_satin_al")
            mSatinAlma = "aylik"
        }

        btn_Dialog_Kapat.setOnClickListener {
            mAlertDialog.dismiss()
        }

        mAlertDialog.show()
    }

    /**
     * INAPP is a one-time product type, which is why onPurchasesUpdated consumes each purchase. It
     * needs the client from onCreate.
     */
    private fun buyProduct(skuId: String) {
        val flowParams = BillingFlowParams.newBuilder()
            .setSku(skuId)
            .setType(BillingClient.SkuType.INAPP)
            .build()
        mBillingClient!!.launchBillingFlow(this@KonusmalarActivity, flowParams)
    }

    /**
     * Stores the user's gender from their own record once; a missing record leaves the "" default.
     */
    private fun benimCinsiyetim() {
        FirebaseDatabase.getInstance().reference.child("Users").orderByKey().equalTo(FirebaseAuth.getInstance().currentUser?.uid)
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onCancelled(p0: DatabaseError) {

                }

                override fun onDataChange(p0: DataSnapshot) {
                    for (snapshot in p0.children) {
                        val userModel = snapshot.getValue(UserModel::class.java)

                        mBenimCinsiyetim = userModel?.gender.toString()
                    }
                }
            })
    }

    /**
     * The !! throws if the record maps to null. A missing record leaves abonelikDurumu false.
     */
    private fun abonelikDurumum() {
        FirebaseDatabase.getInstance().reference.child("Users").orderByKey().equalTo(FirebaseAuth.getInstance().currentUser?.uid)
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onCancelled(p0: DatabaseError) {

                }

                override fun onDataChange(p0: DataSnapshot) {
                    for (snapshot in p0.children) {
                        val userModel = snapshot.getValue(UserModel::class.java)!!

                        abonelikDurumu = AbonelikHesapla.setAbonelikKontrol(userModel.abonelikBitisTarihi) != "Pasif"
                    }
                }
            })
    }


    /**
     * Ordering by value, then taking the first child, picks the lowest-ordered value.
     * iterator().next() throws NoSuchElementException when "konusma" has no children.
     */
    private fun konusmaOku() {
        FirebaseDatabase.getInstance().reference.child("konusma").orderByValue().addListenerForSingleValueEvent(object :
            ValueEventListener {
            override fun onCancelled(p0: DatabaseError) {

            }

            override fun onDataChange(p0: DataSnapshot) {
                p0.children.iterator().next().apply {
                    mKonusmaKey = this.value.toString()
                }
            }
        })
    }


    /**
     * Runs every remover still stored, detaching each row's lasting name listener so none outlives
     * the activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        mIsimDinleyiciKaldir.values.forEach { it() }
    }

    /**
     * Starts the adapter's query listener and marks the user online, stamping the current time
     * under both Users/<uid> and OnlineUsers/<uid>.
     */
    override fun onStart() {
        super.onStart()
        myAdapter.startListening()

        val root = FirebaseDatabase.getInstance().reference
        val user = root.child("Users").child(FirebaseAuth.getInstance().currentUser?.uid!!)
        val onlineUsers = root.child("OnlineUsers").child(FirebaseAuth.getInstance().currentUser?.uid!!)

        user.child("online").setValue("true")
        user.child("songiristarihi").setValue(System.currentTimeMillis())
        onlineUsers.child("songiristarihi").setValue(System.currentTimeMillis())

    }

    /**
     * Stops the adapter, then stamps the last-seen time immediately. onDisconnect writes are
     * registered on the server and applied when this client's connection drops, so "online" turns
     * "false" only at disconnect, not here.
     */
    override fun onStop() {
        super.onStop()
        myAdapter.stopListening()

        val root = FirebaseDatabase.getInstance().reference
        val user = root.child("Users").child(FirebaseAuth.getInstance().currentUser?.uid!!)
        val onlineUsers = root.child("OnlineUsers").child(FirebaseAuth.getInstance().currentUser?.uid!!)

        user.child("online").onDisconnect().setValue("false")

        user.child("songiristarihi").setValue(System.currentTimeMillis())
        onlineUsers.child("songiristarihi").setValue(System.currentTimeMillis())

        // The timestamp is computed now, at onStop, and the server writes that stored value at
        // disconnect; it is not the moment the connection actually drops.
        user.child("songiristarihi").onDisconnect().setValue(System.currentTimeMillis())
        onlineUsers.child("songiristarihi").onDisconnect().setValue(System.currentTimeMillis())
    }

    /**
     * The Up button opens MainActivity and finishes this activity; super still handles the item
     * afterwards.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item!!.itemId == android.R.id.home) {
            startActivity(Intent(this@KonusmalarActivity, MainActivity::class.java))
            this@KonusmalarActivity.finish()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Back does the same as Up, and super.onKeyDown still processes the key.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            startActivity(Intent(this@KonusmalarActivity, MainActivity::class.java))
            this@KonusmalarActivity.finish()
        }
        return super.onKeyDown(keyCode, event)
    }
}
