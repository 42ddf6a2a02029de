/*
 * Lets a signed-in user write a titled story, stores it in Firebase Realtime Database and pushes
 * an FCM notification to other users who opted in. Control runs from the "ekle" menu item through
 * btnGonder to cezaListesiniKontrolEt, then hikayeEkle, then bildirimGonder, and each step is
 * driven by asynchronous database callbacks. onCreate saves this device's token under the user's
 * record and starts loading the server key into mServerKey. That key must have arrived before
 * bildirimGonder builds its headers. hikayeEkle sets mStoriesId, which the nested notification
 * callbacks read later.
 */
package com.obdelix.depresyontest.activitys

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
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
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.iid.FirebaseInstanceId
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class HikayeEkleActivity : AppCompatActivity() {

    /**
     * Stays null until the serverKeyOku callback runs, and is read when the Authorization header
     * is built.
     */
    private var mServerKey: String? = null
    private var mBaseUrl: String = "https://fcm.googleapis.com/fcm/"
    /**
     * Holds the push key of the latest story and is sent as diyalogUID in each notification built
     * later inside callbacks.
     */
    var mStoriesId = ""
    val bildirimturu = "dert"


    /**
     * Neither the token write nor the key read is awaited, so the screen is usable before
     * mServerKey is filled.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_hikaye_ekle)

        val actionbar=supportActionBar
        actionbar!!.setDisplayHomeAsUpEnabled(true)
        actionbar.title="Dert Paylaş"

        initFCM()
        serverKeyOku()
    }

    /**
     * The checks run in order, and the first failing one shows its toast and stops. For example, a
     * 20-character title with an 80-character story passes the first three checks and fails the
     * 100-character minimum.
     */
    private fun hikayeEkle() {

        val editBaslik=findViewById<EditText>(R.id.editTextbaslik)
        val editMesaj=findViewById<EditText>(R.id.editTextmeti)

        // Lengths are raw and untrimmed, so spaces count toward the minimums.
        val baslikSize= editBaslik.text.toString().length
        val hikayeSize= editMesaj.text.toString().length

        if (baslikSize == 0){
            Toast.makeText(this,getString(R.string.baslik_yazin), Toast.LENGTH_SHORT).show()
        }else if (hikayeSize == 0){
            Toast.makeText(this,getString(R.string.hikayenizi_yazin), Toast.LENGTH_SHORT).show()
        }else if (editBaslik.text.toString().length < 15) {
            Toast.makeText(this,getString(R.string.baslik_15karakterden_fazla_olsun), Toast.LENGTH_SHORT).show()
        }else if (editMesaj.text.toString().length < 100) {
            Toast.makeText(this,getString(R.string.hikaye_750karekterden_fazla_olsun), Toast.LENGTH_SHORT).show()
        }else {
            val firebaseDatabase= FirebaseDatabase.getInstance()
            val reference= firebaseDatabase.reference
            val ekle= HashMap<String,Any>()
            // push() generates a unique, time-ordered key on the client without a network round
            // trip.
            mStoriesId=reference.child("dertPaylas").push().key!!
            reference.updateChildren(ekle)
            // The story is written at dertPaylas/<key>, and the same key is repeated inside as
            // storyKey.
            val referans= reference.child("dertPaylas").child(mStoriesId)

            val postMap = HashMap<String, Any>()

            postMap["storyKey"]= mStoriesId
            postMap["storyTitle"]= editBaslik.text.toString()
            postMap["story"] = editMesaj.text.toString()
            // The `!!` throws if no user is signed in.
            postMap["userId"] = FirebaseAuth.getInstance().currentUser?.uid!!
            postMap["storyTime"] = System.currentTimeMillis()
            // setValue is asynchronous, and the fields are cleared and notifications started
            // without waiting for the write to finish.
            referans.setValue(postMap)
            editBaslik.setText("")
            editMesaj.setText("")
            bildirimGonder()
            Toast.makeText(this,getString(R.string.hikaye_eklendi), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Reads the whole cezaliKullanicilar node once. A user counts as listed when a child keyed by
     * their uid exists, whatever its value, and this is the only caller of hikayeEkle.
     */
    private fun cezaListesiniKontrolEt(){
        val firebaseDatabase= FirebaseDatabase.getInstance()
        val reference= firebaseDatabase.reference

        val ref = reference.child("cezaliKullanicilar").orderByKey()
        ref.addListenerForSingleValueEvent(object: ValueEventListener {

            override fun onDataChange(dataSnapshot: DataSnapshot) {

                if (!dataSnapshot.hasChild(FirebaseAuth.getInstance().currentUser?.uid!!)) {

                hikayeEkle()

                } else {
                    // the current user is on the banned list
                    Toast.makeText(this@HikayeEkleActivity,"Paylaşım yapmanız yasaklandı", Toast.LENGTH_SHORT).show()
                }
            }

            override fun onCancelled(databaseError: DatabaseError) {
            }
        })
    }

    // Notifies every other user who has story notifications turned on
    private fun bildirimGonder() {

        // A new Retrofit client is built on every call, using mBaseUrl as its base.
        val retrofit = Retrofit.Builder()
            .baseUrl(mBaseUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .build()


        val api = retrofit.create(FCMInterface::class.java)

        val headers = HashMap<String, String>()
        headers["Content-Type"] = "application/json"
        // mServerKey is captured at this moment, so the key must already be loaded.
        headers["Authorization"] = "key=" + mServerKey

            val firebaseDatabase= FirebaseDatabase.getInstance()
            val reference= firebaseDatabase.reference

            // One read of all users, and then one extra query per other user. With N users that is
            // N-1 queries and up to N-1 HTTP calls.
            val ref = reference.child("Users").orderByKey()
            ref.addListenerForSingleValueEvent(object: ValueEventListener {


                override fun onDataChange(dataSnapshot: DataSnapshot) {

                    for (snapshot: DataSnapshot in dataSnapshot.children) {
                        val uId = snapshot.key

                        // This skips the sender's own record.
                        if (uId != FirebaseAuth.getInstance().currentUser?.uid) {

                            val uIdref = FirebaseDatabase.getInstance().reference.child("Users").orderByKey().equalTo(uId)

                            uIdref.addListenerForSingleValueEvent(object : ValueEventListener {
                                override fun onDataChange(snapshot: DataSnapshot) {


                                    // The orderByKey().equalTo(uId) query returns only the child
                                    // keyed by uId, so the first child is that user's record.
                                    val uIdsnapshot = snapshot.children.iterator().next()

                                    // A notification goes out only when bildirimDertKosesi equals
                                    // "acik" and a token is stored.
                                    var userToken = uIdsnapshot.getValue(UserModel::class.java)?.mesajToken
                                    var dertBildirimi = uIdsnapshot.getValue(UserModel::class.java)?.bildirimDertKosesi

                                    // A user with no stored token can get no push.
                                    if (dertBildirimi == "acik" && userToken != null) {
                                        val data = FCMModel.Data(
                                            baslik = getString(R.string.app_name),
                                            mesaj = getString(R.string.yeni_hikaye_paylasildi),
                                            diyalogUID= mStoriesId,
                                            bildirimturu= bildirimturu
                                        )


                                        val bildirim = FCMModel(userToken!!, data)

                                        val call = api.bildirimleriGonder(headers, bildirim)

                                        // The request runs asynchronously, and both callbacks are
                                        // empty, so the response and any failure are not examined.
                                        call.enqueue(object :
                                            Callback<FCMModel> {
                                            override fun onFailure(call: Call<FCMModel>?, t: Throwable?) {
                                            }

                                            override fun onResponse(call: Call<FCMModel>?, response: Response<FCMModel>?) {
                                            }


                                        })


                                    }
                                }

                                override fun onCancelled(p0: DatabaseError) {

                                }
                            })

                        }
                }
                }

                override fun onCancelled(databaseError: DatabaseError) {
                }
            })



        }

    private fun btnGonder() {

        cezaListesiniKontrolEt()



    }

    /**
     * The instance ID token may be null if it has not been generated yet, and it is stored as it
     * is.
     */
    private fun initFCM() {
        val token = FirebaseInstanceId.getInstance().token

        tokenVeriTabaninaKaydet(token)

    }

    private fun tokenVeriTabaninaKaydet(token: String?) {
        val ref = FirebaseDatabase.getInstance().reference.child("Users")

        val cuid = FirebaseAuth.getInstance().currentUser?.uid!!
        // This is the same mesajToken field that bildirimGonder reads for other users.
        ref.child(cuid).child("mesajToken").setValue(token)


    }

    // Reads the FCM server key from the first child of "server"
    private fun serverKeyOku() {

        // orderByValue makes the "first child" the one with the lowest value under database
        // ordering, not the first inserted.
        val serverref = FirebaseDatabase.getInstance().reference.child("server").orderByValue()
        serverref.addListenerForSingleValueEvent(object: ValueEventListener {
            override fun onDataChange(serverdataSnapshot: DataSnapshot) {

                val serversnapshot = serverdataSnapshot.children.iterator().next()
                mServerKey = serversnapshot.value.toString()

            }

            override fun onCancelled(databaseError: DatabaseError) {

            }
        })
    }


    override fun onStart() {
        super.onStart()
        // The flag is true only between onStart and onStop, which is while this screen is visible.
        dertEkleActivityAcikmi = true
    }

    override fun onStop() {
        super.onStop()
        dertEkleActivityAcikmi = false
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.hikaye_ekle_menu,menu)
        return true

    }

     /**
      * For the home button, the stored intent is replaced with one for the story list before it is
      * started. Home then still reaches the when below and falls to super.
      */
     override fun onOptionsItemSelected(item: MenuItem?): Boolean {
         if (item!!.itemId == android.R.id.home) {

             setIntent(Intent(this, HikayeListesiActivity::class.java))
             startActivity(intent)
             finish()
         }
         return when (item.itemId) {

             R.id.ekle -> {

                 btnGonder()

                 return true
             }

             else -> super.onOptionsItemSelected(item)
         }
    }

    /**
     * Back opens the story list and finishes this activity, and super then also handles the key.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {


        if (keyCode == KeyEvent.KEYCODE_BACK) {
            startActivity(Intent(this,
                HikayeListesiActivity::class.java))
            finish()
        }
        return super.onKeyDown(keyCode, event)
    }

    companion object {

        /**
         * As a companion field, this single flag is shared by every instance and can be read
         * without one.
         */
        var dertEkleActivityAcikmi =
            false
    }
}
