/*
 * Shows the signed-in user's subscription end date and the weekly and monthly prices from
 * Firebase, and sells either period through Google Play Billing. onCreate starts three one-shot
 * database reads and connects the billing client; only a successful connection attaches the
 * buy-button click handlers. A click launches the purchase flow and records the chosen period in
 * mSatinAlma. When the purchase is reported, it is consumed, and that field picks whether the
 * weekly or monthly end date is written, calculated from mAbonelikBitisTarihi. After the write is
 * issued, the screen opens MainActivity and closes.
 */
package com.obdelix.depresyontest.activitys

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toast

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.obdelix.depresyontest.MainActivity
import com.obdelix.depresyontest.R
import com.obdelix.depresyontest.models.AbonelikHesapla
import com.obdelix.depresyontest.models.UcretlerModel
import com.obdelix.depresyontest.models.UserModel
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

class AbonelikActivity : AppCompatActivity(), PurchasesUpdatedListener {

    /**
     * Holds "haftalik" or "aylik" for the last clicked button; onPurchasesUpdated writes nothing
     * when it holds any other value, including null.
     */
    private var mSatinAlma: String? = null

    private var mBillingClient: BillingClient? = null

    /**
     * Base for the new end date: the current time while the subscription reads as "Pasif",
     * otherwise the stored end date, so an active subscription is extended from its own end.
     */
    private var mAbonelikBitisTarihi: Long = System.currentTimeMillis()

    private var abonelikDurumu = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_abonelik)

        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.title = "Satın Al"

        bitisZamaniYazdir()

        haftalikUcretiOku()
        aylikUcretiOku()

        mBillingClient = BillingClient.newBuilder(this)
                .setListener(this)
                .build()

        // No reconnect is attempted after a disconnect. If setup fails, the click handlers are
        // never attached, so the buy buttons stay inert.
        mBillingClient!!.startConnection(object : BillingClientStateListener {
            override fun onBillingServiceDisconnected() {
                Toast.makeText(this@AbonelikActivity, "Ödeme sistemi şuanda geçerli değil", Toast.LENGTH_SHORT).show()
            }

            override fun onBillingSetupFinished(responseCode: Int) {
                if (responseCode == BillingClient.BillingResponse.OK) {
                    btnAylikAbonelik()
                    btnHaftalikAbonelik()
                } else {
                    Toast.makeText(this@AbonelikActivity, "Ödeme sistemi için google play hesabını kontrol ediniz", Toast.LENGTH_SHORT).show()
                }
            }
        })

    }

    private fun bitisZamaniYazdir() {

        // Children of "Users" are keyed by uid, so this key-equality query matches at most the
        // current user's record; when there is none, the loop does not run.
        FirebaseDatabase.getInstance()
                .reference
                .child("Users")
                .orderByKey()
                .equalTo(FirebaseAuth.getInstance().currentUser?.uid)
                .addListenerForSingleValueEvent(object : ValueEventListener {
                    override fun onDataChange(dataSnapshot: DataSnapshot) {
                        for (i in dataSnapshot.children) {
                            // Throws if the record cannot be mapped to UserModel, because of the
                            // !! on the next line.
                            val tarih = dataSnapshot.child(i.key!!).getValue(UserModel::class.java)
                            val devamEdecekOdunst = tarih!!.abonelikBitisTarihi.toString()
                            val textString = AbonelikHesapla
                                    .setAbonelikKontrol(devamEdecekOdunst.toLong())
                            val uyeTarihi = findViewById<View>(R.id.tv_uyelik_bitis_tarihi) as TextView
                            // AbonelikHesapla returns "Pasif" for an end date it treats as
                            // inactive. In that case the label keeps its layout text and the base
                            // resets to now.
                            if (textString == "Pasif") {
                                abonelikDurumu = false
                                mAbonelikBitisTarihi = System.currentTimeMillis()
                            } else {
                                abonelikDurumu = true
                                mAbonelikBitisTarihi = tarih.abonelikBitisTarihi
                                uyeTarihi.text = textString
                            }

                        }
                    }

                    // Read errors are ignored, so the previous label and base values stay.
                    override fun onCancelled(databaseError: DatabaseError) {

                    }
                })

    }

    private fun haftalikUcretiOku() {

        val satinAlButonu = findViewById<TextView>(R.id.btn_haftalik_satin_al)
        val ucretTuru = findViewById<TextView>(R.id.tv_ucret_turu_haftalik)
        val ucretDegeri = findViewById<TextView>(R.id.tv_ucret_degeri_haftalik)
        val ucretKusurat = findViewById<TextView>(R.id.tv_ucret_kusurat_haftalik)
        val ucretBirimi = findViewById<TextView>(R.id.tv_ucret_birimi_haftalik)

        // The price record keyed "1" is the weekly option. Its fields are copied into the weekly
        // TextViews.
        FirebaseDatabase.getInstance()
                .reference
                .child("ucretler")
                .orderByKey()
                .equalTo("1")
                .addListenerForSingleValueEvent(object : ValueEventListener {
                    override fun onDataChange(dataSnapshot: DataSnapshot) {
                        for (i in dataSnapshot.children) {
                            val opsiyon1 = dataSnapshot.child(i.key!!).getValue(UcretlerModel::class.java)
                            val opsiyon1Birimi = opsiyon1?.ucretBirimi
                            val opsiyon1Değeri = opsiyon1?.ucretDegeri
                            val opsiyon1Kusurat = opsiyon1?.ucretKusurat
                            val opsiyon1Türü = opsiyon1?.ucretTuru

                            ucretTuru.text = opsiyon1Türü
                            ucretDegeri.text = opsiyon1Değeri
                            ucretKusurat.text = opsiyon1Kusurat
                            ucretBirimi.text = opsiyon1Birimi

                            // The buy button appears only after a matching price record arrives,
                            // so a missing record leaves it as the layout defines it.
                            satinAlButonu.visibility = View.VISIBLE
                        }
                    }

                    // On a failed read the prices stay unfilled and the button is not shown by
                    // this code.
                    override fun onCancelled(databaseError: DatabaseError) {

                    }
                })
    }

    private fun aylikUcretiOku() {

        val satinAlButonu = findViewById<TextView>(R.id.btn_aylik_satin_al)
        val ucretTuru = findViewById<TextView>(R.id.tv_ucret_turu_aylik)
        val ucretDegeri = findViewById<TextView>(R.id.tv_ucret_degeri_aylik)
        val ucretKusurat = findViewById<TextView>(R.id.tv_ucret_kusurat_aylik)
        val ucretBirimi = findViewById<TextView>(R.id.tv_ucret_birimi_aylik)

        // Same as the weekly read but for the record keyed "2", which fills the monthly views.
        FirebaseDatabase.getInstance()
                .reference
                .child("ucretler")
                .orderByKey()
                .equalTo("2")
                .addListenerForSingleValueEvent(object : ValueEventListener {
                    override fun onDataChange(dataSnapshot: DataSnapshot) {
                        for (i in dataSnapshot.children) {
                            val opsiyon2 = dataSnapshot.child(i.key!!).getValue(UcretlerModel::class.java)
                            val opsiyon2Birimi = opsiyon2?.ucretBirimi
                            val opsiyon2Değeri = opsiyon2?.ucretDegeri
                            val opsiyon2Kusurat = opsiyon2?.ucretKusurat
                            val opsiyon2Türue = opsiyon2?.ucretTuru
                            ucretTuru.text = opsiyon2Türue
                            ucretDegeri.text = opsiyon2Değeri
                            ucretKusurat.text = opsiyon2Kusurat
                            ucretBirimi.text = opsiyon2Birimi

                            satinAlButonu.visibility = View.VISIBLE
                        }
                    }

                    override fun onCancelled(databaseError: DatabaseError) {

                    }
                })
    }

    private fun btnHaftalikAbonelik() {
        val btnHaftalikAbonelik = findViewById<View>(R.id.btn_haftalik_satin_al) as TextView
        // The product ID and the mSatinAlma value must stay paired; onPurchasesUpdated relies on
        // that pairing to choose the end-date calculation.
        btnHaftalikAbonelik.setOnClickListener {
            buyProduct("haftalik_abonelik_satin_al")
            mSatinAlma = "haftalik"
        }
    }

    private fun btnAylikAbonelik() {
        val btnAylikAbonelik = findViewById<View>(R.id.btn_aylik_satin_al) as TextView
        btnAylikAbonelik.setOnClickListener {
            buyProduct("aylik_abonelik_satin_al")
            mSatinAlma = "aylik"
        }
    }

    /**
     * Products are bought as one-time INAPP items rather than subscriptions, which is why each
     * purchase is consumed afterwards. mBillingClient is always built before any click handler
     * exists.
     */
    private fun buyProduct(productId: String) {
        val flowParams = BillingFlowParams.newBuilder().setSku(productId).setType(BillingClient.SkuType.INAPP).build()
        mBillingClient!!.launchBillingFlow(this, flowParams)
    }

    override fun onPurchasesUpdated(responseCode: Int, purchases: List<Purchase>?) {
        if (responseCode == BillingClient.BillingResponse.OK && purchases != null) {
            for (p in purchases) {
                // Consuming makes the same item purchasable again. The end date is extended only
                // after consumption succeeds, so a failed consume writes nothing.
                mBillingClient!!.consumeAsync(p.purchaseToken) { code, _ ->
                    if (code == BillingClient.BillingResponse.OK) {
                        if (mSatinAlma == "haftalik") {
                            haftalikAbonelikSatinAl()
                        } else if (mSatinAlma == "aylik") {
                            aylikAbonelikSatinAl()
                        }
                    }
                }
            }
        } else if (responseCode == BillingClient.BillingResponse.USER_CANCELED) {
            billingCanceled()
        } else {
            billingCanceled()
        }
    }

    /**
     * Intentionally empty: a cancelled or failed purchase leaves the screen as it is.
     */
    private fun billingCanceled() {}

    private fun aylikAbonelikSatinAl() {

        bitisZamaniYazdir()

        // Writes the new monthly end date, computed from mAbonelikBitisTarihi, to
        // Users/<uid>/abonelikBitisTarihi. This throws if no user is signed in.
        FirebaseDatabase.getInstance().reference
                .child("Users")
                .child(FirebaseAuth.getInstance().currentUser?.uid!!)
                .child("abonelikBitisTarihi")
                .setValue(AbonelikHesapla.setAylikAbonelik(mAbonelikBitisTarihi))
        // The activity switch does not wait for the database write to complete.
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    private fun haftalikAbonelikSatinAl() {

        bitisZamaniYazdir()

        // Weekly counterpart of the monthly write, using the same path and base value.
        FirebaseDatabase.getInstance().reference
                .child("Users")
                .child(FirebaseAuth.getInstance().currentUser?.uid!!)
                .child("abonelikBitisTarihi")
                .setValue(AbonelikHesapla.setHaftalikAbonelik(mAbonelikBitisTarihi))
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The up arrow closes the screen, and the item is still passed to the superclass.
            android.R.id.home -> finish()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Back finishes explicitly; the superclass then also receives the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish()
        }
        return super.onKeyDown(keyCode, event)
    }

}
