/*
 * Runs the account settings screen. It reads the signed-in user's node under Users/<uid> in the
 * Firebase Realtime Database, shows the bio, location, message preference and profile picture from
 * it, and writes edits back to that same node. Four notification switches each store "acik" or
 * "kapali" in the activity's private SharedPreferences and in the user's node, and the chat switch
 * also adds the user to a chat room member list or removes them from it. Changing the picture
 * needs an active membership; without one, a dialog sells a weekly or monthly in-app product
 * through Play Billing, and a consumed purchase writes a new end time and restarts the screen.
 * onCreate binds views, preferences and listeners before onResume sets the switches, and an auth
 * listener that is active from onStart to onStop sends a signed-out user to LoginActivity.
 */
package com.obdelix.depresyontest.activitys

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.provider.MediaStore
import android.support.v7.app.AppCompatActivity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.obdelix.depresyontest.LoginActivity
import com.obdelix.depresyontest.R
import com.obdelix.depresyontest.fregments.ProfilResimFragment
import com.obdelix.depresyontest.models.AbonelikHesapla
import com.obdelix.depresyontest.models.UserModel
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.storage.StorageReference
import com.squareup.picasso.Picasso

import de.hdodenhof.circleimageview.CircleImageView

import java.io.ByteArrayOutputStream

/**
 * Implements OnProfilResimListener so the picture-source dialog can return its result here, and
 * PurchasesUpdatedListener so the billing client built in onCreate reports purchase results to
 * onPurchasesUpdated.
 */
class AccountSettingsActivity : AppCompatActivity(), ProfilResimFragment.OnProfilResimListener, PurchasesUpdatedListener {

    /**
     * Built by initAuth during onCreate. onStart and onStop use it, so initAuth must have run
     * before either of them.
     */
    private lateinit var myAuthStateListener: FirebaseAuth.AuthStateListener
    /**
     * Set by getResimYolu. The save button checks it first, so a gallery pick takes precedence
     * over a camera bitmap when both are set.
     */
    private var galeridenGelenURI: Uri? = null
    /**
     * Set by getResimBitmap. The save button uses it only while galeridenGelenURI is null.
     */
    private var kameradenGelenBitmap: Bitmap? = null
    internal lateinit var resimEklenecekYer: StorageReference
    private lateinit var tvSohbetBildirim: TextView
    private lateinit var tvDertKosesiBildirim: TextView
    private lateinit var tvGizliMesajBildirim: TextView
    private lateinit var tvItirafBildirim: TextView
    private lateinit var switchsohbetBildirim: Switch
    private lateinit var switchDertKosesiBildirim: Switch
    private lateinit var switchItirafBildirim: Switch
    private lateinit var switchGizliMesajBildirim: Switch
    private var sohbetPreference: SharedPreferences? = null
    private var sohbetEdit: SharedPreferences.Editor? = null
    /**
     * onCreate replaces this with the stored sohbetValue, whose default is "acik", so this initial
     * value only holds before onCreate.
     */
    private var sohbetString: String? = "kapali"
    /**
     * Key of the node under sohbetOdasi whose sohbetOdasindakiKullanicilar list the chat switch
     * edits.
     */
    private var sohbetOdasiID = "-L6mqYyVHsl3Y5T_4gwv"
    private var dertOrtagimPreference: SharedPreferences? = null
    private var dertOrtagimEdit: SharedPreferences.Editor? = null
    private var dertOrtagiString: String? = "acik"
    /**
     * Child name under Users/<uid> that the dert köşesi switch writes "acik" or "kapali" to.
     * bildirimItiraflar and bildirimGizliMesaj play the same role for their switches.
     */
    private var bildirimDertKosesi = "bildirimDertKosesi"
    private var itiraflarPreference: SharedPreferences? = null
    private var itiraflarEdit: SharedPreferences.Editor? = null
    private var itiraflarString: String? = "acik"
    private var bildirimItiraflar = "bildirimItiraflar"
    private var gizliMesajPreference: SharedPreferences? = null
    private var gizliMesajEdit: SharedPreferences.Editor? = null
    private var gizliMesajString: String? = "acik"
    private var bildirimGizliMesaj = "bildirimGizliMesaj"
    /**
     * Created and connected in onCreate. onPurchasesUpdated and buyProduct dereference it with !!,
     * so both depend on onCreate having run.
     */
    private var mBillingClient: BillingClient? = null
    /**
     * Filled by aboneOku with the value of the first child under abone, in value order.
     */
    private var mAboneKey: String? = null
    /**
     * Set to "haftalik" or "aylik" by the dialog's buy buttons and read later in the consume
     * callback to choose which membership to grant. Any other value, null included, grants
     * nothing.
     */
    private var mSatinAlma: String? = null
    /**
     * Becomes true when uyelikDurumum reads a status other than "Pasif". It keeps its false
     * default until that read returns, and the photo upload button checks it.
     */
    private var uyelikDurumu: Boolean = false
    /**
     * Set from the spinner position in mesajDurumu and written to the database by the save button.
     * It stays empty until a spinner item is selected.
     */
    var mMesajDurumu: String = ""


    /**
     * ProfilResimFragment calls this with a gallery image URI. It swaps the upload button for the
     * save button and previews the image at 150x150, center-cropped. Only the URI is kept here;
     * compression waits until the save button is pressed.
     */
    override fun getResimYolu(resimPath: Uri?) {

        val fotografYukle = findViewById<Button>(R.id.foto_yukle)
        val resimKaydetBtn = findViewById<Button>(R.id.btnResimKaydet)
        resimKaydetBtn.visibility = View.VISIBLE
        fotografYukle.visibility = View.GONE

        galeridenGelenURI = resimPath
        val profilResmi = findViewById<CircleImageView>(R.id.resimProfil)
        Picasso.get()
                .load(galeridenGelenURI)
                .resize(150, 150)
                .centerCrop()
                .into(profilResmi)
    }

    /**
     * Camera counterpart of getResimYolu: it does the same button swap, but shows the bitmap
     * unscaled and keeps it for fotografCompressed(Bitmap).
     */
    override fun getResimBitmap(resimBitmap: Bitmap?) {
        findViewById<View>(R.id.btnResimKaydet).visibility = View.VISIBLE
        findViewById<View>(R.id.foto_yukle).visibility = View.GONE

        kameradenGelenBitmap = resimBitmap
        findViewById<CircleImageView>(R.id.resimProfil).setImageBitmap(kameradenGelenBitmap)
    }

    /**
     * A grant happens only when the result is OK and the list is non-null. Each purchase is
     * consumed first, which lets the same in-app product be bought again. The grant itself runs in
     * the consume callback, whose responseCode shadows this one. If the list holds two purchases,
     * each successful consume writes an end time and restarts the screen.
     */
    override fun onPurchasesUpdated(responseCode: Int, purchases: List<Purchase>?) {

        if (responseCode == BillingClient.BillingResponse.OK && purchases != null) {
            for (purchase in purchases) {
                val consumeResponseListener = ConsumeResponseListener { responseCode, token ->
                    if (responseCode == BillingClient.BillingResponse.OK) {
                        // Handle the success of the consume operation.
                        if (mSatinAlma == "haftalik") {
                            haftalikAbonelikSatinAl()
                        } else if (mSatinAlma == "aylik") {
                            aylikAbonelikSatinAl()
                        }
                    }
                }
                // consumeAsync returns immediately; its outcome arrives in the listener built
                // above.
                mBillingClient!!.consumeAsync(purchase.purchaseToken, consumeResponseListener)
            }
        } else if (responseCode == BillingClient.BillingResponse.USER_CANCELED) {
            // Handle an error caused by a user cancelling the purchase flow.
            billingCanceled()
        } else {
            // Handle any other error codes.
            billingCanceled()
        }
    }

    private fun billingCanceled() {
    }

    /**
     * Writes AbonelikHesapla.setAylikAbonelik for the current time into
     * Users/<uid>/abonelikBitisTarihi. It then starts a fresh copy of this activity, so onCreate
     * runs again and uyelikDurumum reads the new value. currentUser!! throws if nobody is signed
     * in.
     */
    private fun aylikAbonelikSatinAl() {
        val aboneOlDB = FirebaseDatabase.getInstance()
        val dbReferansi = aboneOlDB.getReference().child("Users")
        val myAuth = FirebaseAuth.getInstance()
        val currentUser = myAuth.currentUser
        dbReferansi.child(currentUser!!.uid).child("abonelikBitisTarihi").setValue(AbonelikHesapla.setAylikAbonelik(System.currentTimeMillis()))

        // The fresh copy starts before finish() runs, so the screen is replaced rather than just
        // closed.
        val intent = Intent(this@AccountSettingsActivity, AccountSettingsActivity::class.java)
        startActivity(intent)
        finish()
        Toast.makeText(this@AccountSettingsActivity, "Aylık Abone Süreniz Başladı", Toast.LENGTH_SHORT).show()
    }

    /**
     * Weekly twin of aylikAbonelikSatinAl. It stores AbonelikHesapla.setHaftalikAbonelik of the
     * current time instead, then restarts the screen the same way.
     */
    private fun haftalikAbonelikSatinAl() {
        val aboneOlDB = FirebaseDatabase.getInstance()
        val dbReferansi = aboneOlDB.getReference().child("Users")
        val myAuth = FirebaseAuth.getInstance()
        val currentUser = myAuth.currentUser
        dbReferansi.child(currentUser!!.uid).child("abonelikBitisTarihi").setValue(AbonelikHesapla.setHaftalikAbonelik(System.currentTimeMillis()))

        val intent = Intent(this, AccountSettingsActivity::class.java)
        startActivity(intent)
        finish()
        Toast.makeText(this@AccountSettingsActivity, "Haftalık Abone Süreniz Başladı", Toast.LENGTH_SHORT).show()
    }

    /**
     * Inflates the purchase dialog with a null parent because AlertDialog supplies its own
     * container; this is why InflateParams is suppressed.
     */
    @SuppressLint("InflateParams")
    private fun mShowPopupAboneSatinAl() {

        val mInflater = LayoutInflater.from(this@AccountSettingsActivity)
        val mView = mInflater.inflate(R.layout.dialog_abone_satin_al, null)

        // show() returns the AlertDialog, so builder holds the live dialog that the close button
        // dismisses.
        val builder = AlertDialog.Builder(this@AccountSettingsActivity)
                .setView(mView).show()

        val btnHaftalikSatinAl = mView.findViewById<TextView>(R.id.btn_haftalik_satin_al)
        val btnAylikSatinAl = mView.findViewById<TextView>(R.id.btn_aylik_satin_al)

        val tvUcretTuruHaftalik = mView.findViewById<TextView>(R.id.tv_ucret_turu_haftalik)
        val tvUcretDegeriHaftalik = mView.findViewById<TextView>(R.id.tv_ucret_degeri_haftalik)
        val tvUcretKusuratHaftalik = mView.findViewById<TextView>(R.id.tv_ucret_kusurat_haftalik)
        val tvUcretBirimiHaftalik = mView.findViewById<TextView>(R.id.tv_ucret_birimi_haftalik)

        val tvUcretTuruAylik = mView.findViewById<TextView>(R.id.tv_ucret_turu_aylik)
        val tvUcretDegeriAylik = mView.findViewById<TextView>(R.id.tv_ucret_degeri_aylik)
        val tvUcretKusuratAylik = mView.findViewById<TextView>(R.id.tv_ucret_kusurat_aylik)
        val tvUcretBirimiAylik = mView.findViewById<TextView>(R.id.tv_ucret_birimi_aylik)

        val btnDialogKapat = mView.findViewById<ImageView>(R.id.btn_dialog_kapat)

        // Node keys are unique, so each price query matches at most one child under ucretler: key
        // "1" for the weekly plan and "2" for the monthly plan. Each query's single-read snapshot
        // goes to its listener together with that plan's four text views and buy button.
        val referansHaftaInaplikAlisVerisFiyati = FirebaseDatabase.getInstance()
        val referansHaftaInaplikAlisVerisFiyati2 = referansHaftaInaplikAlisVerisFiyati.reference.child("ucretler").orderByKey()
                .equalTo("1")
        referansHaftaInaplikAlisVerisFiyati2.addListenerForSingleValueEvent(WeeklyPriceListener(tvUcretTuruHaftalik,tvUcretDegeriHaftalik,tvUcretKusuratHaftalik,tvUcretBirimiHaftalik,btnHaftalikSatinAl))

        val referansAylikInaplikAlisVerisFiyati = FirebaseDatabase.getInstance()
        val referansAylikInaplikAlisVerisFiyati2 = referansAylikInaplikAlisVerisFiyati.reference.child("ucretler").orderByKey()
                .equalTo("2")
        referansAylikInaplikAlisVerisFiyati2.addListenerForSingleValueEvent(MonthlyPriceListener(tvUcretTuruAylik,tvUcretDegeriAylik,tvUcretKusuratAylik,tvUcretBirimiAylik,btnAylikSatinAl))


        // ClickListener

        btnHaftalikSatinAl.setOnClickListener {
            // Launch the billing flow
            buyProduct("haftalik_abonelik_satin_al")
            // Set right after the flow is launched. The purchase result only arrives later through
            // onPurchasesUpdated, so this value is in place before the consume callback reads it.
            mSatinAlma = "haftalik"
        }

        btnAylikSatinAl.setOnClickListener {
            // Launch the billing flow
            buyProduct("aylik_abonelik_satin_al")
            mSatinAlma = "aylik"
        }

        btnDialogKapat.setOnClickListener {
            builder.dismiss()
        }

        // The dialog is already showing from the builder chain above.
        builder.show()

    }

    /**
     * Opens the Play purchase screen for skuId as an INAPP product, not a subscription. That is
     * why onPurchasesUpdated consumes it and stores its own end time. The result arrives in
     * onPurchasesUpdated.
     */
    private fun buyProduct(skuId: String) {

        val flowParams = BillingFlowParams.newBuilder()
                .setSku(skuId)
                .setType(BillingClient.SkuType.INAPP)
                .build()
        mBillingClient!!.launchBillingFlow(this, flowParams)
    }


    /**
     * The compression task's onPostExecute calls this on the main thread. It shows the progress
     * bar, reads the user's own node once, and passes UploadResimValueListener the JPEG bytes and
     * both picture buttons.
     */
    private fun uploadResimtoFirebase(result: ByteArray?) {
        val fotografYukle = findViewById<Button>(R.id.foto_yukle)
        val resimKaydetBtn = findViewById<Button>(R.id.btnResimKaydet)

        progresGoster()

        val referansUser = FirebaseDatabase.getInstance().reference.child("Users").orderByKey()
        val mAuth = FirebaseAuth.getInstance()
        val currentUser = mAuth.currentUser

        // On a key-ordered query, equalTo(uid) returns at most the user's own node.
        referansUser.equalTo(currentUser?.uid).addListenerForSingleValueEvent(UploadResimValueListener(this,result,resimKaydetBtn,fotografYukle))
    }

    /**
     * Order matters here: views are bound, each switch's stored value is read and each listener is
     * attached before onResume sets isChecked. The four preference blocks share one
     * activity-private file and differ only by key (sohbetValue, dertValue, itirafValue,
     * mesajValue), each defaulting to "acik". Editors are created here but applied later in the
     * listeners, which is why CommitPrefEdits is suppressed.
     */
    @SuppressLint("CommitPrefEdits")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account_settings)
        // supportActionBar!! assumes the theme provides an action bar. The up arrow reaches
        // onOptionsItemSelected as android.R.id.home.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.title = getString(R.string.ayarlar)


        tvSohbetBildirim = findViewById(R.id.tvSohbetBildirim)
        tvDertKosesiBildirim = findViewById(R.id.tvDertKosesiBildirim)
        tvGizliMesajBildirim = findViewById(R.id.tvGizliMesajBildirim)
        tvItirafBildirim = findViewById(R.id.tvItirafBildirim)

        switchsohbetBildirim = findViewById(R.id.switchsohbetBildirim)
        switchDertKosesiBildirim = findViewById(R.id.switchDertKosesiBildirim)
        switchItirafBildirim = findViewById(R.id.switchItirafBildirim)
        switchGizliMesajBildirim = findViewById(R.id.switchGizliMesajBildirim)

        //sohbetSwitch dinlemek için Shared preferences tanımlandı
        sohbetPreference = getPreferences(Context.MODE_PRIVATE)
        sohbetString = sohbetPreference!!.getString("sohbetValue", "acik")
        sohbetEdit = sohbetPreference!!.edit()
        sohbetBildirim()
        // dertKöşesi dinlemek için Shared preferences tanımlandı
        dertOrtagimPreference = getPreferences(Context.MODE_PRIVATE)
        dertOrtagiString = dertOrtagimPreference!!.getString("dertValue", "acik")
        dertOrtagimEdit = dertOrtagimPreference!!.edit()
        dertKosesiBildirim()
        // itiraflar dinlemek için Shared preferences tanımlandı
        itiraflarPreference = getPreferences(Context.MODE_PRIVATE)
        itiraflarString = itiraflarPreference!!.getString("itirafValue", "acik")
        itiraflarEdit = itiraflarPreference!!.edit()
        itirafBildirim()
        // gizliMesaj dinlemek için Shared preferences tanımlandı
        gizliMesajPreference = getPreferences(Context.MODE_PRIVATE)
        gizliMesajString = gizliMesajPreference!!.getString("mesajValue", "acik")
        gizliMesajEdit = gizliMesajPreference!!.edit()

        // ödeme sistemine bağlanılıyor
        mBillingClient = BillingClient.newBuilder(this).setListener(this).build()
        // startConnection is asynchronous. A failed setup or a later disconnect only shows a
        // toast.
        mBillingClient!!.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResponseCode: Int) {
                if (billingResponseCode != BillingClient.BillingResponse.OK) {
                    Toast.makeText(this@AccountSettingsActivity, "Ödeme sistemi için google play hesabını kontrol ediniz", Toast.LENGTH_SHORT).show()
                }
            }

            override fun onBillingServiceDisconnected() {
                Toast.makeText(this@AccountSettingsActivity, "Ödeme sistemi şuanda geçerli değil", Toast.LENGTH_SHORT).show()
            }
        })

        // Attached after billing setup but still before onResume, like the other three switch
        // listeners.
        gizliMesajBildirim()

        // initAuth must run before onStart, which registers the listener it builds. The calls
        // after it each start an independent single read or wire click handlers, and their reads
        // can finish in any order.
        initAuth()
        aboneOku()
        uyelikDurumum()
        kullaniciBilgileriniOku()
        mesajDurumu()
        kullaniciyiDuzenle()
        cikisYap()
    }

    /**
     * Builds the listener that sends a signed-out user to LoginActivity in a new, cleared task and
     * closes this screen. Firebase also invokes it once when it is registered in onStart, so a
     * user who is already signed out is redirected at that point.
     */
    private fun initAuth() {
        myAuthStateListener = object : FirebaseAuth.AuthStateListener {
            override fun onAuthStateChanged(firebaseAuth: FirebaseAuth) {
                if (firebaseAuth.currentUser == null) {
                    val intent = Intent(applicationContext, LoginActivity::class.java)
                    intent.flags = (Intent.FLAG_ACTIVITY_NEW_TASK
                            or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    startActivity(intent)
                    finish()

                }
            }
        }
    }

    /**
     * Gallery path: the task loads the bitmap from the URI off the main thread.
     */
    private fun fotografCompressed(galeridenGelenURI: Uri) {
        val arkadaPlandaFotografCompressed = ArkaPlandaResimSikistirma(this@AccountSettingsActivity)
        arkadaPlandaFotografCompressed.execute(galeridenGelenURI)
    }

    /**
     * Camera path: the bitmap goes into the task's constructor, so doInBackground never reads the
     * execute argument.
     */
    private fun fotografCompressed(kameradenGelenBitmap: Bitmap) {
        val arkadaPlandaFotografCompressed = ArkaPlandaResimSikistirma(this@AccountSettingsActivity, kameradenGelenBitmap)
        arkadaPlandaFotografCompressed.execute(null)
    }

    /**
     * Request code 150 expects three permission results. The picture-source dialog opens only if
     * all three are granted; otherwise a toast asks for every permission. Other request codes are
     * ignored.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == 150) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && grantResults[1] == PackageManager.PERMISSION_GRANTED
                    && grantResults[2] == PackageManager.PERMISSION_GRANTED) {
                val fotografSecme = ProfilResimFragment()
                fotografSecme.show(fragmentManager, "fotosec")
            } else {
                Toast.makeText(this, "Tüm izinleri vermelisiniz", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Same redirect as the auth listener, but run synchronously from onResume so that the code
     * after it can stop on isFinishing.
     */
    private fun kullaniciyiKontrolEt() {
        val mAuth = FirebaseAuth.getInstance()
        if (mAuth.currentUser == null) {
            val intent = Intent(applicationContext, LoginActivity::class.java)
            intent.flags = (Intent.FLAG_ACTIVITY_NEW_TASK
                    or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            startActivity(intent)
            finish()
        }
    }

    // Kullanıcının aboneliğinin aktif olup olmadığı okunuyor
    private fun uyelikDurumum() {
        // Reads the user's node once and sets uyelikDurumu to true unless
        // AbonelikHesapla.setAbonelikKontrol returns "Pasif" for the stored abonelikBitisTarihi.
        val referansUser = FirebaseDatabase.getInstance()
        val referansUser2 = referansUser.reference.child("Users").orderByKey()
        val mAuth = FirebaseAuth.getInstance()
        val currentUser = mAuth.currentUser
        referansUser2.equalTo(currentUser?.uid).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                for (anlikVeri in dataSnapshot.children) {

                    val user = anlikVeri.getValue<UserModel>(UserModel::class.java)

                    uyelikDurumu = AbonelikHesapla.setAbonelikKontrol(user!!.abonelikBitisTarihi) != "Pasif"
                }
            }

            override fun onCancelled(databaseError: DatabaseError) {


            }
        })

    }

    // Ekrandaki kullanıcı bilgileri okunuyor
    internal fun kullaniciBilgileriniOku() {
        // Reads the user's node once and fills the screen. It is called again after saving or
        // cancelling an edit, so the views show the stored values and any typed text is discarded.
        val currentUser = FirebaseAuth.getInstance().currentUser
        val kullaniciSorgusu = FirebaseDatabase.getInstance().reference.child("Users").orderByKey().equalTo(currentUser?.uid)
        kullaniciSorgusu.addListenerForSingleValueEvent(object : ValueEventListener {
            @SuppressLint("SetTextI18n")
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                for (anlikVeri in dataSnapshot.children) {
                    val mKullaniciModel = anlikVeri.getValue(UserModel::class.java)

                    val anlikVeriMesajDurumu = mKullaniciModel?.mesajDurumu
                    val profilResmi = findViewById<CircleImageView>(R.id.resimProfil)
                    val tvMesajDurumu = findViewById<TextView>(R.id.tv_mesaj_durumu)

                    // Only the four stored values "Kadınlar", "Erkekler", "Herkes" and "HicKimse"
                    // change the label. Any other value, null included, leaves the previous text.
                    if (anlikVeriMesajDurumu == "Kadınlar") {
                        tvMesajDurumu.text = getString(R.string.sadece_kadinlar)
                    }
                    if (anlikVeriMesajDurumu == "Erkekler") {
                        tvMesajDurumu.text = getString(R.string.sedece_erkekler)
                    }
                    if (anlikVeriMesajDurumu == "Herkes") {
                        tvMesajDurumu.text = getString(R.string.herkes)
                    }
                    if (anlikVeriMesajDurumu == "HicKimse") {
                        tvMesajDurumu.text = getString(R.string.hickimse)
                    }


                    // With a thumbnail URL, Picasso loads it at 100x100 with a placeholder that
                    // depends on gender; a gender other than "Erkek" or "Kadın" loads nothing.
                    // With an empty URL, that gender's default icon is set directly.
                    if (mKullaniciModel?.thumbImage != "") {

                        if (mKullaniciModel?.gender == "Erkek") {
                            Picasso.get()
                                    .load(mKullaniciModel.thumbImage)
                                    .placeholder(R.drawable.usericon)
                                    .resize(100, 100)
                                    .centerCrop()
                                    .into(profilResmi)
                        }
                        if (mKullaniciModel?.gender == "Kadın") {
                            Picasso.get()
                                    .load(mKullaniciModel.thumbImage)
                                    .placeholder(R.drawable.usericonkadin)
                                    .resize(100, 100)
                                    .centerCrop()
                                    .into(profilResmi)
                        }
                    } else {
                        if (mKullaniciModel.gender == "Erkek") {
                            profilResmi.setImageResource(R.drawable.usericon)
                        }
                        if (mKullaniciModel.gender == "Kadın") {
                            profilResmi.setImageResource(R.drawable.usericonkadin)
                        }
                    }


                    // Bio and location each fill both the read-only text and the edit field, so
                    // opening an editor starts from the stored value.
                    val mTvBio = findViewById<TextView>(R.id.tvBio)
                    mTvBio.text = mKullaniciModel?.bio

                    val mEditTextBio = findViewById<AutoCompleteTextView>(R.id.editTextBio)
                    mEditTextBio.setText(mKullaniciModel?.bio)

                    val mEdtKonum = findViewById<EditText>(R.id.editTextKonum)
                    mEdtKonum.setText(mKullaniciModel?.yasadigiyer)


                    val mTvKonum = findViewById<TextView>(R.id.tvKonum)
                    mTvKonum.text = mKullaniciModel?.yasadigiyer

                }
            }

            override fun onCancelled(databaseError: DatabaseError) {

            }
        })

    }

    /**
     * Spinner positions 0 to 3 map to the same strings that kullaniciBilgileriniOku recognises, so
     * the spinner entries must stay in this order. Any other position leaves mMesajDurumu
     * unchanged.
     */
    private fun mesajDurumu() {
        val mSpnMesajDurumuSpin = findViewById<Spinner>(R.id.spinner_mesaj)
        mSpnMesajDurumuSpin.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                when (position) {
                    0 -> mMesajDurumu = "Herkes"
                    1 -> mMesajDurumu = "HicKimse"
                    2 -> mMesajDurumu = "Erkekler"
                    3 -> mMesajDurumu = "Kadınlar"
                }


            }

            override fun onNothingSelected(parent: AdapterView<*>) {

            }
        }
        val mBtnMesajDurumuDuzenle = findViewById<Button>(R.id.btn_mesaj_durumu_duzenle)
        val mBtnMesajDurumuKaydet = findViewById<Button>(R.id.btn_mesaj_durumu_kaydet)
        val mBtnMesajDurumuIptal = findViewById<Button>(R.id.btn_mesaj_durumu_iptal)
        val mTvMesajDurumu = findViewById<TextView>(R.id.tv_mesaj_durumu)
        val mTvMesajAyarlariMetin = findViewById<TextView>(R.id.tv_mesaj_ayarlari_metin)
        // The edit and cancel listeners receive the same six views. The save handler below
        // restores the read-only layout itself.
        mBtnMesajDurumuDuzenle.setOnClickListener(MessageStatusEditClickListener(mBtnMesajDurumuDuzenle,mTvMesajDurumu,mTvMesajAyarlariMetin,mBtnMesajDurumuKaydet,mBtnMesajDurumuIptal,mSpnMesajDurumuSpin))

        mBtnMesajDurumuIptal.setOnClickListener(MessageStatusCancelClickListener(mBtnMesajDurumuDuzenle,mTvMesajDurumu,mTvMesajAyarlariMetin,mBtnMesajDurumuKaydet,mBtnMesajDurumuIptal,mSpnMesajDurumuSpin))

        mBtnMesajDurumuKaydet.setOnClickListener {
            mBtnMesajDurumuDuzenle.visibility = View.VISIBLE
            mTvMesajDurumu.visibility = View.VISIBLE
            mTvMesajAyarlariMetin.visibility = View.VISIBLE

            // INVISIBLE rather than GONE keeps the space of the editing controls in the layout.
            mBtnMesajDurumuKaydet.visibility = View.INVISIBLE
            mBtnMesajDurumuIptal.visibility = View.INVISIBLE
            mSpnMesajDurumuSpin.visibility = View.INVISIBLE

            val mRefrenceUser = FirebaseDatabase.getInstance().getReference().child("Users")
            val mAuth = FirebaseAuth.getInstance()
            val currentUser = mAuth.currentUser
            // Writes whatever the spinner last selected; if nothing was selected yet, the empty
            // initial value is stored. The re-read that follows refreshes the label from the
            // database.
            mRefrenceUser.child(currentUser!!.uid).child("mesajDurumu").setValue(mMesajDurumu)
            kullaniciBilgileriniOku()
        }

    }

    /**
     * Wires the profile picture, bio and location controls. Each editor switches between a
     * read-only text with an edit button and an edit field with save and cancel buttons.
     */
    private fun kullaniciyiDuzenle() {
        val editTextBio = findViewById<EditText>(R.id.editTextBio)
        val tvBio = findViewById<TextView>(R.id.tvBio)
        val btnBioDuzenle = findViewById<Button>(R.id.btnBioDuzenle)
        val btnBioKaydet = findViewById<Button>(R.id.btnBioKaydet)
        val btnBioIptal = findViewById<Button>(R.id.btnBioIptal)
        val fotografYukle = findViewById<Button>(R.id.foto_yukle)
        val resimKaydetBtn = findViewById<Button>(R.id.btnResimKaydet)

        fotografYukle.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {

                // Without a membership, the purchase dialog opens instead of the picture-source
                // dialog.
                if (!uyelikDurumu) {
                    mShowPopupAboneSatinAl()
                } else {
                    val fotografSecme = ProfilResimFragment()
                    fotografSecme.show(fragmentManager, "fotosec")
                }
            }
        })

        resimKaydetBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                //profil resmi yükleme
                if (galeridenGelenURI != null) {
                    fotografCompressed(galeridenGelenURI!!)
                } else if (kameradenGelenBitmap != null) {
                    fotografCompressed(kameradenGelenBitmap!!)
                }
            }
        })

        btnBioDuzenle.setOnClickListener(BioEditClickListener(btnBioDuzenle,tvBio,editTextBio,btnBioKaydet,btnBioIptal))

        btnBioKaydet.setOnClickListener(BioSaveClickListener(this,editTextBio,btnBioDuzenle,tvBio,btnBioKaydet,btnBioIptal))

        // Cancel hides the editor and re-reads the node, which resets the edit field to the stored
        // bio.
        btnBioIptal.setOnClickListener {
            btnBioDuzenle.visibility = View.VISIBLE
            tvBio.visibility = View.VISIBLE
            editTextBio.visibility = View.INVISIBLE
            btnBioKaydet.visibility = View.INVISIBLE
            btnBioIptal.visibility = View.INVISIBLE

            kullaniciBilgileriniOku()

        }

        val editTextKonum = findViewById<EditText>(R.id.editTextKonum)
        val tvKonum = findViewById<TextView>(R.id.tvKonum)
        val btnKonumDuzenle = findViewById<Button>(R.id.btnKonumDuzenle)
        val btnKonumKaydet = findViewById<Button>(R.id.btnKonumKaydet)
        val btnKonumIptal = findViewById<Button>(R.id.btnKonumIptal)

        btnKonumDuzenle.setOnClickListener(LocationEditClickListener(btnKonumDuzenle,tvKonum,editTextKonum,btnKonumKaydet,btnKonumIptal))

        btnKonumKaydet.setOnClickListener(LocationSaveClickListener(this,editTextKonum,btnKonumDuzenle,tvKonum,btnKonumKaydet,btnKonumIptal))

        // The same reset for location. The re-read starts before the views swap, but it completes
        // asynchronously, so the fields are refilled afterwards either way.
        btnKonumIptal.setOnClickListener {
            kullaniciBilgileriniOku()

            btnKonumDuzenle.visibility = View.VISIBLE
            tvKonum.visibility = View.VISIBLE
            editTextKonum.visibility = View.INVISIBLE
            btnKonumKaydet.visibility = View.INVISIBLE
            btnKonumIptal.visibility = View.INVISIBLE
        }

    }

    /**
     * Reads the children of abone once, ordered by value, and keeps the first one's value as a
     * string in mAboneKey.
     */
    private fun aboneOku() {

        val referansAboneyiSil = FirebaseDatabase.getInstance().reference.child("abone").orderByValue()
        referansAboneyiSil.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {

                val aboneyiSil = dataSnapshot.children.iterator().next()
                mAboneKey = aboneyiSil?.value.toString()


            }

            override fun onCancelled(databaseError: DatabaseError) {


            }
        })

    }

    /**
     * Registered here and removed in onStop, so the auth listener is active only while the screen
     * is visible.
     */
    override fun onStart() {
        super.onStart()
        val mAuth = FirebaseAuth.getInstance()
        mAuth.addAuthStateListener(myAuthStateListener)

    }

    /**
     * The switch fields hold the values onCreate read; the change listeners write to preferences,
     * not to these fields. Setting isChecked fires those listeners whenever the state changes, so
     * restoring a switch here can also write to preferences and the database. Values other than
     * "acik" and "kapali" leave the switch and its label as they were.
     */
    override fun onResume() {
        super.onResume()

        kullaniciyiKontrolEt()
        // A signed-out user is on the way to login: no switch may write for them.
        if (isFinishing) return

        //gelen sohbet String değerine göre işlem yapılıyor
        if (sohbetString!! == "acik") {
            //Switch toggle radio button enable
            switchsohbetBildirim.isChecked = true
            tvSohbetBildirim.setText(R.string.bildirim_acik)
        } else if (sohbetString!! == "kapali") {
            //Switch toggle radio button disable
            switchsohbetBildirim.isChecked = false
            tvSohbetBildirim.setText(R.string.bildirim_kapali)
        }


        //gelen dertKöşesi String değerine göre işlem yapılıyor
        if (dertOrtagiString!! == "acik") {
            //Switch toggle radio button enable
            switchDertKosesiBildirim.isChecked = true
            tvDertKosesiBildirim.setText(R.string.bildirim_acik)
        } else if (dertOrtagiString!! == "kapali") {
            //Switch toggle radio button disable
            switchDertKosesiBildirim.isChecked = false
            tvDertKosesiBildirim.setText(R.string.bildirim_kapali)
        }

        //gelen İtiraflar String değerine göre işlem yapılıyor
        if (itiraflarString!! == "acik") {
            //Switch toggle radio button enable
            switchItirafBildirim.isChecked = true
            tvItirafBildirim.setText(R.string.bildirim_acik)
        } else if (itiraflarString!! == "kapali") {
            //Switch toggle radio button disable
            switchItirafBildirim.isChecked = false
            tvItirafBildirim.setText(R.string.bildirim_kapali)
        }


        //gelen gizliMesaj String değerine göre işlem yapılıyor
        if (gizliMesajString!! == "acik") {
            //Switch toggle radio button enable
            switchGizliMesajBildirim.isChecked = true
            tvGizliMesajBildirim.setText(R.string.bildirim_acik)
        } else if (gizliMesajString!! == "kapali") {
            //Switch toggle radio button disable
            switchGizliMesajBildirim.isChecked = false
            tvGizliMesajBildirim.setText(R.string.bildirim_kapali)
        }
    }

    override fun onStop() {
        super.onStop()
        val mAuth = FirebaseAuth.getInstance()
        mAuth.removeAuthStateListener(myAuthStateListener)
    }

    /**
     * INVISIBLE keeps the bar's space in the layout. progresGizle is internal, unlike this method,
     * so it can also be called from elsewhere in the module.
     */
    private fun progresGoster() {
        val profilePhotoProgress = findViewById<ProgressBar>(R.id.progressResim)
        profilePhotoProgress.visibility = View.VISIBLE
    }

    internal fun progresGizle() {
        val profilePhotoProgress = findViewById<ProgressBar>(R.id.progressResim)
        profilePhotoProgress.visibility = View.INVISIBLE
    }

    /**
     * Signs out, opens LoginActivity in the existing task and closes this screen.
     */
    private fun cikisYap() {
        val btnCikisYap = findViewById<Button>(R.id.oturumu_Kapat)
        btnCikisYap.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val mAuth = FirebaseAuth.getInstance()

                mAuth.signOut()

                val intent = Intent(this@AccountSettingsActivity, LoginActivity::class.java)
                startActivity(intent)
                finish()
            }
        })
    }

    /**
     * The up arrow closes the screen, and the item is still passed on to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {

        when (item!!.itemId) {
            android.R.id.home -> finish()
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Adds the user under sohbetOdasi/<sohbetOdasiID>/sohbetOdasindakiKullanicilar with the uid as
     * both key and value. kullaniciyiSohbetOdasindanSil removes that same child.
     */
    private fun kullaniciyiSohbetOdasinaKaydet() {

        val currentUser = FirebaseAuth.getInstance().currentUser
        val sohbetOdasineKaydet = FirebaseDatabase.getInstance().reference.child("sohbetOdasi").child(sohbetOdasiID)
        val sohbetOdasindakiKullanicilar = sohbetOdasineKaydet.child("sohbetOdasindakiKullanicilar")
        sohbetOdasindakiKullanicilar.child(currentUser!!.uid).setValue(FirebaseAuth.getInstance().currentUser?.uid)

    }

    private fun kullaniciyiSohbetOdasindanSil() {
        val currentUser = FirebaseAuth.getInstance().currentUser
        val sohbetOdasineKaydet = FirebaseDatabase.getInstance().reference.child("sohbetOdasi").child(sohbetOdasiID)
        val sohbetOdasindakiKullanicilar = sohbetOdasineKaydet.child("sohbetOdasindakiKullanicilar")
        sohbetOdasindakiKullanicilar.child(currentUser!!.uid).removeValue()
    }

    // Sohbet bildirim anahtarı dinleniyor
    private fun sohbetBildirim() {
        //Listening the switch toggle and text changes according to user toggle action
        switchsohbetBildirim.setOnCheckedChangeListener { compoundButton, isChecked ->
            if (isChecked) {
                // Checking the switch stores "acik" under sohbetValue and adds the user to the
                // chat room; unchecking stores "kapali" and removes them. The label is updated
                // before either write.
                tvSohbetBildirim.setText(R.string.bildirim_acik)
                //Saving the shared preference state
                sohbetEdit!!.putString("sohbetValue", "acik")
                sohbetEdit!!.apply()
                kullaniciyiSohbetOdasinaKaydet()
            } else {
                tvSohbetBildirim.setText(R.string.bildirim_kapali)
                //Saving the shared preference state
                sohbetEdit!!.putString("sohbetValue", "kapali")
                sohbetEdit!!.apply()
                kullaniciyiSohbetOdasindanSil()
            }
        }
    }

    // Dert köşesi bildirim anahtarı dinleniyor
    private fun dertKosesiBildirim() {
        //Listening the switch toggle and text changes according to user toggle action
        switchDertKosesiBildirim.setOnCheckedChangeListener { compoundButton, isChecked ->
            if (isChecked) {
                // Saves dertValue locally, then writes the same value to the user's
                // bildirimDertKosesi child.
                tvDertKosesiBildirim.setText(R.string.bildirim_acik)
                //Saving the shared preference state
                dertOrtagimEdit!!.putString("dertValue", "acik")
                dertOrtagimEdit!!.apply()
                dertKosesiBildirimiAc()
            } else {
                tvDertKosesiBildirim.setText(R.string.bildirim_kapali)
                //Saving the shared preference state
                dertOrtagimEdit!!.putString("dertValue", "kapali")
                dertOrtagimEdit!!.apply()
                dertKosesiBildirimiKapat()
            }
        }
    }

    // İtiraf bildirim anahtarı dinleniyor
    private fun itirafBildirim() {

        //Listening the switch toggle and text changes according to user toggle action
        switchItirafBildirim.setOnCheckedChangeListener { compoundButton, isChecked ->
            if (isChecked) {
                // Saves itirafValue locally, then writes the same value to the user's
                // bildirimItiraflar child.
                tvItirafBildirim.setText(R.string.bildirim_acik)
                //Saving the shared preference state
                itiraflarEdit!!.putString("itirafValue", "acik")
                itiraflarEdit!!.apply()
                itirafBildirimiAc()
            } else {
                tvItirafBildirim.setText(R.string.bildirim_kapali)
                //Saving the shared preference state
                itiraflarEdit!!.putString("itirafValue", "kapali")
                itiraflarEdit!!.apply()
                itirafBildirimiKapat()
            }
        }
    }

    // Gizli mesaj bildirim anahtarı dinleniyor
    private fun gizliMesajBildirim() {

        //Listening the switch toggle and text changes according to user toggle action
        switchGizliMesajBildirim.setOnCheckedChangeListener { compoundButton, isChecked ->
            if (isChecked) {
                tvGizliMesajBildirim.setText(R.string.bildirim_acik)
                //Saving the shared preference state
                gizliMesajEdit!!.putString("mesajValue", "acik")
                // commit writes to disk on the calling thread, while the other three listeners use
                // apply. Both update the in-memory value at once.
                gizliMesajEdit!!.commit()
                gizlimesajBildirimiAc()
            } else {
                tvGizliMesajBildirim.setText(R.string.bildirim_kapali)
                //Saving the shared preference state
                gizliMesajEdit!!.putString("mesajValue", "kapali")
                gizliMesajEdit!!.commit()
                gizliMesajBildirimiKapat()
            }
        }
    }

    /**
     * Each of these six helpers writes "acik" or "kapali" to one child of Users/<uid>, named by
     * the matching bildirim field. currentUser!! throws when nobody is signed in, and the
     * isFinishing return in onResume keeps restored switches from reaching these helpers in that
     * state.
     */
    private fun dertKosesiBildirimiKapat() {
        val aboneOlDB = FirebaseDatabase.getInstance()
        val dbReferansi = aboneOlDB.getReference().child("Users")
        val myAuth = FirebaseAuth.getInstance()
        val currentUser = myAuth.currentUser
        dbReferansi.child(currentUser!!.uid).child(bildirimDertKosesi).setValue("kapali")
    }

    private fun dertKosesiBildirimiAc() {
        val aboneOlDB = FirebaseDatabase.getInstance()
        val dbReferansi = aboneOlDB.getReference().child("Users")
        val myAuth = FirebaseAuth.getInstance()
        val currentUser = myAuth.currentUser
        dbReferansi.child(currentUser!!.uid).child(bildirimDertKosesi).setValue("acik")
    }

    private fun itirafBildirimiKapat() {
        val aboneOlDB = FirebaseDatabase.getInstance()
        val dbReferansi = aboneOlDB.getReference().child("Users")
        val myAuth = FirebaseAuth.getInstance()
        val currentUser = myAuth.currentUser
        dbReferansi.child(currentUser!!.uid).child(bildirimItiraflar).setValue("kapali")
    }

    private fun itirafBildirimiAc() {
        val aboneOlDB = FirebaseDatabase.getInstance()
        val dbReferansi = aboneOlDB.getReference().child("Users")
        val myAuth = FirebaseAuth.getInstance()
        val currentUser = myAuth.currentUser
        dbReferansi.child(currentUser!!.uid).child(bildirimItiraflar).setValue("acik")
    }

    private fun gizliMesajBildirimiKapat() {
        val aboneOlDB = FirebaseDatabase.getInstance()
        val dbReferansi = aboneOlDB.getReference().child("Users")
        val myAuth = FirebaseAuth.getInstance()
        val currentUser = myAuth.currentUser
        dbReferansi.child(currentUser!!.uid).child(bildirimGizliMesaj).setValue("kapali")
    }

    private fun gizlimesajBildirimiAc() {
        val aboneOlDB = FirebaseDatabase.getInstance()
        val dbReferansi = aboneOlDB.getReference().child("Users")
        val myAuth = FirebaseAuth.getInstance()
        val currentUser = myAuth.currentUser
        dbReferansi.child(currentUser!!.uid).child(bildirimGizliMesaj).setValue("acik")
    }

    /**
     * Back finishes the screen, and the event still goes to the superclass.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish()
        }
        return super.onKeyDown(keyCode, event)
    }


    // Profil resmini arka planda sıkıştırıp yüklemeye gönderir
    @SuppressLint("StaticFieldLeak")
    class ArkaPlandaResimSikistirma : AsyncTask<Uri, Double, ByteArray> {

        /**
         * onPostExecute calls back into this activity, which the nested class holds directly; this
         * is why StaticFieldLeak is suppressed.
         */
        private val activity: AccountSettingsActivity
        /**
         * Set by the camera constructor, or loaded from the gallery URI in doInBackground.
         */
        private var myBitmap: Bitmap? = null

        constructor(activity: AccountSettingsActivity) {
            this.activity = activity
        }

        constructor(activity: AccountSettingsActivity, bm: Bitmap) : this(activity) {
            myBitmap = bm
        }

        /**
         * Loops five times at quality 100/i using integer division: 100, 50, 33, 25 and 20. Each
         * pass compresses the same source bitmap, not the previous output, so only the last pass,
         * at quality 20, is returned. The byte size of every pass is published as progress.
         */
        override fun doInBackground(vararg params: Uri?): ByteArray? {
            // A gallery task has no bitmap yet, so it is loaded from params[0] through the content
            // resolver here, off the main thread.
            if (myBitmap == null) {
                // bitmap yoksa galeriden gelen adresten oluşturulur
                myBitmap = MediaStore.Images.Media.getBitmap(activity.contentResolver, params[0])
            }
            var compressionBiteDizi: ByteArray? = null
            //compress it working
            for (i in 1..5) {
                compressionBiteDizi = convertbitmapByte(myBitmap, 100 / i)

                publishProgress((compressionBiteDizi!!.size.toDouble()))

            }
            return compressionBiteDizi
        }

        // bitmap'i verilen kalitede JPEG byte dizisine çevirir
        private fun convertbitmapByte(myBitmap: Bitmap?, quality: Int): ByteArray {

            // With a null bitmap the compress call is skipped and an empty array is returned.
            val baos = ByteArrayOutputStream()
            myBitmap?.compress(Bitmap.CompressFormat.JPEG, quality, baos)
            return baos.toByteArray()
        }

        /**
         * Runs on the main thread, so the upload it starts can update views.
         */
        override fun onPostExecute(result: ByteArray?) {
            super.onPostExecute(result)

            activity.uploadResimtoFirebase(result)

        }
    }

}
