/*
 * Shows the signed-in user's profile from the Firebase "Users" node, under the child keyed by the
 * auth uid. On each resume, the profile fields are read once with a key query. The "yas" child is
 * watched by a live listener, and the closure that removes it is kept in mYasDinleyiciKaldir. That
 * listener is attached in onCreate and again in onResume, and each call first detaches the
 * previous one. onPause detaches it too, so at most one is active at a time.
 */
package com.obdelix.depresyontest.activitys

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import com.obdelix.depresyontest.R
import com.obdelix.depresyontest.models.GetTimeAgo
import com.obdelix.depresyontest.models.UserModel
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.squareup.picasso.Picasso
import android.support.v7.app.AppCompatActivity
import kotlinx.android.synthetic.main.activity_hesabim.*

class HesabimActivity : AppCompatActivity() {

    // Detaches the age listener of the last kullanicininYasiniYazdir() call.
    private var mYasDinleyiciKaldir: (() -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_hesabim)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayUseLogoEnabled(true)
        supportActionBar!!.title = "Hesabım"
        kullanicininYasiniYazdir()
    }

    // Attaches a live listener on Users/<uid> that rewrites tvYas on every change. It needs a
    // signed-in user, because a null uid throws at the !! below.
    private fun kullanicininYasiniYazdir() {
        var database = FirebaseDatabase.getInstance().reference.child("Users")
        var userID = FirebaseAuth.getInstance().currentUser?.uid
        // Drops the listener from the previous call before adding a new one; without this, each
        // onResume would stack another listener on the same node.
        mYasDinleyiciKaldir?.invoke()
        val kullaniciRef = database.child(userID!!)
        kullaniciRef.addValueEventListener(object : ValueEventListener{
            override fun onDataChange(p0: DataSnapshot) {
                if (p0.hasChild("yas")) {
                    // The value is split on "/" and the three parts go to GetTimeAgo.age in order,
                    // with the second lowered by one: "1995/7/14" becomes age(1995, 6, 14). A
                    // value with fewer than three parts, or with non-numeric parts, throws here.
                    var yasString = p0.child("yas").getValue().toString()
                    var yilAl = yasString.split("/")[0]
                    var ayAl = yasString.split("/")[1]
                    var gunAl = yasString.split("/")[2]
                    var tvYas = findViewById<TextView>(R.id.tvYas)
                    tvYas.text = GetTimeAgo.age(yilAl.toInt(),ayAl.toInt() - 1,gunAl.toInt())
                }

            }

            override fun onCancelled(p0: DatabaseError) {
            }
        }).let { l -> mYasDinleyiciKaldir = { kullaniciRef.removeEventListener(l) } }
    }

    // Fills the profile views once. orderByKey().equalTo(uid) matches only the child whose key is
    // the uid, so the loop runs zero or one time.
    private fun kullaniciBilgileriniOku() {
        var database = FirebaseDatabase.getInstance().reference.child("Users").orderByKey()
        var userID = FirebaseAuth.getInstance().currentUser?.uid

        var query = database.equalTo(userID)
        query.addListenerForSingleValueEvent(object : ValueEventListener{

            override fun onDataChange(p0: DataSnapshot) {
              for (ds : DataSnapshot in p0.children) {
                var value = ds.getValue(UserModel::class.java)
                  var kayittarihi = value?.kayittarihi
                  var email = value?.email
                  var password = value?.password
                  var ad = value?.name
                  var bio = value?.bio
                  var cinsiyet = value?.gender
                  var yasadigiyer = value?.yasadigiyer
                  tvEmail.text = email
                  tvRumuz.text = ad
                  tvbio.text = bio
                  tvCinsiyet.text = cinsiyet
                  tvYasadigiYer.text = yasadigiyer
                  tv_parola.text = password
                  // kayittarihi must be present, since a missing value throws at the !!.
                  tvKayitTarihi.text = GetTimeAgo.getTimeAgo(kayittarihi!!)
                  // A non-empty thumbImage is loaded by Picasso into a 100x100 centre-cropped
                  // image, with the gender-matched icon as placeholder. With an empty one, the
                  // icon is set directly. For a gender other than "Erkek" or "Kadın", neither
                  // branch sets the image.
                  if (!value?.thumbImage.equals("")){
                      if (value?.gender.equals("Erkek")) {
                          Picasso.get().load(value?.thumbImage).placeholder(R.drawable.usericon).resize(100,100).centerCrop().into(profileImage)
                      }
                      if (value?.gender.equals("Kadın")) {
                          Picasso.get().load(value?.thumbImage).placeholder(R.drawable.usericonkadin).resize(100,100).centerCrop().into(profileImage)
                      }
                  } else {
                      if (cinsiyet.equals("Erkek")) {
                          profileImage.setImageResource(R.drawable.usericon)
                      }
                      if (cinsiyet.equals("Kadın")) {
                          profileImage.setImageResource(R.drawable.usericonkadin)
                      }
                  }
                  // The progress bar is swapped for the profile only inside the loop, so when no
                  // child matches the uid the progress bar stays visible.
                  progressBar.visibility = View.GONE
                  profilTasiyici.visibility = View.VISIBLE
              }

            }

            override fun onCancelled(p0: DatabaseError) {
            }
        })
    }

    // Re-reads the profile each time the screen returns and re-attaches the age listener that
    // onPause removed.
    override fun onResume() {
        super.onResume()
        kullaniciBilgileriniOku()
        kullanicininYasiniYazdir()
    }

    // Stops age updates while the screen is not in the foreground.
    override fun onPause() {
        super.onPause()
        mYasDinleyiciKaldir?.invoke()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.sohbet_odasi_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {

        // Up finishes the activity but still falls through to the check below and to the
        // superclass.
        if (item!!.itemId == android.R.id.home) {
            finish()
        }

        // The noti item opens AccountSettingsActivity; the new Intent is stored in the activity's
        // own intent property.
        if (item.itemId == R.id.noti){
            intent = Intent(this, AccountSettingsActivity::class.java)
            startActivity(intent)
            return true
        }

        return super.onOptionsItemSelected(item)
    }

}
