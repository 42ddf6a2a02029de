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

class SohbetOdasiActivity : AppCompatActivity() {
    private var reklamDurumu: Boolean=false
    private lateinit var mAdView: AdView
    private var myAdapter: SohbetAdapter? = null
    private lateinit var sohbetList: RecyclerView
    private lateinit var tumMesajlar: ArrayList<SohbetModel>
    private var mesajIDSet: HashSet<String>? = null
    private var mMesajReferans: DatabaseReference? = null
    var bASEURL: String = "https://fcm.googleapis.com/fcm/"
    var sERVERKEY: String?=null
    var sohbetOdsiID: String="-L6mqYyVHsl3Y5T_4gwv"
    val bildirimturu:String="sohbet"
    var name:String=""
    private var mAuthListener: FirebaseAuth.AuthStateListener? = null
    // The ban-list listener of the last cezaListesiniKontrolEt() call; onPause removes it.
    private var mCezaDinleyici: ValueEventListener? = null
    // Whether init() has set up sending for a user who is not banned.
    private var mMesajGonderimi = false
    private var mMesajDinleyiciKaldir: (() -> Unit)? = null


    companion object {
        var sohbetActivityAcikmi=false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        kullaniciyiKontrolEt()
        if (isFinishing) return
        setContentView(R.layout.activity_sohbet_odasi)

        supportActionBar!!.setDisplayShowHomeEnabled(true)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.title=" Sohbet Odası"
        reklamDurumum()
        banner()

        baslat()
        serverKeyOku()
        initFCM()
        sohbetOdsindakiMesajlariGetir()
        cezaListesiniKontrolEt()


    }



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
    private fun reklamDurumum() {

        val mFirebaseDatabase = FirebaseDatabase.getInstance()
        val mDatabaseReference1 = mFirebaseDatabase.getReference().child("Users")
        val mFirebaseAuth = FirebaseAuth.getInstance()
        val mFirebaseUser = mFirebaseAuth.currentUser
        val currentuseriddd =mFirebaseUser?.uid
        val query = mDatabaseReference1.orderByKey().equalTo(currentuseriddd)
        query.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(p0: DataSnapshot) {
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
                banner()
            }

            override fun onCancelled(p0: DatabaseError) {

            }
        })
    }


    private fun serverKeyOku() {
        val database = FirebaseDatabase.getInstance()
        val databaseReference = database.reference.child("server")
        val query = databaseReference.orderByValue()
        query.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(p0: DataSnapshot) {
                val dataSnapshot=p0.children.iterator().next()
               sERVERKEY=dataSnapshot?.value.toString()
            }

            override fun onCancelled(p0: DatabaseError) {

            }
        })


    }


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

    private fun init(){
        textWatcher()
        val messageArea = findViewById<EditText>(R.id.edtMesajYaz)
        val sendButton = findViewById<ImageView>(R.id.imgMesajGonder)
        val rvMesajlar = findViewById<RecyclerView>(R.id.rvMesajlar)

        messageArea.setOnClickListener { if (myAdapter!!.itemCount > 0) rvMesajlar.smoothScrollToPosition(myAdapter!!.itemCount - 1) }

        sendButton.setOnClickListener {
            if((messageArea.text.toString())!= ""){

                val yazilanmesaj = messageArea.text.toString()
                val mfirebaseDatabase = FirebaseDatabase.getInstance()
                val mdatabaseReference = mfirebaseDatabase.reference.child("Users")
                val mfirebaseAuth = FirebaseAuth.getInstance()
                val mfirebaseUser2 = mfirebaseAuth.currentUser
                val currentuseridd = mfirebaseUser2!!.uid
                mdatabaseReference.child(currentuseridd).addListenerForSingleValueEvent(object :
                    ValueEventListener {
                    override fun onDataChange(p0: DataSnapshot) {
                        val zomok = p0.getValue(UserModel::class.java)
                        name = zomok?.name.toString()
                        val mfirebaseDatabase = FirebaseDatabase.getInstance()
                        val mdatabaseReference = mfirebaseDatabase.reference.child("sohbetOdasi").child(sohbetOdsiID).child("sohbetOdasiMesajlari").push()
                        var map1 =HashMap<String,Any>()
                        map1.put("mesaj",yazilanmesaj)
                        map1.put("timestamp",System.currentTimeMillis())
                        val mfirebaseAuth = FirebaseAuth.getInstance()
                        val mfirebaseUser2 = mfirebaseAuth.currentUser
                        val currentuseridd = mfirebaseUser2!!.uid
                        map1.put("kullaniciId",currentuseridd)
                        map1.put("profilResmi","")
                        map1.put("adi",name)
                        mdatabaseReference.setValue(map1)


                        val fcmInterface = Retrofit.Builder().baseUrl(bASEURL)
                            .addConverterFactory(GsonConverterFactory.create()).build()
                            .create(FCMInterface::class.java)

                        val hashMap1 = HashMap<String, String>()
                        hashMap1.put("Content-Type", "application/json")
                        hashMap1.put(
                            "Authorization", "key=" + sERVERKEY
                        )

                        val database = FirebaseDatabase.getInstance()
                        val databaseReference = database.reference.child("sohbetOdasi").child(sohbetOdsiID).child("sohbetOdasindakiKullanicilar")
                        val query = databaseReference.orderByKey()
                        query.addListenerForSingleValueEvent(object : ValueEventListener {
                            override fun onDataChange(p0: DataSnapshot) {
                                for (dataSnapshot: DataSnapshot in p0.children) {
                                    val otherUser = dataSnapshot?.key
                                    val firebaseAuth2 = FirebaseAuth.getInstance()
                                    val firebaseUser2 = firebaseAuth2.currentUser
                                    if (otherUser != firebaseUser2?.uid) {

                                        val firebaseDatabase = FirebaseDatabase.getInstance()
                                        val databaseReferen = firebaseDatabase.reference.child("Users")
                                        val query =
                                            databaseReferen.orderByKey().equalTo(otherUser)
                                        query.addListenerForSingleValueEvent(object : ValueEventListener {
                                            override fun onDataChange(p01: DataSnapshot) {
                                                // A member with no record or no token gets no push.
                                                val dataSnapshot=p01.children.firstOrNull() ?: return

                                                    val modell = dataSnapshot?.getValue(UserModel::class.java)
                                                    val token = modell?.mesajToken ?: return

                                                    val data = FCMModel.Data("Dert Ortağım","Sohbet Mesajı"+yazilanmesaj, bildirimturu,sohbetOdsiID)
                                                    val body = FCMModel(token!!, data)


                                                    fcmInterface.bildirimleriGonder(
                                                        hashMap1,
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




                messageArea.setText("")
            }
            else{
                Toast.makeText(this@SohbetOdasiActivity,"Mesaj yaz!",Toast.LENGTH_SHORT).show()
            }
        }


    }



    private fun sohbetOdsindakiMesajlariGetir() {
        tumMesajlar = ArrayList()
        mesajIDSet = HashSet()

        val mFirebaseDatabase = FirebaseDatabase.getInstance()
        mMesajReferans = mFirebaseDatabase.reference
        val databaseReference = mMesajReferans?.child("sohbetOdasi")
        databaseReference!!.child(sohbetOdsiID).child("sohbetOdasiMesajlari")
            .limitToLast(30).addChildEventListener(object :
                ChildEventListener {
                override fun onCancelled(p0: DatabaseError) {

                }


                override fun onChildMoved(childSnapshot: DataSnapshot, previousChildName: String?) {

                }

                override fun onChildChanged(childSnapshot: DataSnapshot, previousChildName: String?) {
                    val myMessage=childSnapshot.getValue(SohbetModel::class.java)!!.also { it.key = childSnapshot.key }
                    val index= getItemIndex(myMessage)
                    tumMesajlar.set(index,myMessage)
                    myAdapter!!.notifyItemChanged(index)
                }

                override fun onChildAdded(childSnapshot: DataSnapshot, previousChildName: String?) {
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

                    val myMessage=childSnapshot.getValue(SohbetModel::class.java)!!.also { it.key = childSnapshot.key }
                    val index= getItemIndex(myMessage)
                    tumMesajlar.removeAt(index)

                    myAdapter!!.notifyItemRemoved(index)
                }

            }).let { l -> mMesajDinleyiciKaldir = { databaseReference.child(sohbetOdsiID).child("sohbetOdasiMesajlari").limitToLast(30).removeEventListener(l) } }

        if (myAdapter == null) {
            initMesajlarListesi()
        }
    }

    private fun getItemIndex(hikaye: SohbetModel):Int{
        var index =-1
        for(i in 0 until tumMesajlar.size){
            if(tumMesajlar[i].key.equals(hikaye.key)){
                index =i
                break
            }
        }
        return index
    }
    private fun initMesajlarListesi(){
        sohbetList=findViewById<RecyclerView>(R.id.rvMesajlar)
        sohbetList.setHasFixedSize(true)
        val gravity= LinearLayoutManager(this)
        gravity.orientation= LinearLayoutManager.VERTICAL
        gravity.stackFromEnd=true
        sohbetList.layoutManager=gravity
        myAdapter= SohbetAdapter(tumMesajlar)
        sohbetList.adapter=myAdapter
    }

    private fun cezaListesiniKontrolEt(){
        val mfirebaseDatabase = FirebaseDatabase.getInstance()
        val mdatabaseReference = mfirebaseDatabase.reference.child("cezaliKullanicilar")
        val query = mdatabaseReference.orderByKey()
        mCezaDinleyici?.let { query.removeEventListener(it) }
        mCezaDinleyici = query.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(p0: DataSnapshot) {
                val mfirebaseAuth = FirebaseAuth.getInstance()
                val mfirebaseUser2 = mfirebaseAuth.currentUser
                val currentuserid = mfirebaseUser2!!.uid
                if (!p0.hasChild(currentuserid)) {
                    if (!mMesajGonderimi) init()
                    mMesajGonderimi = true
                }
                else{
                    // A ban that comes while the room is open takes the send handler away.
                    mMesajGonderimi = false
                    findViewById<ImageView>(R.id.imgMesajGonder).setOnClickListener(null)
                    Toast.makeText(this@SohbetOdasiActivity,"Sohbet bölümüne mesaj yazmanız yasaklandı",Toast.LENGTH_SHORT).show()

                }
            }

            override fun onCancelled(p0: DatabaseError) {

            }
        })

    }

    private fun baslat() {
        mAuthListener = FirebaseAuth.AuthStateListener { firebaseAuth ->
            if (firebaseAuth.currentUser == null) {
                this@SohbetOdasiActivity.finish()
            }
        }


    }



    override fun onStart() {
        super.onStart()
        sohbetActivityAcikmi=true
        val mfirebaseDatabase2 = FirebaseDatabase.getInstance()
        val mdatabaseReference3=mfirebaseDatabase2.reference
        val mdatabaseReference5 =mdatabaseReference3.child("Users")
        val mfirebaseAuth3= FirebaseAuth.getInstance()
        val mfirebaseUser3 =mfirebaseAuth3.currentUser
        val currentuserid3 =mfirebaseUser3!!.uid
        val mdatabaseReference6 =mdatabaseReference5.child(currentuserid3)
        mdatabaseReference6.child("online").setValue("true")
        mdatabaseReference6.child("songiristarihi").setValue(System.currentTimeMillis())


        val mdatabaseReference7 =mdatabaseReference3.child("OnlineUsers")
        val mfirebaseAuth4= FirebaseAuth.getInstance()
        val mfirebaseUser4 =mfirebaseAuth4.currentUser
        val currentuserid4= mfirebaseUser4!!.uid
        val mdatabaseReference8 =mdatabaseReference7.child(currentuserid4)
        mdatabaseReference8.child("userid").setValue(FirebaseAuth.getInstance().getCurrentUser()?.getUid());

        mdatabaseReference8.child("songiristarihi").setValue(System.currentTimeMillis())

    }



    override fun onStop() {
        super.onStop()
        sohbetActivityAcikmi=false
        FirebaseAuth.getInstance().removeAuthStateListener { mAuthListener!! }
        val mfirebaseDatabase2 = FirebaseDatabase.getInstance()
        val mdatabaseReference3=mfirebaseDatabase2.reference
        val mdatabaseReference5 =mdatabaseReference3.child("Users")
        val mfirebaseAuth3= FirebaseAuth.getInstance()
        val mfirebaseUser3 =mfirebaseAuth3.currentUser
        val currentuserid3 =mfirebaseUser3!!.uid
        val mdatabaseReference6 =mdatabaseReference5.child(currentuserid3)
        mdatabaseReference6.child("online").onDisconnect().setValue("false")
        mdatabaseReference6.child("online").setValue("")
        mdatabaseReference6.child("songiristarihi").setValue(System.currentTimeMillis())
        mdatabaseReference6.child("songiristarihi").setValue(System.currentTimeMillis())

        val mdatabaseReference7 =mdatabaseReference3.child("OnlineUsers")
        val mfirebaseAuth4= FirebaseAuth.getInstance()
        val mfirebaseUser4 =mfirebaseAuth4.currentUser
        val currentuserid4= mfirebaseUser4!!.uid
        val mdatabaseReference8 =mdatabaseReference7.child(currentuserid4)
        mdatabaseReference8.child("songiristarihi").setValue(System.currentTimeMillis())
        mdatabaseReference8.child("songiristarihi").setValue(System.currentTimeMillis())


    }

    override fun onResume() {
        super.onResume()
        kullaniciyiKontrolEt()
        cezaListesiniKontrolEt()

    }

    override fun onPause() {
        super.onPause()
        mCezaDinleyici?.let { FirebaseDatabase.getInstance().reference.child("cezaliKullanicilar").orderByKey().removeEventListener(it) }
    }

    override fun onDestroy() {
        super.onDestroy()
        mMesajDinleyiciKaldir?.invoke()
    }

    private fun kullaniciyiKontrolEt() {

        val mfirebaseAuth2= FirebaseAuth.getInstance()
        if(mfirebaseAuth2.currentUser==null){
            val intentUyeOl= Intent(applicationContext, LoginActivity::class.java)
            startActivity(intentUyeOl)
            finish()
        }
    }

    private fun initFCM() {
        val token =FirebaseInstanceId.getInstance().token
        tokenVeriTabaninaKaydet(token)
    }

    private fun tokenVeriTabaninaKaydet(refreshToken: String?){
        val firebaseDatabase= FirebaseDatabase.getInstance()
        val databaseReference= firebaseDatabase.reference.child("Users")
        val firebaseAuth= FirebaseAuth.getInstance()
        val firebaseUser=firebaseAuth.currentUser
        val CurrentUserId=firebaseUser!!.uid
        databaseReference.child(CurrentUserId).child("mesajToken").setValue(refreshToken)


    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.sohbet_odasi_menu, menu)
        return true
    }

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

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish()
        }
        return super.onKeyDown(keyCode, event)
    }




}
