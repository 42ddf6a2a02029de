/*
 * Lets a signed-in user write a confession title and text, saves it under "itiraflar" in the
 * Realtime Database, then sends an FCM push to other users. On creation it writes this device's
 * messaging token under the user's node and starts reading the FCM server key from "server".
 * Tapping the add menu item first checks "cezaliKullanicilar"; only a user absent from it reaches
 * validation, the write and the notifications. Sending reads every user, then each other user's
 * own record, and pushes only to those whose setting is "acik" and who have a token.
 */
package com.obdelix.depresyontest.activitys

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.widget.EditText
import android.widget.Toast
import com.obdelix.depresyontest.R
import com.obdelix.depresyontest.models.FCMModel
import com.obdelix.depresyontest.models.UserModel
import com.obdelix.depresyontest.services.FCMInterface
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener
import com.google.firebase.iid.FirebaseInstanceId
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import android.support.v7.app.AppCompatActivity

class ItirafEkleActivity : AppCompatActivity() {

    //itirafımız için benzersiz bir key oluşturacağız. bu key "itiraflar" altındaki eklediğimiz tüm verilerde kullanacağız
    var mStoriesId : String = ""

    //Firebase cloud Messaging
    private var mServerKey : String? = null
    /**
     * Retrofit needs a base URL ending in "/", and FCMInterface paths are resolved against it.
     */
    private var mBaseUrl : String = "https://fcm.googleapis.com/fcm/"
    /**
     * Sent in every notification's data next to mStoriesId, together forming the type and target
     * of the push.
     */
    val bildirimturu = "itiraf"

    //companion object and global variable
    companion object {

        //aktivitenin açık olup olmadığını tutan public değişken
        var itirafEkleActivityAcikmi = false

    }


    /**
     * The server key read started here finishes later in its callback, so mServerKey stays null
     * until the database answers.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_itiraf_ekle)

        // The !! throws if the activity's theme provides no action bar.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.title = getString(R.string.itiraf_paylas)



        //Firebase clundMessagin init edelim.
        initFCM()

        //firebase serverkey okuma
        serverKeyOku()

    }

    /**
     * Checks run in order and the first failure shows its toast and stops: empty title, empty
     * text, title under 15 characters, text under 100 characters. For example, a 14-character
     * title with a 200-character text stops at the third check, and nothing is written.
     */
    private fun hikayeEkle(){

        //TextView ların bağlanması
        val edtHikayeBaslik = findViewById<EditText>(R.id.editTextbaslik)
        val edtHikayeMetin :EditText = findViewById(R.id.editTextmeti)

        val baslik = edtHikayeBaslik.text.toString()
        val metin = edtHikayeMetin.text.toString()

        // Same value as baslik.length.
        val uzunluk : Int = edtHikayeBaslik.text.toString().length

        //Toast message for checking

        if (uzunluk == 0){
            Toast.makeText(this, getString(R.string.baslik_yazin), Toast.LENGTH_SHORT).show()
        }else if(edtHikayeMetin.text.toString().length == 0){
            Toast.makeText(this, getString(R.string.hikayenizi_yazin), Toast.LENGTH_SHORT).show()
        }else if (baslik.length < 15){
            Toast.makeText(this, getString(R.string.baslik_15karakterden_fazla_olsun), Toast.LENGTH_SHORT).show()
        }else if (metin.length < 100){
            Toast.makeText(this, getString(R.string.hikaye_750karekterden_fazla_olsun), Toast.LENGTH_SHORT).show()
        }else{

            // Root reference; the confession path is built from it below.
            val mHikayeDatabase : DatabaseReference = FirebaseDatabase.getInstance().reference


            //push() fonksiyonu, verilere benzersiz id atar.
            //ama biz bunu hikayemiz için yapacağız
            mStoriesId = mHikayeDatabase.child("itiraflar").push().key!!
            mHikayeDatabase.updateChildren(HashMap())

            //itiraflar a gidip burada bilgilerimizi tutacağız
            val mHikayeler :DatabaseReference = mHikayeDatabase.child("itiraflar").child(mStoriesId)

            // Keys here are the field names stored under itiraflar/<mStoriesId>.
            val postMap = HashMap<String, Any?>()

            postMap["storyKey"] = mStoriesId
            postMap["storyTitle"] = edtHikayeBaslik.text.toString()
            postMap["story"] = edtHikayeMetin.text.toString()
            // The !! throws if no user is signed in.
            postMap["userId"] = FirebaseAuth.getInstance().currentUser?.uid!!
            // Device clock in epoch milliseconds, not a server timestamp.
            postMap["storyTime"] = System.currentTimeMillis()

            //veri tabanına ekleyelim
            mHikayeler.setValue(postMap)

            //işlem bittikten sonra editext leri temizleyelim
            edtHikayeBaslik.setText("")
            // setValue is asynchronous, so the fields are cleared and the notifications start
            // before the write is confirmed.
            edtHikayeMetin.setText("")

            //notification for oher users
            bildirimGonder()

            //mesajı ekranda gösterelim.
            Toast.makeText(this, getString(R.string.hikaye_eklendi), Toast.LENGTH_SHORT).show()

        }
    }

    /**
     * Builds a new Retrofit client on each call; the header carries whatever mServerKey holds at
     * this moment.
     */
    private fun bildirimGonder(){
        //diğer kullanıcılara burada bildirimi göndereceğiz.

        //retrofit oluşturuyoruz.
        val fcmInterface = Retrofit.Builder()
                .baseUrl(mBaseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .build().create(FCMInterface::class.java)

        //connection için header oluşturuyoruz
        val header = HashMap<String, String>()
        header["Content-Type"] = "application/json"
        // If serverKeyOku's callback has not run yet, string concatenation yields "key=null".
        header["Authorization"] = "key=" + mServerKey


        //tüm kullanıcılara bildirim göndermek için kullanıcı tokenlerini almalıyız.
        val userRef = FirebaseDatabase.getInstance().reference.child("Users").orderByKey()

        // One read of the whole Users node; every child except the current user triggers a second,
        // per-user query below, so n users cost n extra reads.
        userRef.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                for (userKey in dataSnapshot.children) {
                    // Compared against the current uid to skip the sender.
                    val key = userKey?.key

                    //kendimize göndermemek için...
                    if (!key.equals(FirebaseAuth.getInstance().currentUser?.uid)) {
                        //kullancııların tokenlerini alma
                        val userInformation = FirebaseDatabase.getInstance().reference.child("Users")
                                .orderByKey().equalTo(key)

                        // This nested listener runs separately for each user, and the reads may
                        // finish in any order.
                        userInformation.addListenerForSingleValueEvent(object : ValueEventListener {
                            override fun onDataChange(dataSnapshot: DataSnapshot) {
                                //tokenleri tutacağımız değişken
                                var token: String? = null

                                // equalTo on a key returns at most one child, and next() takes
                                // that child.
                                val tekKullanici : DataSnapshot? = dataSnapshot.children.iterator().next()
                                token = tekKullanici?.getValue<UserModel>(UserModel::class.java)?.mesajToken

                                // The same child is deserialized again to read the notification
                                // setting.
                                val kullaniciBildirimItiraflari = tekKullanici?.getValue<UserModel>(UserModel::class.java)?.bildirimItiraflar

                                //eğer bildirim izni verdiyse bildirimi göndereceğiz. A user with no stored token can get no push.

                                if (kullaniciBildirimItiraflari.equals("acik") && token != null){

                                    //hedef parametreleri
                                    val hedefBaslik = getString(R.string.yeni_bir_itiraf_paylasildi)
                                    // The app name string is passed as the image field of the
                                    // notification data.
                                    val hedefImage = getString(R.string.app_name)

                                    //bildirim verileri
                                    val data = FCMModel.Data(
                                            hedefImage,
                                            hedefBaslik,
                                            bildirimturu,
                                            mStoriesId)

                                    //bildirimi gönder
                                    val bildirim = FCMModel(token!!, data)

                                    //call
                                    val call = fcmInterface.bildirimleriGonder(header, bildirim)
                                    // Neither the response nor the failure of a send is inspected.
                                    call.enqueue(object : Callback<FCMModel> {
                                        override fun onFailure(call: Call<FCMModel>?, t: Throwable?) {}
                                        override fun onResponse(call: Call<FCMModel>?, response: retrofit2.Response<FCMModel>?) {}
                                    })
                                }

                            }
                            // A cancelled per-user read sends no notification to that user.
                            override fun onCancelled(databaseError: DatabaseError) {}
                        })
                    }
                }
            }
            // A cancelled read of Users sends no notifications at all.
            override fun onCancelled(databaseError: DatabaseError) {}
        })


        //notification end for oher users
    }

    /**
     * Reads the whole "cezaliKullanicilar" node and blocks the post if the current uid exists as a
     * child key, whatever its value.
     */
    private fun cezaListesiniKontrolEt(){
        //burada cezalı listesinde olup olmadığını kontrol edeceğiz

        val mReference : Query = FirebaseDatabase.getInstance().reference.child("cezaliKullanicilar").orderByKey()

        mReference.addListenerForSingleValueEvent(object : ValueEventListener{
            override fun onDataChange(snapshot: DataSnapshot) {

                // The !! throws if no user is signed in.
                if (!snapshot.hasChild(FirebaseAuth.getInstance().currentUser?.uid!!)){
                    hikayeEkle()
                }else{
                    Toast.makeText(this@ItirafEkleActivity, "Paylaşım yapmanız yasaklandı", Toast.LENGTH_SHORT).show()
                }

            }
            // A cancelled read neither posts nor shows a message.
            override fun onCancelled(error: DatabaseError) {}
        })

    }

    /**
     * Posting always goes through the ban check first, so hikayeEkle only runs from that check's
     * callback.
     */
    private fun btnGonder(){
        cezaListesiniKontrolEt()
    }

    //firebase cloud messaging initialize
    private fun initFCM(){
        // The token can be null if the instance ID has not been generated yet.
        val userToken : String? = FirebaseInstanceId.getInstance().token
        tokenVeriTabaninaKaydet(userToken)
    }

    private fun tokenVeriTabaninaKaydet(token: String?){
        //token veri tabanımıza kaydedilsin
        val fcmDatabse : DatabaseReference = FirebaseDatabase.getInstance().reference.child("Users")
        val uId : String = FirebaseAuth.getInstance().currentUser?.uid!!
        // Writing null makes Firebase remove the mesajToken field, so a null token leaves the user
        // unable to receive pushes.
        fcmDatabse.child(uId).child("mesajToken").setValue(token)
    }

    private fun serverKeyOku(){
        //firebase app den serverkeyi okuyacağız.
        val rootRef : Query = FirebaseDatabase.getInstance().reference.child("server").orderByValue()
        // Only the first child of "server" in value order is used as the key.
        rootRef.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                val keyValue : DataSnapshot? = dataSnapshot.children.iterator().next()
                // toString on a null value gives the string "null".
                mServerKey = keyValue?.value.toString()
            }
            override fun onCancelled(databaseError: DatabaseError) {}
        })
    }

    override fun onStart() {
        super.onStart()
        // True only between onStart and onStop, while the screen is visible.
        itirafEkleActivityAcikmi = true
    }

    override fun onStop() {
        super.onStop()
        itirafEkleActivityAcikmi = false
    }


    //options menu fucntions
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.hikaye_ekle_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?) : Boolean {
        // The !! throws if the framework passes a null item.
        if (item!!.itemId == android.R.id.home){
            finish()
        }

        // The add item starts the ban check, then the post.
        if (item.itemId == R.id.ekle){
            btnGonder()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Back opens the confession list and closes this screen; super is still called afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK){
            startActivity(Intent(this, ItirafListesiActivity::class.java))
            finish()

        }
        return super.onKeyDown(keyCode, event)
    }


}
