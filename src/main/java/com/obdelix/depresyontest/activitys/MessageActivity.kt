/*
 * Runs a one-to-one chat screen on Firebase Realtime Database in which one participant is
 * identified by the ANON_ID extra. onCreate reads the intent extras and builds two mirrored Chat
 * references. seenSendRef is Chat/<partner>/<current user> and seenReciRef is Chat/<current
 * user>/<partner>; through them the two sides exchange seen, typing and "goruldu" state. A send
 * writes the message under AnonChat, refreshes both sides' konusmalar entries and an
 * okunmamisMesaj marker, then posts an FCM notification through Retrofit. Camera photos are saved
 * to a file, downscaled, JPEG-compressed on an AsyncTask and handed to ResimUploadListener. bundel
 * must run before any path is built, and the seen references must exist before onStart,
 * textWatcher and bilgi touch them.
 */
package com.obdelix.depresyontest.activitys

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.support.constraint.ConstraintLayout
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v4.content.FileProvider
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import com.obdelix.depresyontest.R
import com.obdelix.depresyontest.adapters.MesajAdapter
import com.obdelix.depresyontest.models.AbonelikHesapla
import com.obdelix.depresyontest.models.FCMModel
import com.obdelix.depresyontest.models.MesajModel
import com.obdelix.depresyontest.models.SonGorulmeModel
import com.obdelix.depresyontest.models.UserModel
import com.obdelix.depresyontest.services.FCMInterface
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.storage.StorageReference
import com.squareup.picasso.Picasso
import de.hdodenhof.circleimageview.CircleImageView
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class MessageActivity : AppCompatActivity() {
    /**
     * Sent as the notification type in the FCM data payload that bildirimGonder builds.
     */
    private val bildirimturu = "gizliMesaj"
    /**
     * Base URL for the Retrofit client built in bildirimGonder; FCMInterface endpoints resolve
     * against it.
     */
    private var mBaseUrl = "https://fcm.googleapis.com/fcm/"
    internal lateinit var resimEklenecekYer: StorageReference
    /**
     * Assigned by gizliMesajlariGetir to the AnonChat node that both participants read; only its
     * last 25 children feed the list.
     */
    private lateinit var mAnonChatReferans: DatabaseReference
    /**
     * Messages in display order. onChildAdded appends, onChildChanged replaces by key,
     * onChildRemoved deletes by key, and the same list is handed to MesajAdapter.
     */
    lateinit var tumGizliMesajlar: ArrayList<MesajModel>

    /**
     * Stays null until initMesajlarListesi runs; gizliMesajlariGetir checks it so the RecyclerView
     * is configured only once.
     */
    private var myAdapter: MesajAdapter? = null
    // Removes the online-state listener of the last cevrimIciMi() call; onPause calls it.
    private var mCevrimIciKaldir: (() -> Unit)? = null
    /**
     * This user's state as the partner sees it: onStart/onStop write seen here, textWatcher writes
     * typing text, and a send writes goruldu and sonMesajiGonderen.
     */
    private lateinit var seenSendRef: DatabaseReference
    /**
     * The partner's state as this user sees it: bilgi listens here for typing and goruldu, and
     * mesajGonderInit reads its seen flag once per send.
     */
    private lateinit var seenReciRef: DatabaseReference

    /**
     * The four ids and the name come from the launching intent through bundel; nothing else in
     * this class assigns them.
     */
    private var mChatReciverId: String = ""
    private var mChatSenderId: String = ""
    private var mAnonId: String = ""
    private var mChatUserName: String = ""
    /**
     * Recomputed by karsimdakiKim before each use as whichever of sender and receiver is not the
     * signed-in user.
     */
    private var mKarsimdakiID: String = ""
    lateinit var yaziyorKullaniciFotosu: CircleImageView
    /**
     * Filled asynchronously by serverKeyOku. Until that read returns it is null, and the
     * Authorization header then carries "key=null" through string templating.
     */
    private var mServerKey: String? = null
    lateinit var sohbetList: RecyclerView
    /**
     * Request code for the camera intent; onActivityResult handles only results carrying this
     * code.
     */
    private var mKamereKod = 0
    private lateinit var mAdView: AdView
    /**
     * Keys already appended to tumGizliMesajlar, so a message key seen again by onChildAdded is
     * not shown twice.
     */
    private var mesajIDSet: HashSet<String>? = null
    /**
     * Written into every sent message as imageUrl and reset to null after a photo send or cancel;
     * a null value is stored as the text "null" because toString() is called on it.
     */
    internal var firebaseURL: Uri? = null
    /**
     * Target bounds chosen by setScaleBitmap from the preview's orientation, either 900x700 or
     * 700x900.
     */
    private var imageViewWidth: Int? = null
    private var imageViewHeight: Int? = null
    /**
     * Set by createImageFile to the path the camera writes into; setScaleBitmap decodes from this
     * path.
     */
    private lateinit var imageFilePath: String
    private lateinit var resimLayout: ImageView
    private lateinit var tvGoruldu: TextView
    private lateinit var fabOpen: Animation
    private lateinit var fabClose: Animation
    /**
     * True means ads stay hidden. reklamDurumum sets it from the user's record before calling
     * banner again.
     */
    private var reklamDurumu = false

    companion object {
        /**
         * Process-wide flag, true between onStart and onStop of any instance of this screen.
         */
        var mesajActivityAcikmi = false
    }

    /**
     * Shows the progress bar, then reads the signed-in user's record once and passes it with the
     * compressed bytes to ResimUploadListener.
     */
    private fun uploadResimtoFirebase(nData: ByteArray?) {
        progresGoster()
        val userQuery = FirebaseDatabase.getInstance()
            .reference
            .child("Users")
            .orderByKey()
            .equalTo(FirebaseAuth.getInstance().currentUser?.uid)
        userQuery.addListenerForSingleValueEvent(
            ResimUploadListener(
                this, nData
            )
        )

    }


    /**
     * Call order matters: bundel fills the ids, then the seen references are built from them, and
     * only then do the listener setups that use those references run.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_message)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        bundel()
        tvGoruldu = findViewById(R.id.tv_goruldu)
        if (FirebaseAuth.getInstance().currentUser?.uid == mChatSenderId) {
            seenSendRef = FirebaseDatabase.getInstance().reference.child("Chat").child(mChatReciverId)
                .child(FirebaseAuth.getInstance().currentUser?.uid!!)
            seenReciRef =
                FirebaseDatabase.getInstance().reference.child("Chat")
                    .child(FirebaseAuth.getInstance().currentUser?.uid!!)
                    .child(mChatReciverId)

        } else {
            seenSendRef = FirebaseDatabase.getInstance().reference.child("Chat").child(mChatSenderId)
                .child(FirebaseAuth.getInstance().currentUser?.uid!!)
            seenReciRef =
                FirebaseDatabase.getInstance().reference.child("Chat")
                    .child(FirebaseAuth.getInstance().currentUser?.uid!!)
                    .child(mChatSenderId)

        }
        yaziyorKullaniciFotosu = findViewById(R.id.yaziyor_kullanici_fotosu)
        fabOpen = AnimationUtils.loadAnimation(this, R.anim.layout_open)
        fabClose = AnimationUtils.loadAnimation(this, R.anim.layout_close)
        // The server key and the token write are started early so that both are likely in place
        // before the first send.
        serverKeyOku()
        initFCM()
        resimGonder()
        resimGonderiIptal()
        // Registers the message listener and builds the list; sohbetList is set inside this call
        // right after the listener is attached.
        gizliMesajlariGetir()
        bilgi()
        // banner also runs right after this line with the reklamDurumu default of false, so ads
        // load first and may be hidden once the async read returns.
        reklamDurumum()
        banner()
    }

    /**
     * Configures the banner view. The view actually used is the layout's adView found by id, which
     * is either hidden or asked to load an ad.
     */
    private fun banner() {
            mAdView = AdView(this)
            mAdView.adSize = AdSize.BANNER
            mAdView.adUnitId = getString(R.string.banner_id)
            mAdView = findViewById(R.id.adView)
            val adRequest = AdRequest.Builder().build()
            if (reklamDurumu) {
                mAdView.visibility = View.GONE
            } else {
                mAdView.loadAd(adRequest)
                // Visibility is forced visible only when the view reports the activated state;
                // otherwise it keeps its layout visibility.
                if (mAdView.isActivated) {
                    mAdView.visibility = View.VISIBLE
                }
            }

    }

    /**
     * Reads the signed-in user's record once, derives whether ads should be hidden, and reruns
     * banner with the result.
     */
    private fun reklamDurumum() {
        val userQuery = FirebaseDatabase.getInstance()
            .reference
            .child("Users")
            .orderByKey()
            .equalTo(FirebaseAuth.getInstance().currentUser?.uid)
        userQuery.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onCancelled(p0: DatabaseError) {

            }

            override fun onDataChange(p0: DataSnapshot) {
                // equalTo on the uid yields at most one child. If none matches, reklamDurumu keeps
                // its previous value and banner still runs.
                for (userList in p0.children) {
                    val user = userList.getValue(UserModel::class.java)
                    // An empty reklamBitisTarihi gives false (ads shown) and "omurboyu" gives
                    // true. Any other value goes to AbonelikHesapla.setAbonelikKontrol, where
                    // "Pasif" gives false and every other result gives true.
                    reklamDurumu =
                        if (user!!.reklamBitisTarihi.toString() != "") {
                            if (user.reklamBitisTarihi.toString() != "omurboyu") {
                                val x = AbonelikHesapla.setAbonelikKontrol(user.reklamBitisTarihi)
                                when (x) {
                                    "Pasif" -> {
                                        false
                                    }
                                    else -> {
                                        true
                                    }
                                }
                            } else {
                                true
                            }
                        }
                        else {
                            false
                        }
                }
                banner()
            }
        })

    }

    private fun karsimdakiKim() {
        mKarsimdakiID = if (FirebaseAuth.getInstance().currentUser?.uid == mChatSenderId) {
            mChatReciverId
        } else {
            mChatSenderId
        }
    }

    /**
     * bundel runs again here so the ids reflect the current intent on every resume before the
     * title is chosen.
     */
    private fun kullanicininAdiniYazdir() {
        bundel()
        karsimdakiKim()
        val reference = FirebaseDatabase.getInstance()
            .reference.child("Chat")
            .child(FirebaseAuth.getInstance().currentUser?.uid!!)
            .child(mKarsimdakiID)

        // When the partner is the anonymous side, the title comes from a nickname stored under my
        // Chat node for that partner, if one exists.
        if (this.mKarsimdakiID == this.mAnonId) {
            reference.addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onCancelled(p0: DatabaseError) {
                }

                override fun onDataChange(p0: DataSnapshot) {
                    // Without a gizliKisiTakmaAdi child the plain anonymous label is shown.
                    if (p0.hasChild("gizliKisiTakmaAdi")) {
                        val gKisiTakmaAdi = p0.child("gizliKisiTakmaAdi").value.toString()
                        supportActionBar!!.title = "Gizli Kişi(" + gKisiTakmaAdi + ")"
                    } else {
                        supportActionBar!!.title = "Gizli Kişi"
                    }
                }
            })

            return
        }

        // A named partner's title is the userName extra as received.
        supportActionBar!!.title = mChatUserName


    }

    /**
     * Attaches a persistent listener on the partner's Users record and keeps a closure that
     * detaches it; onResume calls this and onPause runs the closure.
     */
    private fun cevrimIciMi() {
        karsimdakiKim() //online olup olmadığını karşındaki ID bilgisinden çağırır
        val cevrimIciSorgusu = FirebaseDatabase.getInstance()
            .reference.child("Users")
            .orderByKey()
            .equalTo(this.mKarsimdakiID)
        // Only the exact string "true" counts as online, so the "" and "false" written by onStop
        // both fall to the last-seen branch.
        cevrimIciSorgusu.addValueEventListener(object : ValueEventListener {
                override fun onCancelled(p0: DatabaseError) {
                }

                override fun onDataChange(p0: DataSnapshot) {
                    for (ds in p0.children) {
                        val users = ds.getValue(UserModel::class.java)
                        if (users?.online.toString() == "true") {
                            supportActionBar!!.subtitle = getString(R.string.cevrimici)
                        } else {
                            // Last-seen text is built by SonGorulmeModel.getTimeAgo from the
                            // partner's songiristarihi timestamp.
                            val time = SonGorulmeModel.getTimeAgo(users?.songiristarihi!!)
                            supportActionBar!!.subtitle = time
                        }
                    }

                }
            }).let { l -> mCevrimIciKaldir = { cevrimIciSorgusu.removeEventListener(l) } }

        return
    }

    /**
     * Wires the camera icon to the permission flow; it is called only after
     * engelListesiniKontrolEt finds this user is not blocked.
     */
    private fun kameraAc() {
        val btnCameraAc = findViewById<ImageView>(R.id.btnCameraAc)
        btnCameraAc.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                izinleriIste()
            }
        })
    }

    /**
     * The photo-send button reuses the normal send path, so a photo message carries firebaseURL as
     * imageUrl and an empty text.
     */
    private fun resimGonder() {
        val btnfotografiGonder = findViewById<Button>(R.id.btnFotoGonder)
        val btngonderiIptal = findViewById<Button>(R.id.btnIptal)
        val txt = findViewById<EditText>(R.id.edtMesajYaz)
        btnfotografiGonder.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The text is cleared before mesajGonderInit reads it, so the photo message has no
                // caption.
                txt.setText("")
                mesajGonderInit()
                val image = findViewById<ImageView>(R.id.resim_layout)
                btnfotografiGonder.visibility = View.GONE
                btngonderiIptal.visibility = View.GONE
                image.visibility = View.GONE
                // Cleared after sending so later text messages do not carry the same image URL.
                firebaseURL = null
            }
        })
    }

    /**
     * Cancelling hides the preview and both buttons and drops the pending image URL without
     * sending.
     */
    private fun resimGonderiIptal() {
        val btngonderiIptal = findViewById<Button>(R.id.btnIptal)
        val profilImage = findViewById<ImageView>(R.id.resim_layout)
        val btnfotografiGonder = findViewById<Button>(R.id.btnFotoGonder)
        btngonderiIptal.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                btngonderiIptal.visibility = View.GONE
                btnfotografiGonder.visibility = View.GONE
                profilImage.visibility = View.GONE
                firebaseURL = null
            }
        })
    }

    /**
     * Enables sending; it is called only from engelListesiniKontrolEt when the partner has not
     * blocked this user.
     */
    private fun mesajGonder() {
        // textWatcher adds a new listener on every call, and onResume also calls it.
        textWatcher()
        findViewById<ImageView>(R.id.imageViewGonder).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                mesajGonderInit()
            }
        })

    }

    /**
     * Only the camera request code is handled; any other code shows a toast, whatever the result.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == mKamereKod) {
            if (resultCode == Activity.RESULT_OK) {
                val profilImage = findViewById<ImageView>(R.id.resim_layout)
                profilImage.visibility = View.VISIBLE
                // setScaleBitmap decodes the file once for the preview here and again on the next
                // line for compression.
                profilImage.setImageBitmap(setScaleBitmap())
                // The bitmap passed in is non-null, so the task never falls back to loading from a
                // Uri.
                fotografCompressed(setScaleBitmap())
            }
        } else {
            Toast.makeText(this@MessageActivity, "Tanınmayan istek kodu", Toast.LENGTH_SHORT).show()
        }

    }


    /**
     * Copies the four intent extras into fields; every Firebase path in this class depends on
     * them.
     */
    private fun bundel() {
        val intent = intent
        mChatReciverId = intent.getStringExtra("CHAT_Reciver_ID")
        mChatSenderId = intent.getStringExtra("CHAT_Sender_ID")
        mAnonId = intent.getStringExtra("ANON_ID")
        mChatUserName = intent.getStringExtra("userName")
    }

    /**
     * All branches address AnonChat/<anonId>/<non-anonymous participant>, so both sides listen to
     * the same node; mesajGonderInit writes to that node too.
     */
    private fun gizliMesajlariGetir() {
        if (FirebaseAuth.getInstance().currentUser?.uid == mAnonId) {
            if (FirebaseAuth.getInstance().currentUser?.uid == mChatSenderId) {
                mAnonChatReferans = FirebaseDatabase.getInstance()
                    .reference.child("AnonChat")
                    .child(mAnonId)
                    .child(mChatReciverId)
            } else {
                mAnonChatReferans = FirebaseDatabase.getInstance()
                    .reference.child("AnonChat")
                    .child(mAnonId)
                    .child(mChatSenderId)
            }
        } else if (FirebaseAuth.getInstance().currentUser?.uid == mChatSenderId) {
            mAnonChatReferans = FirebaseDatabase.getInstance()
                .reference.child("AnonChat")
                .child(mAnonId)
                .child(mChatSenderId)
        } else {
            mAnonChatReferans = FirebaseDatabase.getInstance()
                .reference.child("AnonChat")
                .child(mAnonId)
                .child(mChatReciverId)
        }

        // Both collections are replaced here, so repeated calls restart the list from the
        // listener's new deliveries.
        tumGizliMesajlar = ArrayList()
        mesajIDSet = HashSet()
        // limitToLast(25) keeps only the newest 25 messages in the window; older ones falling out
        // of the window arrive through onChildRemoved.
        mAnonChatReferans
            .limitToLast(25)
            .addChildEventListener(object : ChildEventListener {
                override fun onCancelled(p0: DatabaseError) {
                }

                // p0 is one message; the loop runs once per field of it, and the key check lets
                // only the first pass add it. A message with no fields adds nothing.
                override fun onChildAdded(p0: DataSnapshot, mesajIDs: String?) {
                    for (snapshot in p0.children) {
                        if (!mesajIDSet!!.contains(p0.key)) {
                            mesajIDSet!!.add(p0.key!!)
                            val mesaj = p0.getValue(MesajModel::class.java)!!.also { it.key = p0.key }
                            tumGizliMesajlar.add(mesaj)
                            // Scrolls to the new last item, for example to index 24 once 25
                            // messages have arrived.
                            sohbetList.smoothScrollToPosition(tumGizliMesajlar.size-1)
                            myAdapter?.notifyDataSetChanged()

                        }
                    }
                }

                // Looks up the message by key with getItemIndex and swaps in the updated copy at
                // that position.
                override fun onChildChanged(p0: DataSnapshot, mesajId: String?) {
                    val changedMesaj = p0.getValue(MesajModel::class.java)!!.also { it.key = p0.key }
                    val index = getItemIndex(changedMesaj)
                    tumGizliMesajlar[index] = changedMesaj
                    myAdapter!!.notifyItemChanged(index)

                }

                // Removal is located by key, so it works regardless of the position the message
                // holds in the list.
                override fun onChildRemoved(p0: DataSnapshot) {
                    val removedMesaj = p0.getValue(MesajModel::class.java)!!.also { it.key = p0.key }
                    val index = getItemIndex(removedMesaj)
                    tumGizliMesajlar.removeAt(index)
                    myAdapter!!.notifyItemRemoved(index)
                }

                override fun onChildMoved(p0: DataSnapshot, string: String?) {

                }
            })

        // The adapter is built only on the first call.
        if (myAdapter == null) {
            initMesajlarListesi()
        }


    }

    /**
     * Linear search on key. It returns the first match, or -1 if absent; with keys [a, b, c] and
     * key b it returns 1.
     */
    private fun getItemIndex(mesaj: MesajModel): Int {
        var index = -1
        for (i in 0 until tumGizliMesajlar.size) {
            if (tumGizliMesajlar[i].key == mesaj.key) {
                index = i
                break
            }
        }
        return index
    }

    /**
     * Vertical list with stackFromEnd, so a short conversation sits at the bottom next to the
     * input box.
     */
    private fun initMesajlarListesi() {
        sohbetList = findViewById(R.id.messageRecyclerView)
        sohbetList.setHasFixedSize(true)
        val layoutManager = LinearLayoutManager(this)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        layoutManager.stackFromEnd = true
        sohbetList.layoutManager = layoutManager
        myAdapter = MesajAdapter(tumGizliMesajlar)
        sohbetList.adapter = myAdapter
    }

    /**
     * Reads the first child under "server" ordered by value once and stores its value as the FCM
     * server key. With no children, next() throws.
     */
    private fun serverKeyOku() {
        //çağırıtkı app / server codunu okur / bildirim için
        FirebaseDatabase.getInstance().reference.child("server")
            .orderByValue()
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onCancelled(p0: DatabaseError) {
                }

                override fun onDataChange(p0: DataSnapshot) {
                    // Only the first child in value order is used; any further children are
                    // ignored.
                    val serverKey = p0.children.iterator().next()
                    run { this@MessageActivity.mServerKey = serverKey?.value.toString() }
                }
            })
    }

    /**
     * Toggles the send icon and publishes typing state to seenSendRef, where the partner's bilgi
     * reads it.
     */
    private fun textWatcher() {
        val txtMessage = findViewById<EditText>(R.id.edtMesajYaz)
        val imgMesajGonder = findViewById<ImageView>(R.id.imageViewGonder)
        txtMessage.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable) {

            }

            override fun beforeTextChanged(p0: CharSequence, p1: Int, p2: Int, p3: Int) {

            }

            override fun onTextChanged(p0: CharSequence, p1: Int, p2: Int, p3: Int) {
                val text = p0.toString()
                // Text that is only spaces or control characters counts as empty, which disables
                // the icon and clears the typing flags.
                if (text.trim { it <= ' ' }.isNotEmpty()) {
                    imgMesajGonder.isEnabled = true
                    imgMesajGonder.setColorFilter(Color.BLUE)
                    // The partner's bilgi shows this text and the typing avatar while it is
                    // non-empty.
                    seenSendRef.child("yaziyor").setValue("Yazıyor...")
                    seenSendRef.child("profilResim").setValue("true")
                } else {
                    imgMesajGonder.isEnabled = false
                    imgMesajGonder.setColorFilter(Color.TRANSPARENT)
                    seenSendRef.child("yaziyor").setValue("")
                    seenSendRef.child("profilResim").setValue("")
                }
            }
        })
    }

    /**
     * Builds and writes one message for the current sender role, updates both conversation lists,
     * then notifies the partner and resets typing state.
     */
    private fun mesajGonderInit() {
        val edtMesajYaz = findViewById<EditText>(R.id.edtMesajYaz)
        val rvMesajlar = findViewById<RecyclerView>(R.id.messageRecyclerView)
        // Tapping the input box scrolls to the last message; the listener is set again on each
        // send.
        edtMesajYaz.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                rvMesajlar.smoothScrollToPosition(myAdapter!!.itemCount - 1)
            }
        })
        // The text is read before any write, and the box is cleared only after bildirimGonder has
        // started.
        val msg = edtMesajYaz.text.toString()

        val mReceiverNewREF: DatabaseReference
        val mReceiverOldREF: DatabaseReference
        val mReceiverOkunanREF: DatabaseReference
        val messageDatabase: DatabaseReference

        // Four role cases: anonymous sender, anonymous receiver, named sender and named receiver.
        // Each sets the same four references and writes the same three records.
        if (FirebaseAuth.getInstance().currentUser?.uid == mAnonId) {
            if (FirebaseAuth.getInstance().currentUser?.uid == mChatSenderId) {
                // Unread marker under the partner, keyed with an "ANON-" prefix because the writer
                // here is the anonymous side.
                mReceiverNewREF = FirebaseDatabase.getInstance().reference
                    .child("okunmamisMesaj")
                    .child(mChatReciverId)
                    .child("ANON-" + FirebaseAuth.getInstance().currentUser?.uid)
                // The partner's conversation entry for this chat, flagged "YENİ" below until the
                // partner is seen as present.
                mReceiverOldREF = FirebaseDatabase.getInstance().reference.child("konusmalar")
                    .child(mChatReciverId)
                    .child("ANON-" + FirebaseAuth.getInstance().currentUser?.uid)
                // My own conversation entry, keyed by the partner's plain id and written with an
                // empty "yeni".
                mReceiverOkunanREF = FirebaseDatabase.getInstance().reference.child("konusmalar")
                    .child(FirebaseAuth.getInstance().currentUser?.uid!!)
                    .child(mChatReciverId)

                // push() creates a new time-ordered child key, so each send adds a message instead
                // of overwriting one.
                messageDatabase = FirebaseDatabase.getInstance().reference.child("AnonChat")
                    .child(FirebaseAuth.getInstance().currentUser?.uid!!)
                    .child(mChatReciverId).push()
                val messageHashMap =
                    HashMap<String, Any?>()
                messageHashMap["message"] = msg
                messageHashMap["time"] = System.currentTimeMillis()
                messageHashMap["sender"] = FirebaseAuth.getInstance().currentUser?.uid
                messageHashMap["anonim"] = mAnonId
                messageHashMap["receiver"] = mChatReciverId
                // imageUrl holds "null" for plain text messages because firebaseURL is null then.
                messageHashMap["imageUrl"] = firebaseURL.toString()
                messageDatabase.setValue(messageHashMap)
                val recentReci = HashMap<String, Any?>()
                recentReci["sender"] = FirebaseAuth.getInstance().currentUser?.uid
                // The unread marker holds only the sender uid; it is deleted once the partner is
                // seen as present.
                mReceiverNewREF.setValue(recentReci)
                val recentSendNew = HashMap<String, Any?>()
                recentSendNew["message"] = msg
                recentSendNew["time"] = System.currentTimeMillis()
                recentSendNew["sender"] = FirebaseAuth.getInstance().currentUser?.uid
                recentSendNew["anonim"] = mAnonId
                recentSendNew["receiver"] = mChatReciverId
                // "YENİ" marks the entry as new on the partner's side, and the empty string below
                // marks mine as read.
                recentSendNew["yeni"] = "YENİ"
                mReceiverOldREF.setValue(recentSendNew)
                val recentReciNew = HashMap<String, Any?>()
                recentReciNew["message"] = msg
                recentReciNew["time"] = System.currentTimeMillis()
                recentReciNew["sender"] = FirebaseAuth.getInstance().currentUser?.uid
                recentReciNew["anonim"] = mAnonId
                recentReciNew["receiver"] = mChatReciverId
                recentReciNew["yeni"] = ""
                mReceiverOkunanREF.setValue(recentReciNew)
                // A one-shot read of the partner's seen flag. "true" means the partner's screen is
                // between onStart and onStop, so the message is already visible to them.
                seenReciRef
                    .addListenerForSingleValueEvent(object : ValueEventListener {
                        override fun onCancelled(p0: DatabaseError) {
                        }

                        override fun onDataChange(p0: DataSnapshot) {
                            // Without a seen child nothing is changed, and the unread marker and
                            // "YENİ" flag stay.
                            if (p0.hasChild("seen")) {
                                val seen = p0.child("seen").value
                                // The partner is present, so the unread marker is removed, the new
                                // flag is cleared and "Görüldü" is written where this user's bilgi
                                // shows it.
                                if ("true" == seen) {
                                    mReceiverNewREF.removeValue()
                                    mReceiverOldREF.child("yeni").setValue("")
                                    seenSendRef.child("goruldu").setValue("")
                                    seenReciRef.child("goruldu").setValue("Görüldü")


                                } else {
                                    seenSendRef.child("goruldu").setValue("")
                                    seenReciRef.child("goruldu").setValue("")

                                }
                            }
                        }
                    })
            } else {
                mReceiverNewREF = FirebaseDatabase.getInstance().reference
                    .child("okunmamisMesaj")
                    .child(mChatSenderId)
                    .child("ANON-" + FirebaseAuth.getInstance().currentUser?.uid!!)
                mReceiverOldREF = FirebaseDatabase.getInstance().reference.child("konusmalar")
                    .child(mChatSenderId)
                    .child("ANON-" + FirebaseAuth.getInstance().currentUser?.uid)
                mReceiverOkunanREF = FirebaseDatabase.getInstance().reference.child("konusmalar")
                    .child(FirebaseAuth.getInstance().currentUser?.uid!!)
                    .child(mChatSenderId)

                messageDatabase = FirebaseDatabase.getInstance().reference.child("AnonChat")
                    .child(FirebaseAuth.getInstance().currentUser?.uid!!)
                    .child(mChatSenderId).push()
                val messageHashMap =
                    HashMap<String, Any?>()
                messageHashMap["message"] = msg
                messageHashMap["time"] = System.currentTimeMillis()
                messageHashMap["sender"] = FirebaseAuth.getInstance().currentUser?.uid
                messageHashMap["anonim"] = mAnonId
                messageHashMap["receiver"] = mChatSenderId
                messageHashMap["imageUrl"] = firebaseURL.toString()
                messageDatabase.setValue(messageHashMap)
                val recentReci = HashMap<String, Any?>()
                recentReci["sender"] = FirebaseAuth.getInstance().currentUser?.uid
                mReceiverNewREF.setValue(recentReci)
                val recentSendNew = HashMap<String, Any?>()
                recentSendNew["message"] = msg
                recentSendNew["time"] = System.currentTimeMillis()
                recentSendNew["sender"] = FirebaseAuth.getInstance().currentUser?.uid
                recentSendNew["anonim"] = mAnonId
                recentSendNew["receiver"] = mChatSenderId
                recentSendNew["yeni"] = "YENİ"
                mReceiverOldREF.setValue(recentSendNew)
                val recentReciNew = HashMap<String, Any?>()
                recentReciNew["message"] = msg
                recentReciNew["time"] = System.currentTimeMillis()
                recentReciNew["sender"] = FirebaseAuth.getInstance().currentUser?.uid
                recentReciNew["anonim"] = mAnonId
                recentReciNew["receiver"] = mChatSenderId
                recentReciNew["yeni"] = ""
                mReceiverOkunanREF.setValue(recentReciNew)
                seenReciRef
                    .addListenerForSingleValueEvent(object : ValueEventListener {
                        override fun onCancelled(p0: DatabaseError) {
                        }

                        override fun onDataChange(p0: DataSnapshot) {
                            if (p0.hasChild("seen")) {
                                val seen = p0.child("seen").value
                                if ("true" == seen) {
                                    mReceiverNewREF.removeValue()
                                    mReceiverOldREF.child("yeni").setValue("")
                                    seenSendRef.child("goruldu").setValue("")
                                    seenReciRef.child("goruldu").setValue("Görüldü")
                                } else {
                                    seenSendRef.child("goruldu").setValue("")
                                    seenReciRef.child("goruldu").setValue("")
                                }
                            }
                        }
                    })
            }

        } else {

            // The named side writes with plain ids under the partner and prefixes its own list
            // entry with "ANON-".
            if (FirebaseAuth.getInstance().currentUser?.uid!! == mChatSenderId) {
                mReceiverNewREF = FirebaseDatabase.getInstance().reference
                    .child("okunmamisMesaj")
                    .child(mChatReciverId)
                    .child(FirebaseAuth.getInstance().currentUser?.uid!!)
                mReceiverOldREF = FirebaseDatabase.getInstance().reference.child("konusmalar")
                    .child(mChatReciverId)
                    .child(FirebaseAuth.getInstance().currentUser?.uid!!)
                // My list entry for the anonymous partner uses the "ANON-" prefix, which mirrors
                // the prefix the anonymous side writes.
                mReceiverOkunanREF = FirebaseDatabase.getInstance().reference.child("konusmalar")
                    .child(FirebaseAuth.getInstance().currentUser?.uid!!)
                    .child("ANON-$mChatReciverId")

                // Written under AnonChat/<receiver>/<me>; this matches gizliMesajlariGetir's node
                // when the receiver is the anonymous id.
                messageDatabase = FirebaseDatabase.getInstance().reference.child("AnonChat")
                    .child(mChatReciverId)
                    .child(FirebaseAuth.getInstance().currentUser?.uid!!).push()
                val messageHashMap =
                    HashMap<String, Any?>()
                messageHashMap["message"] = msg
                messageHashMap["time"] = System.currentTimeMillis()
                messageHashMap["sender"] = FirebaseAuth.getInstance().currentUser?.uid
                messageHashMap["anonim"] = mAnonId
                messageHashMap["receiver"] = mChatReciverId
                messageHashMap["imageUrl"] = firebaseURL.toString()
                messageDatabase.setValue(messageHashMap)
                val recentReci = HashMap<String, Any?>()
                recentReci["sender"] = FirebaseAuth.getInstance().currentUser?.uid
                mReceiverNewREF.setValue(recentReci)
                val recentSendNew = HashMap<String, Any?>()
                recentSendNew["message"] = msg
                recentSendNew["time"] = System.currentTimeMillis()
                recentSendNew["sender"] = FirebaseAuth.getInstance().currentUser?.uid
                recentSendNew["anonim"] = mAnonId
                recentSendNew["receiver"] = mChatReciverId
                recentSendNew["yeni"] = "YENİ"
                mReceiverOldREF.setValue(recentSendNew)
                val recentReciNew = HashMap<String, Any?>()
                recentReciNew["message"] = msg
                recentReciNew["time"] = System.currentTimeMillis()
                recentReciNew["sender"] = FirebaseAuth.getInstance().currentUser?.uid
                recentReciNew["anonim"] = mAnonId
                recentReciNew["receiver"] = mChatReciverId
                recentReciNew["yeni"] = ""
                mReceiverOkunanREF.setValue(recentReciNew)
                seenReciRef
                    .addListenerForSingleValueEvent(object : ValueEventListener {
                        override fun onCancelled(p0: DatabaseError) {
                        }

                        override fun onDataChange(p0: DataSnapshot) {
                            if (p0.hasChild("seen")) {
                                val seen = p0.child("seen").value
                                if ("true" == seen) {
                                    mReceiverNewREF.removeValue()
                                    mReceiverOldREF.child("yeni").setValue("")
                                    seenSendRef.child("goruldu").setValue("")
                                    seenReciRef.child("goruldu").setValue("Görüldü")
                                } else {
                                    seenSendRef.child("goruldu").setValue("")
                                    seenReciRef.child("goruldu").setValue("")
                                }
                            }
                        }
                    })
            } else {
                // Here the anonymous id is used directly as the partner, and the message lands at
                // AnonChat/<anonId>/<me>.
                mReceiverNewREF = FirebaseDatabase.getInstance().reference
                    .child("okunmamisMesaj")
                    .child(mAnonId)
                    .child(FirebaseAuth.getInstance().currentUser?.uid!!)
                mReceiverOldREF = FirebaseDatabase.getInstance().reference.child("konusmalar")
                    .child(mAnonId)
                    .child(FirebaseAuth.getInstance().currentUser?.uid!!)
                mReceiverOkunanREF = FirebaseDatabase.getInstance().reference.child("konusmalar")
                    .child(FirebaseAuth.getInstance().currentUser?.uid!!)
                    .child("ANON-$mAnonId")

                messageDatabase = FirebaseDatabase.getInstance().reference.child("AnonChat")
                    .child(mAnonId).child(FirebaseAuth.getInstance().currentUser?.uid!!).push()
                val messageHashMap =
                    HashMap<String, Any?>()
                messageHashMap["message"] = msg
                messageHashMap["time"] = System.currentTimeMillis()
                messageHashMap["sender"] = FirebaseAuth.getInstance().currentUser?.uid
                messageHashMap["anonim"] = mAnonId
                messageHashMap["receiver"] = mChatSenderId
                messageHashMap["imageUrl"] = firebaseURL.toString()
                messageDatabase.setValue(messageHashMap)
                val recentReci = HashMap<String, Any?>()
                recentReci["sender"] = FirebaseAuth.getInstance().currentUser?.uid
                mReceiverNewREF.setValue(recentReci)
                val recentSendNew = HashMap<String, Any?>()
                recentSendNew["message"] = msg
                recentSendNew["time"] = System.currentTimeMillis()
                recentSendNew["sender"] = FirebaseAuth.getInstance().currentUser?.uid
                recentSendNew["anonim"] = mAnonId
                recentSendNew["receiver"] = mChatSenderId
                recentSendNew["yeni"] = "YENİ"
                mReceiverOldREF.setValue(recentSendNew)
                val recentReciNew = HashMap<String, Any?>()
                recentReciNew["message"] = msg
                recentReciNew["time"] = System.currentTimeMillis()
                recentReciNew["sender"] = FirebaseAuth.getInstance().currentUser?.uid
                recentReciNew["anonim"] = mAnonId
                recentReciNew["receiver"] = mChatSenderId
                recentReciNew["yeni"] = ""
                mReceiverOkunanREF.setValue(recentReciNew)
                seenReciRef
                    .addListenerForSingleValueEvent(object : ValueEventListener {
                        override fun onCancelled(p0: DatabaseError) {
                        }

                        override fun onDataChange(p0: DataSnapshot) {
                            if (p0.hasChild("seen")) {
                                val seen = p0.child("seen").value
                                if ("true" == seen) {
                                    mReceiverNewREF.removeValue()
                                    mReceiverOldREF.child("yeni").setValue("")
                                    seenSendRef.child("goruldu").setValue("")
                                    seenReciRef.child("goruldu").setValue("Görüldü")
                                } else {
                                    seenSendRef.child("goruldu").setValue("")
                                    seenReciRef.child("goruldu").setValue("")
                                }
                            }
                        }
                    })

            }
        }

        // Runs after the writes are queued; it reads the partner's notification setting and token
        // on its own.
        bildirimGonder()
        edtMesajYaz.setText("")
        // Typing flags are cleared because the box is emptied on the next lines.
        seenSendRef.child("yaziyor").setValue("")
        seenSendRef.child("profilResim").setValue("")
        // Both mirrored nodes record who sent last, so each side can read it from its own Chat
        // entry.
        seenSendRef.child("sonMesajiGonderen").setValue(FirebaseAuth.getInstance().currentUser?.uid)
        seenReciRef.child("sonMesajiGonderen").setValue(FirebaseAuth.getInstance().currentUser?.uid)
    }

    /**
     * Loads the partner's avatar, then listens to seenReciRef and drives the typing and "goruldu"
     * banner from what the partner writes.
     */
    private fun bilgi() {
        mYaziyorKullaniciFotosu()
        seenReciRef //karşı tarafın seen ini dinler ve boyutlandırma yapar
            .addValueEventListener(object : ValueEventListener {
                override fun onCancelled(p0: DatabaseError) {
                }

                override fun onDataChange(p0: DataSnapshot) {
                    // A non-empty yaziyor shows the typing row with the partner's avatar; an empty
                    // or missing one falls back to the goruldu status.
                    if (p0.hasChild("yaziyor")) {
                        val yaziyor = p0.child("yaziyor").value.toString() //karşı taraf yazıyor mu?
                        // Empty typing text shows the goruldu text if it is present and non-empty,
                        // and hides the whole banner with the close animation otherwise.
                        if (yaziyor == "") {
                            yaziyorKullaniciFotosu.visibility = View.GONE
                            findViewById<TextView>(R.id.tv_yaziyor).visibility = View.GONE
                            if (p0.hasChild("goruldu")) {
                                val goruldu = p0.child("goruldu").value.toString()
                                if (goruldu == "") {
                                    findViewById<TextView>(R.id.current_name).visibility = View.GONE
                                    findViewById<TextView>(R.id.tv_yaziyor).visibility = View.GONE
                                    findViewById<ConstraintLayout>(R.id.lay).visibility = View.GONE
                                    findViewById<ConstraintLayout>(R.id.lay).startAnimation(fabClose)
                                } else {
                                    findViewById<TextView>(R.id.tv_yaziyor).visibility = View.GONE
                                    findViewById<ConstraintLayout>(R.id.lay).visibility = View.VISIBLE
                                    findViewById<ConstraintLayout>(R.id.lay).startAnimation(fabOpen)
                                    findViewById<TextView>(R.id.current_name).visibility = View.VISIBLE
                                    findViewById<TextView>(R.id.current_name).text = goruldu
                                }
                            } else {
                                findViewById<TextView>(R.id.current_name).visibility = View.GONE
                                findViewById<TextView>(R.id.tv_yaziyor).visibility = View.GONE
                                findViewById<ConstraintLayout>(R.id.lay).visibility = View.GONE
                                findViewById<ConstraintLayout>(R.id.lay).startAnimation(fabClose)
                            }
                        } else {
                            // The partner is typing: the status line is hidden and the banner
                            // opens with their typing text.
                            findViewById<TextView>(R.id.current_name).visibility = View.GONE
                            yaziyorKullaniciFotosu.visibility = View.VISIBLE
                            findViewById<ConstraintLayout>(R.id.lay).visibility = View.VISIBLE
                            findViewById<ConstraintLayout>(R.id.lay).startAnimation(fabOpen)
                            findViewById<TextView>(R.id.tv_yaziyor).visibility = View.VISIBLE
                            findViewById<TextView>(R.id.tv_yaziyor).text = yaziyor
                        }
                    } else {
                        // No typing child at all is treated the same as empty typing text.
                        yaziyorKullaniciFotosu.visibility = View.GONE
                        findViewById<TextView>(R.id.tv_yaziyor).visibility = View.GONE
                        if (p0.hasChild("goruldu")) {
                            val goruldu = p0.child("goruldu").value.toString()
                            if (goruldu == "") {
                                findViewById<TextView>(R.id.current_name).visibility = View.GONE
                                findViewById<TextView>(R.id.tv_yaziyor).visibility = View.GONE
                                findViewById<ConstraintLayout>(R.id.lay).visibility = View.GONE
                                findViewById<ConstraintLayout>(R.id.lay).startAnimation(fabClose)
                            } else {
                                findViewById<TextView>(R.id.tv_yaziyor).visibility = View.GONE
                                findViewById<ConstraintLayout>(R.id.lay).visibility = View.VISIBLE
                                findViewById<ConstraintLayout>(R.id.lay).startAnimation(fabOpen)
                                findViewById<TextView>(R.id.current_name).visibility = View.VISIBLE
                                findViewById<TextView>(R.id.current_name).text = goruldu
                            }
                        } else {
                            findViewById<TextView>(R.id.current_name).visibility = View.GONE
                            findViewById<TextView>(R.id.tv_yaziyor).visibility = View.GONE
                            findViewById<ConstraintLayout>(R.id.lay).visibility = View.GONE
                            findViewById<ConstraintLayout>(R.id.lay).startAnimation(fabClose)
                        }

                    }


                }
            })

    }

    /**
     * Persistent listener on the partner's Users record that sets the small typing avatar.
     */
    private fun mYaziyorKullaniciFotosu() {
        karsimdakiKim()
        FirebaseDatabase.getInstance()
            .reference
            .child("Users")
            .orderByKey()
            .equalTo(mKarsimdakiID)
            .addValueEventListener(object : ValueEventListener {
                override fun onCancelled(p0: DatabaseError) {
                }

                override fun onDataChange(p0: DataSnapshot) {
                    for (snapshot: DataSnapshot in p0.children) {
                        val users = snapshot.getValue(UserModel::class.java)

                        // The photo is loaded only for a named partner with a non-empty
                        // thumbImage, resized to 30x30 and cropped. Other cases get the gender
                        // icon.
                        if (users?.thumbImage != "") {
                            // An anonymous partner never shows a photo, only the icon chosen from
                            // the gender value.
                            if (mAnonId != mKarsimdakiID) {
                                if (users?.gender == "Erkek") {
                                    Picasso.get()
                                        .load(users.thumbImage)
                                        .placeholder(R.drawable.usericon)
                                        .resize(30, 30)
                                        .centerCrop()
                                        .into(yaziyorKullaniciFotosu)
                                }
                                if (users?.gender == "Kadın") {
                                    Picasso.get()
                                        .load(users.thumbImage)
                                        .placeholder(R.drawable.usericonkadin)
                                        .resize(30, 30)
                                        .centerCrop()
                                        .into(yaziyorKullaniciFotosu)
                                }
                            } else {
                                if (users?.gender == "Erkek") {
                                    yaziyorKullaniciFotosu.setImageResource(R.drawable.usericon)
                                }
                                if (users?.gender == "Kadın") {
                                    yaziyorKullaniciFotosu.setImageResource(R.drawable.usericonkadin)
                                }
                            }
                        } else {
                            if (users?.gender == "Erkek") {
                                yaziyorKullaniciFotosu.setImageResource(R.drawable.usericon)
                            }
                            if (users?.gender == "Kadın") {
                                yaziyorKullaniciFotosu.setImageResource(R.drawable.usericonkadin)
                            }
                        }
                    }

                }
            })

    }

    //region bildirim
    private fun bildirimGonder() {
        // The partner id is refreshed because the notification goes to the partner's Users record.
        karsimdakiKim()

        // A new Retrofit client is built for each send.
        val fcmInterface = Retrofit.Builder()
            .baseUrl(mBaseUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(FCMInterface::class.java)

        val headers = HashMap<String, String>()
        headers["Content-Type"] = "application/json"
        // The key is read from the field at this moment, so a send made before serverKeyOku
        // returns uses "key=null".
        headers["Authorization"] = "key=$mServerKey"

        FirebaseDatabase.getInstance()
            .reference
            .child("Users")
            .orderByKey()
            .equalTo(mKarsimdakiID)
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onCancelled(p0: DatabaseError) {
                }

                override fun onDataChange(p0: DataSnapshot) {
                    // Takes the first matching user; an empty result makes next() throw.
                    val dataSnapshot = p0.children.iterator().next()
                    val bildirimGizliMesaj = dataSnapshot?.getValue(UserModel::class.java)?.bildirimGizliMesaj
                    // A notification is sent only when the partner's bildirimGizliMesaj equals
                    // "acik".
                    if (bildirimGizliMesaj == "acik") {
                        val token = dataSnapshot.getValue(UserModel::class.java)?.mesajToken
                        val data = FCMModel.Data(
                            "Dert Ortağım",
                            "Gizli Mesajı",
                            bildirimturu,
                            mChatReciverId
                        )
                        // The partner's mesajToken is the FCM target. The payload carries a title,
                        // body, the type from bildirimturu and mChatReciverId.
                        val bildirim = FCMModel(token!!, data)
                        // Sent asynchronously, and BildirimGonderCallback receives the response.
                        fcmInterface.bildirimleriGonder(headers, bildirim).enqueue(BildirimGonderCallback())

                    }
                }
            })

    }

    /**
     * Reads the current instance token and stores it on the signed-in user so other clients can
     * notify this device.
     */
    private fun initFCM() {
        //token bilgisi alınıp veritabanına kaydedilir
        val mTokenID = FirebaseInstanceId.getInstance().token
        tokenVeriTabaninaKaydet(mTokenID)
    }

    /**
     * Writes the token as Users/<uid>/mesajToken, the field bildirimGonder reads for the partner;
     * a null token is written as-is.
     */
    private fun tokenVeriTabaninaKaydet(mTokenID: String?) {
        FirebaseDatabase.getInstance()
            .reference
            .child("Users")
            .child(FirebaseAuth.getInstance().currentUser?.uid!!)
            .child("mesajToken")
            .setValue(mTokenID)


    }
//endregion


    @SuppressLint("StaticFieldLeak")
    inner class ArkaPlandaResimSikistirma(bm: Bitmap) : AsyncTask<Uri, Double, ByteArray>() {

        /**
         * Bitmap to compress. If it were null, doInBackground would decode one from the first Uri
         * argument.
         */
        private var myBitmap: Bitmap? = null

        init {
            this.myBitmap = bm
        }

        /**
         * Runs off the main thread and returns JPEG bytes at the last quality tried.
         */
        override fun doInBackground(vararg data: Uri): ByteArray? {

            if (myBitmap == null) {
                myBitmap = MediaStore.Images.Media.getBitmap(contentResolver, data[0])
            }
            var newData: ByteArray? = null
            // Qualities 100/1, 100/2 and 100/3 give 100, 50 and 33. Each size is published, and
            // the bytes at quality 33 are returned.
            for (i in 1..3) {
                newData = convertbitmapByte(myBitmap, 100 / i)
                publishProgress(newData.size.toDouble())
            }

            return newData
        }

        private fun convertbitmapByte(myBitmap: Bitmap?, quality: Int): ByteArray {
            val stream = ByteArrayOutputStream()
            myBitmap?.compress(Bitmap.CompressFormat.JPEG, quality, stream)
            return stream.toByteArray()
        }

        /**
         * Back on the main thread, the final bytes go to the upload path that shows the progress
         * bar.
         */
        override fun onPostExecute(data: ByteArray?) {
            super.onPostExecute(data)
            uploadResimtoFirebase(data)
        }
    }

    /**
     * Starts the compression task with a single null Uri; the bitmap passed in makes that Uri
     * unused.
     */
    private fun fotografCompressed(kameradenGelenBitmap: Bitmap) {
        ArkaPlandaResimSikistirma(kameradenGelenBitmap).execute(null as Uri?)
    }

    /**
     * Opens the camera directly when storage and camera permissions are all held; otherwise it
     * requests them with code 150, and onRequestPermissionsResult repeats the launch.
     */
    private fun izinleriIste() {
        val permissions = arrayOf(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA
        )
        // All three must be granted; one missing permission sends all three to the request.
        if (ContextCompat.checkSelfPermission(this, permissions[0]) == PackageManager.PERMISSION_GRANTED
            && ContextCompat.checkSelfPermission(this, permissions[1]) == PackageManager.PERMISSION_GRANTED
            && ContextCompat.checkSelfPermission(this, permissions[2]) == PackageManager.PERMISSION_GRANTED
        ) {
            //izinler verildiyse kamera açılır
            try {
                val photoFile = createImageFile()

                val cameraintert = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                if (cameraintert.resolveActivity(packageManager) != null) {
                    // The authority "$packageName.fileprovider" must match a FileProvider declared
                    // for this package, or getUriForFile throws and the toast below shows.
                    val photoURI =
                        FileProvider.getUriForFile(this, "$packageName.fileprovider", photoFile)
                    cameraintert.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                    startActivityForResult(cameraintert, mKamereKod)
                }
            } catch (ex: Exception) {
                Toast.makeText(this@MessageActivity, "Dosya oluşturulamadı!", Toast.LENGTH_SHORT).show()
            }


        } else {
            //izinler verilmemişse istenir
            ActivityCompat.requestPermissions(
                this,
                permissions,
                150 //izin kodu
            )
        }
    }

    /**
     * Creates an empty JPEG file in the app's external Pictures directory and records its path in
     * imageFilePath for setScaleBitmap.
     */
    @Throws(IOException::class)
    private fun createImageFile(): File {
        // Create an image file name
        val timeStamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())
        val imageFileName = "JPEG_" + timeStamp + "_"
        // getExternalFilesDir can return null when external storage is unavailable; the !! turns
        // that into an exception, which the callers' catch blocks turn into a toast.
        val storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES)

        if (!storageDir!!.exists()) {
            storageDir.mkdir()
        }

        // The timestamp prefix plus the temp-file suffix keep names unique across captures.
        return createTempFile(
            imageFileName, // prefix
            "jpg", // suffix
            storageDir // directory
        ).apply {
            // Save the file path for decoding the photo later
            imageFilePath = absolutePath
        }
    }

    /**
     * Decodes the captured file at a reduced size chosen from the preview's orientation and the
     * photo's real dimensions.
     */
    private fun setScaleBitmap(): Bitmap {

        resimLayout = findViewById(R.id.resim_layout)
        val mWidth = resimLayout.width
        val mHeight = resimLayout.height
        // A preview wider than tall targets 900x700, otherwise 700x900. A view not yet laid out
        // has 0x0 and takes the second branch.
        if (mWidth > mHeight) {
            imageViewWidth = 900 //hedef ölçeklendirme boyutu
            imageViewHeight = 700
        } else {
            imageViewWidth = 700
            imageViewHeight = 900
        }

        val bmpFactoryOprion = BitmapFactory.Options()
        bmpFactoryOprion.inJustDecodeBounds = true
        // This decode only fills outWidth and outHeight; no pixels are loaded.
        BitmapFactory.decodeFile(imageFilePath, bmpFactoryOprion)
        val photoWidth = bmpFactoryOprion.outWidth
        val photoHeight = bmpFactoryOprion.outHeight

        // Integer division, so a 4000x3000 photo against 900x700 gives min(4, 4) = 4. A photo
        // smaller than the target gives 0, which BitmapFactory treats as 1.
        val scalefactor = Math.min(photoWidth / imageViewWidth!!, photoHeight / imageViewHeight!!)

        // With a sample size of 4, the 4000x3000 example decodes to about 1000x750.
        bmpFactoryOprion.inSampleSize = scalefactor
        bmpFactoryOprion.inJustDecodeBounds = false

        val bitmap = BitmapFactory.decodeFile(imageFilePath, bmpFactoryOprion)

        return bitmap
    }

    /**
     * Handles only the request made by izinleriIste with code 150, then repeats its camera launch
     * when all three permissions are granted.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {

        // The three results are checked by position, in the same order as the permissions array in
        // izinleriIste.
        if (requestCode == 150) {
            if (
                grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                grantResults[1] == PackageManager.PERMISSION_GRANTED &&
                grantResults[2] == PackageManager.PERMISSION_GRANTED
            ) {
                try {
                    val photoFile = createImageFile()

                    val cameraintert = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    if (cameraintert.resolveActivity(packageManager) != null) {
                        val photoURI =
                            FileProvider.getUriForFile(this, "$packageName.fileprovider", photoFile)
                        cameraintert.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                        startActivityForResult(cameraintert, mKamereKod)
                    }
                } catch (ex: Exception) {
                    Toast.makeText(this@MessageActivity, "Dosya oluşturulamadı!", Toast.LENGTH_SHORT).show()
                }
            } else {
                Toast.makeText(this@MessageActivity, "Tüm izinleri vermelisiniz", Toast.LENGTH_SHORT).show()
            }
        }

    }

    /**
     * When the partner is the anonymous side, this checks my own block list for them and shows the
     * unblock panel if they are listed.
     */
    private fun engelListemiKontrolEt() {
        karsimdakiKim()
        // Entries for anonymous partners are keyed "anon" plus their id, so only that case is
        // checked here.
        if (mAnonId == mKarsimdakiID) {
            val mTasiyici = findViewById<ConstraintLayout>(R.id.engel_layout)
            val btn = findViewById<Button>(R.id.btn_engeli_kaldir)
            btn.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    engeliKaldir()
                    mTasiyici.visibility = View.GONE
                }
            })
            FirebaseDatabase.getInstance()
                .reference
                .child("kullanicilarinEngelListesi")
                .child(FirebaseAuth.getInstance().currentUser?.uid!!)
                .child("engenListem")
                .orderByKey()
                .addListenerForSingleValueEvent(object : ValueEventListener {
                    override fun onCancelled(p0: DatabaseError) {
                    }

                    override fun onDataChange(p0: DataSnapshot) {
                        // The panel stays visible until the button removes the entry through
                        // engeliKaldir.
                        if (p0.hasChild("anon$mKarsimdakiID")) {
                            mTasiyici.visibility = View.VISIBLE
                        } else {
                            mTasiyici.visibility = View.GONE
                        }
                    }
                })
        }


    }

    /**
     * Removes "anon"+partner id from my block list; the caller hides the panel right away without
     * waiting for the write.
     */
    private fun engeliKaldir() {
        karsimdakiKim()
        FirebaseDatabase.getInstance()
            .reference
            .child("kullanicilarinEngelListesi")
            .child(FirebaseAuth.getInstance().currentUser?.uid!!)
            .child("engenListem")
            .child("anon$mKarsimdakiID").removeValue()

    }

    /**
     * Reads the partner's block list once. Sending and the camera are wired only if this user's
     * "anon"+uid key is absent.
     */
    private fun engelListesiniKontrolEt() {
        karsimdakiKim()
        FirebaseDatabase.getInstance()
            .reference
            .child("kullanicilarinEngelListesi")
            .child(mKarsimdakiID)
            .child("engenListem")
            .orderByKey()
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onCancelled(p0: DatabaseError) {
                }

                override fun onDataChange(p0: DataSnapshot) {
                    // If blocked, the send icon and camera get no click listeners from this path,
                    // so only the toast appears.
                    if (!p0.hasChild("anon${FirebaseAuth.getInstance().currentUser?.uid}")) {
                        mesajGonder()
                        kameraAc()
                    } else {
                        Toast.makeText(
                            this@MessageActivity,
                            "Sizi engellediği için mesaj yazamazsınız",
                            Toast.LENGTH_SHORT
                        ).show()

                    }
                }
            })

    }

    /**
     * Shown at the start of an upload; progresGizle hides it.
     */
    private fun progresGoster() {
        val progressBar = findViewById<ProgressBar>(R.id.progressResim)
        progressBar.visibility = View.VISIBLE
    }

    /**
     * internal so code in the same module outside this class can hide the bar.
     */
    internal fun progresGizle() {
        val progressBar = findViewById<ProgressBar>(R.id.progressResim)
        progressBar.visibility = View.INVISIBLE
    }

    /**
     * Each resume re-registers the watcher, presence listener, block checks and title, because
     * onPause detaches the presence listener.
     */
    override fun onResume() {
        super.onResume()
        textWatcher()
        cevrimIciMi()
        //online olup olmadığını kontrol eder
        engelListesiniKontrolEt()
        engelListemiKontrolEt()
        kullanicininAdiniYazdir()
    }

    /**
     * Only the presence listener is detached here; the message, seen and avatar listeners stay
     * attached.
     */
    override fun onPause() {
        super.onPause()
        mCevrimIciKaldir?.invoke()
    }

    /**
     * Marks this user as present in this chat. The partner's mesajGonderInit reads seen from its
     * seenReciRef, which is this node.
     */
    override fun onStart() {
        super.onStart()
        mesajActivityAcikmi = true
        // The string "true" is what the partner's send compares against; any other value leaves
        // the unread marker in place.
        seenSendRef.child("seen").setValue("true")
        seenSendRef.child("goruldu").setValue("Görüldü")
        //Bunlar Kullanıcıların Varolan Tablosu
        val myRef = FirebaseDatabase.getInstance().reference
        // Marks the user online in Users, where cevrimIciMi reads online and songiristarihi.
        val myUserRef = myRef.child("Users").child(FirebaseAuth.getInstance().currentUser?.uid!!)
        myUserRef.child("online").setValue("true")
        myUserRef.child("songiristarihi").setValue(System.currentTimeMillis())

        //Bunlar Anlık Kullanıcıların Tablosu / Anlık Kullnadım ve Çıktım
        val myOnlineUserREF = myRef.child("OnlineUsers").child(FirebaseAuth.getInstance().currentUser?.uid!!)
        // Also records the user under OnlineUsers with the same timestamp.
        myOnlineUserREF.child("userid").setValue(FirebaseAuth.getInstance().currentUser?.uid)
        myOnlineUserREF.child("songiristarihi").setValue(System.currentTimeMillis())


    }

    /**
     * Reverses onStart: the user is no longer present in this chat, typing is cleared, and the
     * online flag is dropped.
     */
    override fun onStop() {
        super.onStop()
        mesajActivityAcikmi = false
        // Any value other than "true" makes the partner's next send keep the unread marker and
        // "YENİ" flag.
        seenSendRef.child("seen").setValue("false")
        seenSendRef.child("yaziyor").setValue("")
        seenSendRef.child("profilResim").setValue("")
        this.yaziyorKullaniciFotosu.visibility = View.INVISIBLE
        val myRef = FirebaseDatabase.getInstance().reference
        val myUserRef = myRef.child("Users").child(FirebaseAuth.getInstance().currentUser?.uid!!)
        // Queues a server-side write of "false" for when the connection drops, in addition to the
        // immediate write below.
        myUserRef
            .child("online").onDisconnect()
            .setValue("false") //dinamik online off
        // Empty string also reads as offline, because cevrimIciMi accepts only "true" as online.
        myUserRef.child("online").setValue("") //statik online off

        myUserRef.child("songiristarihi").setValue(System.currentTimeMillis())
        val myOnlineUserREF = myRef.child("OnlineUsers").child(FirebaseAuth.getInstance().currentUser?.uid!!)
        myOnlineUserREF.child("songiristarihi").setValue(System.currentTimeMillis())
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.engelle_menu, menu)
        return true
    }

    /**
     * Up-navigation opens KonusmalarActivity and finishes this screen; the block item opens
     * EngelAyariActivity with the partner's id, name and the anonymous id.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // The home case does not return early, so it falls through to the block check and then to
        // the superclass.
        if (item!!.itemId == android.R.id.home) {
            startActivity(Intent(this@MessageActivity, KonusmalarActivity::class.java))
            finish()

        }
        if (item.itemId == R.id.engelle) {
            karsimdakiKim()
            val intent = Intent(this@MessageActivity, EngelAyariActivity::class.java)
            intent.putExtra("mKarsimdakiID", mKarsimdakiID)
            intent.putExtra("mKarsimdakiName", mChatUserName)
            intent.putExtra("mAnonimID", mAnonId)
            startActivity(intent)
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Back opens KonusmalarActivity and finishes this screen, then the key is still passed to the
     * superclass.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            startActivity(Intent(this, KonusmalarActivity::class.java))
            finish()

        }
        return super.onKeyDown(keyCode, event)
    }
}
