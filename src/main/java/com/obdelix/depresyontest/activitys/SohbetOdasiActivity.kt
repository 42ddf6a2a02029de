/*
 * Runs one group chat room on Firebase Realtime Database. onCreate checks sign-in, loads the
 * user's profile image and ad-free status, reads a push server key, stores the device messaging
 * token, subscribes to the room's last 30 messages and watches the ban list. Sending is wired up
 * by init() only after the ban-list listener finds the current uid absent from
 * "cezaliKullanicilar". A send pushes the message under the room, then posts one FCM request for
 * each other room member whose record has a token. tumMesajlar and mesajIDSet are shared by the
 * child listener and the adapter, and the two stored removal lambdas let onPause and onDestroy
 * detach the listeners.
 */
package com.obdelix.depresyontest.activitys

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast

import com.obdelix.depresyontest.LoginActivity
import com.obdelix.depresyontest.R
import com.obdelix.depresyontest.adapters.SohbetAdapter
import com.obdelix.depresyontest.models.AbonelikHesapla
import com.obdelix.depresyontest.models.FCMModel
import com.obdelix.depresyontest.models.SohbetModel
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
import com.squareup.picasso.Picasso

import de.hdodenhof.circleimageview.CircleImageView

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Screen that shows the messages and sends new ones; onStart and onStop also write the user's
 * online flag and last-seen time.
 */
class SohbetOdasiActivity : AppCompatActivity() {
    /**
     * True means ads are hidden. It stays false until reklamDurumum's read returns, so the first
     * banner() call from onCreate loads an ad.
     */
    private var reklamDurumu: Boolean=false
    private lateinit var mAdView: AdView
    private var myAdapter: SohbetAdapter? = null
    private lateinit var sohbetList: RecyclerView
    private lateinit var tumMesajlar: ArrayList<SohbetModel>
    /**
     * Keys already appended to tumMesajlar, so a repeated onChildAdded for the same key adds no
     * duplicate row.
     */
    private var mesajIDSet: HashSet<String>? = null
    private var mMesajReferans: DatabaseReference? = null
    var mBaseUrl: String = "https://fcm.googleapis.com/fcm/"
    /**
     * Stays null until serverKeyOku's single read returns; it is then used in the Authorization
     * header of each push request.
     */
    var mServerKey: String?=null
    /**
     * Fixed key of the single room this screen reads from and writes to under "sohbetOdasi".
     */
    var sohbetOdasiID: String="-L6mqYyVHsl3Y5T_4gwv"
    /**
     * Sent in each push payload along with the room ID.
     */
    val bildirimturu:String="sohbet"
    /**
     * Overwritten on every send with the sender's name from their Users record.
     */
    var name:String=""
    private var mAuthListener: FirebaseAuth.AuthStateListener? = null
    // Removes the ban-list listener of the last cezaListesiniKontrolEt() call; onPause calls it.
    private var mCezaDinleyiciKaldir: (() -> Unit)? = null
    // Whether init() has set up sending for a user who is not banned.
    private var mMesajGonderimi = false
    /**
     * Detaches the child listener attached by sohbetOdasindakiMesajlariGetir; onDestroy calls it.
     */
    private var mMesajDinleyiciKaldir: (() -> Unit)? = null


    companion object {
        /**
         * True between onStart and onStop. It sits in the companion so other code can read it
         * without an instance.
         */
        var sohbetActivityAcikmi=false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        kullaniciyiKontrolEt()
        // kullaniciyiKontrolEt calls finish() when no one is signed in; returning here keeps the
        // later steps, which use currentUser!!, from running.
        if (isFinishing) return
        setContentView(R.layout.activity_sohbet_odasi)

        supportActionBar!!.setDisplayShowHomeEnabled(true)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.title=" Sohbet Odası"
        // The read in reklamDurumum is asynchronous, so banner() below runs with reklamDurumu
        // still false; reklamDurumum calls banner() again once the user record arrives.
        reklamDurumum()
        banner()

        // Only creates the auth listener; it is not registered with FirebaseAuth here.
        baslat()
        serverKeyOku()
        initFCM()
        sohbetOdasindakiMesajlariGetir()
        // onResume calls this again right after onCreate; each call first removes the previous
        // listener, so only one stays attached.
        cezaListesiniKontrolEt()


    }



    /**
     * Hides the layout's adView when reklamDurumu is true, otherwise requests a banner ad into it.
     * It runs twice: once from onCreate and again after the user record loads.
     */
    private fun banner() {
        val adView = AdView(this)
        adView.adSize = AdSize.BANNER
        adView.adUnitId = getString(R.string.banner_id)
        mAdView = findViewById(R.id.adView)
        val adRequest = AdRequest.Builder().build()
        if(reklamDurumu){
            mAdView.setVisibility(View.GONE)
        }else{
            mAdView.loadAd(adRequest)
            if(mAdView.isActivated){
                mAdView.setVisibility(View.VISIBLE)
            }

        }


    }
    /**
     * Reads the Users child whose key equals the current uid, so the loop runs at most once. With
     * a thumbnail, Picasso loads it at 150x150 over a gender-specific placeholder. Without one,
     * the gender's default icon is set. Any other gender value leaves the view untouched.
     */
    private fun reklamDurumum() {

        val mFirebaseDatabase = FirebaseDatabase.getInstance()
        val mDatabaseReference1 = mFirebaseDatabase.getReference().child("Users")
        val mFirebaseAuth = FirebaseAuth.getInstance()
        val mFirebaseUser = mFirebaseAuth.currentUser
        val currentuseriddd =mFirebaseUser?.uid
        val query = mDatabaseReference1.orderByKey().equalTo(currentuseriddd)
        query.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(p0: DataSnapshot) {
                // reklamDurumu ends up true only if p0 has no "omurboyu" child and the end date is
                // non-empty. The date must also be either "omurboyu" or a value for which
                // AbonelikHesapla.setAbonelikKontrol does not return "Pasif". For example,
                // reklamBitisTarihi "omurboyu" hides the banner.
                for (data: DataSnapshot in p0.children) {
                    val zomok = data.getValue(UserModel::class.java)
                    val profilImageSohbet = findViewById<CircleImageView>(R.id.profilImageSohbet)
                    if (zomok!!.thumbImage != "") {
                        if (zomok.gender == "Erkek") {
                            Picasso.get().load(zomok.thumbImage)
                                .placeholder(R.drawable.usericon).resize(150,150).centerCrop().into(profilImageSohbet)
                        }
                        if (zomok.gender == "Kadın") {
                            Picasso.get().load(zomok.thumbImage)
                                .placeholder(R.drawable.usericonkadin).resize(150,150).centerCrop().into(profilImageSohbet)

                        }
                    } else {
                        if (zomok.gender == "Erkek") {
                            profilImageSohbet.setImageResource(R.drawable.usericon)
                        }
                        if (zomok.gender == "Kadın") {
                            profilImageSohbet.setImageResource(R.drawable.usericonkadin)
                        }

                    }

                    // lifetime subscriptions skip the expiry check
                    reklamDurumu = (!p0.hasChild("omurboyu")) && (zomok.reklamBitisTarihi.toString() != "") &&(zomok.reklamBitisTarihi.toString() == "omurboyu" || AbonelikHesapla.setAbonelikKontrol(zomok.reklamBitisTarihi)!="Pasif")
                }
                // Runs even when no record matched, re-applying whatever reklamDurumu currently
                // holds.
                banner()
            }

            override fun onCancelled(p0: DatabaseError) {

            }
        })
    }


    /**
     * Reads "server" once, ordered by value, and keeps the first child's value as the key. If the
     * node has no children, next() throws NoSuchElementException inside the callback.
     */
    private fun serverKeyOku() {
        val database = FirebaseDatabase.getInstance()
        val databaseReference = database.reference.child("server")
        val query = databaseReference.orderByValue()
        query.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(p0: DataSnapshot) {
                val dataSnapshot=p0.children.iterator().next()
               mServerKey=dataSnapshot?.value.toString()
            }

            override fun onCancelled(p0: DatabaseError) {

            }
        })


    }


    /**
     * Enables the send button with a blue tint only when the text has a character above ' ' after
     * trimming. For example, "  " leaves the button disabled with a transparent filter.
     */
    private fun textWatcher(){
        val sendButton = findViewById<ImageView>(R.id.imgMesajGonder)
        val messageArea = findViewById<EditText>(R.id.edtMesajYaz)
        messageArea.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s:CharSequence, start:Int, before:Int, count:Int) {
                if (("$s".trim { it <= ' ' }.length > 0)) {
                    sendButton.setEnabled(true)
                    sendButton.setColorFilter(Color.BLUE)
                }
                else {
                    sendButton.setEnabled(false)
                    sendButton.setColorFilter(Color.TRANSPARENT)
                } }
            override fun afterTextChanged(s:Editable) { }
            override fun beforeTextChanged(s:CharSequence, start:Int,
                                           count:Int, after:Int) {}
        })
    }

    /**
     * Called from the ban listener only while mMesajGonderimi is false, so the click handlers are
     * installed once for each not-banned period.
     */
    private fun init(){
        textWatcher()
        val messageArea = findViewById<EditText>(R.id.edtMesajYaz)
        val sendButton = findViewById<ImageView>(R.id.imgMesajGonder)
        val rvMesajlar = findViewById<RecyclerView>(R.id.rvMesajlar)

        // Tapping the field scrolls to the newest row; with 30 items it scrolls to position 29.
        // myAdapter is already set because sohbetOdasindakiMesajlariGetir runs before the ban
        // check in onCreate.
        messageArea.setOnClickListener { if (myAdapter!!.itemCount > 0) rvMesajlar.smoothScrollToPosition(myAdapter!!.itemCount - 1) }

        sendButton.setOnClickListener {
            if((messageArea.text.toString())!= ""){

                // The text is captured before setText("") below, because the database callbacks
                // that use it run later.
                val yazilanmesaj = messageArea.text.toString()
                val mfirebaseDatabase = FirebaseDatabase.getInstance()
                val mdatabaseReference = mfirebaseDatabase.reference.child("Users")
                val mfirebaseAuth = FirebaseAuth.getInstance()
                val mfirebaseUser = mfirebaseAuth.currentUser
                val currentUserId = mfirebaseUser!!.uid
                // Reads the sender's record once to get their name. Only then is the message
                // written and the push fan-out started, so both wait on this read.
                mdatabaseReference.child(currentUserId).addListenerForSingleValueEvent(object :
                    ValueEventListener {
                    override fun onDataChange(p0: DataSnapshot) {
                        val user = p0.getValue(UserModel::class.java)
                        name = user?.name.toString()
                        // push() generates a key that sorts by creation time, so the listener's
                        // limitToLast(30) keeps the newest messages.
                        val mesajRef = mfirebaseDatabase.reference.child("sohbetOdasi").child(sohbetOdasiID).child("sohbetOdasiMesajlari").push()
                        var mesajMap =HashMap<String,Any>()
                        mesajMap.put("mesaj",yazilanmesaj)
                        mesajMap.put("timestamp",System.currentTimeMillis())
                        mesajMap.put("kullaniciId",currentUserId)
                        mesajMap.put("profilResmi","")
                        mesajMap.put("adi",name)
                        mesajRef.setValue(mesajMap)


                        // A Retrofit client is built on every send; the headers below are shared
                        // by all pushes of this send.
                        val fcmInterface = Retrofit.Builder().baseUrl(mBaseUrl)
                            .addConverterFactory(GsonConverterFactory.create()).build()
                            .create(FCMInterface::class.java)

                        val headers = HashMap<String, String>()
                        headers.put("Content-Type", "application/json")
                        headers.put(
                            "Authorization", "key=" + mServerKey
                        )

                        val database = FirebaseDatabase.getInstance()
                        // Room members are stored as keys under sohbetOdasindakiKullanicilar; the
                        // loop sends to every key except the sender's uid.
                        val databaseReference = database.reference.child("sohbetOdasi").child(sohbetOdasiID).child("sohbetOdasindakiKullanicilar")
                        val query = databaseReference.orderByKey()
                        query.addListenerForSingleValueEvent(object : ValueEventListener {
                            override fun onDataChange(p0: DataSnapshot) {
                                for (dataSnapshot: DataSnapshot in p0.children) {
                                    val otherUser = dataSnapshot?.key
                                    val firebaseAuth = FirebaseAuth.getInstance()
                                    val firebaseUser = firebaseAuth.currentUser
                                    if (otherUser != firebaseUser?.uid) {

                                        val firebaseDatabase = FirebaseDatabase.getInstance()
                                        val usersRef = firebaseDatabase.reference.child("Users")
                                        val query =
                                            usersRef.orderByKey().equalTo(otherUser)
                                        // One Users lookup is made for each other member, and each
                                        // lookup triggers at most one push.
                                        query.addListenerForSingleValueEvent(object : ValueEventListener {
                                            override fun onDataChange(p01: DataSnapshot) {
                                                // A member with no record or no token gets no push.
                                                val dataSnapshot=p01.children.firstOrNull() ?: return

                                                    val otherUserModel = dataSnapshot?.getValue(UserModel::class.java)
                                                    val token = otherUserModel?.mesajToken ?: return

                                                    // The message text is appended directly to the
                                                    // label. For example, "merhaba" gives the body
                                                    // "Sohbet Mesajımerhaba".
                                                    val data = FCMModel.Data("Dert Ortağım","Sohbet Mesajı"+yazilanmesaj, bildirimturu,sohbetOdasiID)
                                                    val body = FCMModel(token!!, data)


                                                    // Asynchronous call; both the response and any
                                                    // failure are ignored.
                                                    fcmInterface.bildirimleriGonder(
                                                        headers,
                                                        body
                                                    )
                                                        .enqueue(object :
                                                            Callback<FCMModel>{
                                                            override fun onResponse(
                                                                call: Call<FCMModel>?,
                                                                response: retrofit2.Response<FCMModel>?
                                                            ) {

                                                            }

                                                            override fun onFailure(
                                                                call: Call<FCMModel>?,
                                                                t: Throwable?
                                                            ) {

                                                            }

                                                        })




                                            }

                                            override fun onCancelled(p0: DatabaseError) {

                                            }
                                        })


                                    }
                                }
                            }

                            override fun onCancelled(p0: DatabaseError) {

                            }
                        })
                    }

                    override fun onCancelled(p0: DatabaseError) {

                    }
                })




                // Cleared right away, before the asynchronous write finishes; the text watcher
                // then disables the button again.
                messageArea.setText("")
            }
            else{
                // Shown only when the field is literally empty.
                Toast.makeText(this@SohbetOdasiActivity,"Mesaj yaz!",Toast.LENGTH_SHORT).show()
            }
        }


    }



    /**
     * Resets the list and key set, then subscribes to the room's last 30 messages and stores a
     * lambda that detaches that listener. The adapter wraps the same tumMesajlar instance, so
     * changes to the list show once the adapter is notified.
     */
    private fun sohbetOdasindakiMesajlariGetir() {
        tumMesajlar = ArrayList()
        mesajIDSet = HashSet()

        val mFirebaseDatabase = FirebaseDatabase.getInstance()
        mMesajReferans = mFirebaseDatabase.reference
        val databaseReference = mMesajReferans?.child("sohbetOdasi")
        // With a limit query, Firebase keeps a 30-item window: when a 31st message arrives, the
        // oldest is reported through onChildRemoved and the new one through onChildAdded.
        val mesajSorgusu = databaseReference!!.child(sohbetOdasiID).child("sohbetOdasiMesajlari")
            .limitToLast(30)
        mesajSorgusu.addChildEventListener(object :
                ChildEventListener {
                override fun onCancelled(p0: DatabaseError) {

                }


                override fun onChildMoved(childSnapshot: DataSnapshot, previousChildName: String?) {

                }

                override fun onChildChanged(childSnapshot: DataSnapshot, previousChildName: String?) {
                    // Finds the row by message key with getItemIndex, then replaces it in place.
                    val myMessage=childSnapshot.getValue(SohbetModel::class.java)!!.also { it.key = childSnapshot.key }
                    val index= getItemIndex(myMessage)
                    tumMesajlar.set(index,myMessage)
                    myAdapter!!.notifyItemChanged(index)
                }

                override fun onChildAdded(childSnapshot: DataSnapshot, previousChildName: String?) {
                    // Iterates over the message's fields, but the key-set check lets only the
                    // first pass add it. A message with five fields loops five times and adds one
                    // row; a message with no child fields is never added.
                    for (ds in childSnapshot.children) {
                        if (!mesajIDSet!!.contains(childSnapshot.key)) {
                            mesajIDSet!!.add(childSnapshot.key!!)
                            tumMesajlar.add(childSnapshot.getValue(SohbetModel::class.java)!!.also { it.key = childSnapshot.key })
                            if (myAdapter != null) {
                                myAdapter?.notifyDataSetChanged()

                            }
                        }
                    }

                }

                override fun onChildRemoved(childSnapshot: DataSnapshot) {

                    // Finds the removed message by key, then drops that row from the shared list
                    // and from the adapter.
                    val myMessage=childSnapshot.getValue(SohbetModel::class.java)!!.also { it.key = childSnapshot.key }
                    val index= getItemIndex(myMessage)
                    tumMesajlar.removeAt(index)

                    myAdapter!!.notifyItemRemoved(index)
                }

            }).let { l -> mMesajDinleyiciKaldir = { mesajSorgusu.removeEventListener(l) } }

        // Created only once, so a later call reuses the adapter already bound to the RecyclerView.
        if (myAdapter == null) {
            initMesajlarListesi()
        }
    }

    /**
     * Linear scan by key that returns the first match, or -1 if none is found. With keys [a, b,
     * c], looking up b returns 1.
     */
    private fun getItemIndex(mesaj: SohbetModel):Int{
        var index =-1
        for(i in 0 until tumMesajlar.size){
            if(tumMesajlar[i].key.equals(mesaj.key)){
                index =i
                break
            }
        }
        return index
    }
    private fun initMesajlarListesi(){
        sohbetList=findViewById<RecyclerView>(R.id.rvMesajlar)
        sohbetList.setHasFixedSize(true)
        val layoutManager= LinearLayoutManager(this)
        layoutManager.orientation= LinearLayoutManager.VERTICAL
        // Starts the list from the bottom, so the newest messages are visible first.
        layoutManager.stackFromEnd=true
        sohbetList.layoutManager=layoutManager
        myAdapter= SohbetAdapter(tumMesajlar)
        sohbetList.adapter=myAdapter
    }

    /**
     * Keeps a continuous listener on the whole ban list; having the current uid as a child key
     * means banned. Removing the earlier listener first avoids stacking listeners across onResume
     * calls.
     */
    private fun cezaListesiniKontrolEt(){
        val mfirebaseDatabase = FirebaseDatabase.getInstance()
        val mdatabaseReference = mfirebaseDatabase.reference.child("cezaliKullanicilar")
        val query = mdatabaseReference.orderByKey()
        mCezaDinleyiciKaldir?.invoke()
        query.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(p0: DataSnapshot) {
                val mfirebaseAuth = FirebaseAuth.getInstance()
                val mfirebaseUser = mfirebaseAuth.currentUser
                val currentuserid = mfirebaseUser!!.uid
                if (!p0.hasChild(currentuserid)) {
                    // After a ban and a later unban, mMesajGonderimi is false again, so init()
                    // runs again and reinstalls the handlers.
                    if (!mMesajGonderimi) init()
                    mMesajGonderimi = true
                }
                else{
                    // A ban that comes while the room is open takes the send handler away.
                    mMesajGonderimi = false
                    // Only the send handler is cleared; the field and its watcher stay active.
                    findViewById<ImageView>(R.id.imgMesajGonder).setOnClickListener(null)
                    Toast.makeText(this@SohbetOdasiActivity,"Sohbet bölümüne mesaj yazmanız yasaklandı",Toast.LENGTH_SHORT).show()

                }
            }

            override fun onCancelled(p0: DatabaseError) {

            }
        }).let { l -> mCezaDinleyiciKaldir = { query.removeEventListener(l) } }

    }

    /**
     * Stores a listener that finishes the screen when the user signs out.
     */
    private fun baslat() {
        mAuthListener = FirebaseAuth.AuthStateListener { firebaseAuth ->
            if (firebaseAuth.currentUser == null) {
                this@SohbetOdasiActivity.finish()
            }
        }


    }



    /**
     * Marks the user online in Users and records a last-seen time there and under OnlineUsers.
     */
    override fun onStart() {
        super.onStart()
        sohbetActivityAcikmi=true
        val rootRef = FirebaseDatabase.getInstance().reference
        val currentUserId = FirebaseAuth.getInstance().currentUser!!.uid
        val currentUserRef = rootRef.child("Users").child(currentUserId)
        currentUserRef.child("online").setValue("true")
        currentUserRef.child("songiristarihi").setValue(System.currentTimeMillis())


        val onlineUserRef = rootRef.child("OnlineUsers").child(currentUserId)
        onlineUserRef.child("userid").setValue(FirebaseAuth.getInstance().currentUser?.uid)

        onlineUserRef.child("songiristarihi").setValue(System.currentTimeMillis())

    }



    /**
     * Clears the open flag and writes a last-seen time for the user.
     */
    override fun onStop() {
        super.onStop()
        sohbetActivityAcikmi=false
        FirebaseAuth.getInstance().removeAuthStateListener { mAuthListener!! }
        val rootRef = FirebaseDatabase.getInstance().reference
        val currentUserId = FirebaseAuth.getInstance().currentUser!!.uid
        val currentUserRef = rootRef.child("Users").child(currentUserId)
        // Registers a server-side write of "false" that runs when the client disconnects; the next
        // line clears the flag right away.
        currentUserRef.child("online").onDisconnect().setValue("false")
        currentUserRef.child("online").setValue("")
        currentUserRef.child("songiristarihi").setValue(System.currentTimeMillis())
        currentUserRef.child("songiristarihi").setValue(System.currentTimeMillis())

        val onlineUserRef = rootRef.child("OnlineUsers").child(currentUserId)
        onlineUserRef.child("songiristarihi").setValue(System.currentTimeMillis())
        onlineUserRef.child("songiristarihi").setValue(System.currentTimeMillis())


    }

    /**
     * Re-checks sign-in and reattaches the ban listener that onPause removed.
     */
    override fun onResume() {
        super.onResume()
        kullaniciyiKontrolEt()
        cezaListesiniKontrolEt()

    }

    /**
     * Detaches the ban listener so a ban arriving while paused neither shows a toast nor changes
     * handlers.
     */
    override fun onPause() {
        super.onPause()
        mCezaDinleyiciKaldir?.invoke()
    }

    /**
     * Detaches the message listener so no more updates reach the list or adapter.
     */
    override fun onDestroy() {
        super.onDestroy()
        mMesajDinleyiciKaldir?.invoke()
    }

    /**
     * Sends the user to LoginActivity and finishes this screen when no one is signed in.
     */
    private fun kullaniciyiKontrolEt() {

        val mfirebaseAuth= FirebaseAuth.getInstance()
        if(mfirebaseAuth.currentUser==null){
            val intentUyeOl= Intent(applicationContext, LoginActivity::class.java)
            startActivity(intentUyeOl)
            finish()
        }
    }

    /**
     * Reads the current instance-ID token synchronously; a null token passed to setValue removes
     * the stored mesajToken node.
     */
    private fun initFCM() {
        val token =FirebaseInstanceId.getInstance().token
        tokenVeriTabaninaKaydet(token)
    }

    /**
     * Stores the token under the user's record, where the send fan-out reads it as mesajToken.
     */
    private fun tokenVeriTabaninaKaydet(refreshToken: String?){
        val firebaseDatabase= FirebaseDatabase.getInstance()
        val databaseReference= firebaseDatabase.reference.child("Users")
        val firebaseAuth= FirebaseAuth.getInstance()
        val firebaseUser=firebaseAuth.currentUser
        val currentUserId=firebaseUser!!.uid
        databaseReference.child(currentUserId).child("mesajToken").setValue(refreshToken)


    }

    /**
     * Inflates the room menu; returning true makes it shown.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.sohbet_odasi_menu, menu)
        return true
    }

    /**
     * The home button finishes the screen and still falls through to super. The noti item replaces
     * the activity's intent with the settings intent before starting it.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if(item!!.itemId== android.R.id.home){ //back görevi bu id ile tanımlanıyor
            finish()
        }
        if(item!!.itemId== R.id.noti){ //hesap ayarlara dönüyoruz
            intent = Intent(this@SohbetOdasiActivity,AccountSettingsActivity::class.java)
            startActivity(intent)
            return true
        }


        return super.onOptionsItemSelected(item)
    }

    /**
     * Back finishes the screen and is also passed on to the default handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish()
        }
        return super.onKeyDown(keyCode, event)
    }




}
