/*
 * Sells ad removal through Play Billing and records the purchase in the Realtime Database.
 * onCreate connects the BillingClient, and the monthly, yearly and lifetime buttons get click
 * handlers only after setup succeeds. Each handler starts a purchase flow and notes its kind in
 * mSatinAlma. onPurchasesUpdated consumes each returned purchase and, once consumption succeeds,
 * picks a writer from mSatinAlma. That writer stores a value under Users/uid/reklamBitisTarihi and
 * returns to MainActivity, which the back key also opens.
 */
package com.obdelix.depresyontest.activitys

import android.content.Intent
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v7.app.AppCompatActivity
import android.view.KeyEvent
import android.view.View
import android.widget.Toast

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.obdelix.depresyontest.MainActivity
import com.obdelix.depresyontest.R
import com.obdelix.depresyontest.models.AbonelikHesapla
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase

class ReklamlariKaldirActivity : AppCompatActivity(), PurchasesUpdatedListener {
    private var mBillingClient: BillingClient? = null
    /**
     * Kind of the last purchase started: "aylik", "yillik" or "omurboyu"; it stays null until a
     * button is clicked.
     */
    private var mSatinAlma: String? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reklamlari_kaldir)
        mBillingClient = BillingClient.newBuilder(this@ReklamlariKaldirActivity)
            .setListener(this@ReklamlariKaldirActivity).build()
        mBillingClient!!.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResponseCode: Int) {
                // If setup fails the buttons get no handlers, so no purchase flow can be launched.
                if (billingResponseCode == BillingClient.BillingResponse.OK) {
                    btnAylikAbonelik()
                    btnYillikAbonelik()
                    btnOmurBoyu()
                } else {
                    Toast.makeText(
                        this@ReklamlariKaldirActivity,
                        getString(R.string.odeme_sistemi_icin_hesabini_kontrol_et),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }

            // Only a message is shown; nothing here reconnects the client.
            override fun onBillingServiceDisconnected() {
                Toast.makeText(
                    this@ReklamlariKaldirActivity,
                    getString(R.string.odeme_sistemi_gecerli_degil),
                    Toast.LENGTH_SHORT
                ).show()
            }
        })
    }

    private fun btnYillikAbonelik() {
        val btnYillikAbonelik =
            findViewById<ConstraintLayout>(R.id.btn_yillik_abonelik_satin_al)
        btnYillikAbonelik.setOnClickListener { v: View? ->
            buyProduct("yillik_abone")
            // Set on every click, so after several clicks the last one decides which record
            // onPurchasesUpdated writes.
            mSatinAlma = "yillik"
        }
    }

    private fun btnAylikAbonelik() {
        val btnAylikAbonelik =
            findViewById<ConstraintLayout>(R.id.btn_aylik_abonelik_satin_al)
        btnAylikAbonelik.setOnClickListener { v: View? ->
            buyProduct("aylik_abone")
            mSatinAlma = "aylik"
        }
    }

    private fun btnOmurBoyu() {
        val btnOmurBoyu = findViewById<ConstraintLayout>(R.id.btn_omur_boyu_satin_al)
        btnOmurBoyu.setOnClickListener { v: View? ->
            buyProduct("omur_boyu_abone")
            mSatinAlma = "omurboyu"
        }
    }

    /**
     * Every product, including the monthly and yearly ones, is requested with the INAPP type
     * rather than SUBS.
     */
    private fun buyProduct(skuId: String) {
        val purchaseParams = BillingFlowParams.newBuilder()
            .setSku(skuId)
            .setType(BillingClient.SkuType.INAPP)
            .build()
        mBillingClient!!.launchBillingFlow(this@ReklamlariKaldirActivity, purchaseParams)
    }

    override fun onPurchasesUpdated(
        responseCode: Int,
        purchases: List<Purchase>?
    ) {
        // An OK code with a null purchase list falls through to the last branch.
        if (responseCode == BillingClient.BillingResponse.OK && purchases != null) {
            for (purchase in purchases) {
                // Consuming lets the same product be bought again; a record is written for each
                // purchase, and only when its consumption succeeds.
                mBillingClient!!.consumeAsync(
                    purchase.purchaseToken
                ) { responseCode, purchaseToken ->
                    if (responseCode == BillingClient.BillingResponse.OK) {
                        // A value other than the three strings, including null, writes nothing and
                        // leaves this screen open.
                        when (mSatinAlma) {
                            "aylik" -> aylikAbonelikSatinAl()
                            "yillik" -> yillikAbonelikSatinAl()
                            "omurboyu" -> omurBoyuSatinAl()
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

    private fun billingCanceled() {}
    private fun aylikAbonelikSatinAl() {
        // Requires a signed-in user; with none, the !! throws before anything is written. The
        // stored value is whatever AbonelikHesapla.setAylikAbonelik returns for the current time
        // in milliseconds.
        FirebaseDatabase.getInstance().reference.child("Users")
            .child(FirebaseAuth.getInstance().currentUser?.uid!!)
            .child("reklamBitisTarihi")
            .setValue(
                AbonelikHesapla.setAylikAbonelik(
                    System.currentTimeMillis()
                )
            )
        // MainActivity is started right after setValue is called, without waiting for the write to
        // complete.
        val intent = Intent(this@ReklamlariKaldirActivity, MainActivity::class.java)
        startActivity(intent)
        finish()
    }

    private fun yillikAbonelikSatinAl() {
        // Same path as the monthly writer; only the value differs, coming from setYillikAbonelik.
        FirebaseDatabase.getInstance().reference.child("Users")
            .child(FirebaseAuth.getInstance().currentUser?.uid!!)
            .child("reklamBitisTarihi")
            .setValue(
                AbonelikHesapla.setYillikAbonelik(
                    System.currentTimeMillis()
                )
            )
        val intent = Intent(this@ReklamlariKaldirActivity, MainActivity::class.java)
        startActivity(intent)
        finish()
    }

    private fun omurBoyuSatinAl() {
        // Stores the literal string "omurboyu" in the same field where the other plans store their
        // computed value, so anything reading reklamBitisTarihi must handle both kinds.
        FirebaseDatabase.getInstance().reference.child("Users")
            .child(FirebaseAuth.getInstance().currentUser?.uid!!)
            .child("reklamBitisTarihi")
            .setValue("omurboyu")
        val intent = Intent(this@ReklamlariKaldirActivity, MainActivity::class.java)
        startActivity(intent)
        finish()
    }

    /**
     * Back opens MainActivity and finishes this screen, and the key event is still passed on to
     * super.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            val intent = Intent(this@ReklamlariKaldirActivity, MainActivity::class.java)
            startActivity(intent)
            finish()
        }
        return super.onKeyDown(keyCode, event)
    }
}
