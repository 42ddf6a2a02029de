/*
 * Checks the ad-removal purchases: what each buy button writes to the user's reklamBitisTarihi
 * field, and whether the banner shows on the home and stories screens. buy() presses a button
 * twice on a new ReklamlariKaldirActivity, first with nothing armed so the billing client reports
 * a cancel, then after BillingClient.armPurchaseForTests so the next flow reports a bought
 * purchase. user() reads the record back through a single-value listener, and bannerShown() builds
 * a screen and reads its AdView's visibility.
 */
package com.obdelix.depresyontest

import android.app.Activity
import android.view.View
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.google.android.gms.ads.AdView
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.obdelix.depresyontest.activitys.HikayeListesiActivity
import com.obdelix.depresyontest.activitys.ReklamlariKaldirActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReklamTest {
    @Before
    fun boot() = TestApp.boot()

    /**
     * The listener runs only when idle() runs the posted work; v!! throws if no snapshot came.
     */
    private fun user(uid: String): DataSnapshot {
        var v: DataSnapshot? = null
        FirebaseDatabase.getInstance().reference.child("Users").child(uid).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(s: DataSnapshot) { v = s }
            override fun onCancelled(e: DatabaseError) {}
        })
        TestApp.idle()
        return v!!
    }

    /** Buys [button] on ReklamlariKaldirActivity, first unpaid, then delivered; returns the started screen. */
    private fun buy(uid: String, button: Int): String {
        val a = Robolectric.buildActivity(ReklamlariKaldirActivity::class.java).setup().get()
        TestApp.idle()
        a.findViewById<View>(button).performClick()
        TestApp.idle()
        // A cancelled flow writes no end date and opens no screen.
        assertNull(user(uid).child("reklamBitisTarihi").value)
        assertNull(TestApp.nextStarted(a))
        // Arms only the next launchBillingFlow, so the following click is the one that succeeds.
        BillingClient.armPurchaseForTests(Purchase("sku", "token"))
        a.findViewById<View>(button).performClick()
        TestApp.idle()
        return TestApp.nextStarted(a)!!.component!!.className
    }

    @Test
    fun monthlyAndYearlyAdRemovalSetTheEndDate() {
        val uid = TestApp.signUp("ali@example.com", "Ali")
        for ((button, days) in listOf(R.id.btn_aylik_abonelik_satin_al to 30L, R.id.btn_yillik_abonelik_satin_al to 360L)) {
            // Clears the date left by the previous pass, so the unpaid press in buy() still finds
            // none.
            FirebaseDatabase.getInstance().reference.child("Users/$uid/reklamBitisTarihi").removeValue()
            val since = System.currentTimeMillis()
            assertEquals(MainActivity::class.java.name, buy(uid, button))
            val end = user(uid).child("reklamBitisTarihi").value as Long
            // The end must be the period's days after a moment between since and now; monthly adds
            // 30 × 86,400,000 = 2,592,000,000 ms.
            assertTrue(end in since + days * 86400000L..System.currentTimeMillis() + days * 86400000L)
        }
    }

    private fun bannerShown(screen: Class<out Activity>): Boolean {
        val a = Robolectric.buildActivity(screen).setup().get()
        TestApp.idle()
        return a.findViewById<AdView>(R.id.adView).visibility == View.VISIBLE
    }

    @Test
    fun boughtAdRemovalHidesTheBannerOnHomeAndTheStoriesList() {
        val screens = listOf(MainActivity::class.java, HikayeListesiActivity::class.java)
        for (button in listOf(R.id.btn_omur_boyu_satin_al, R.id.btn_aylik_abonelik_satin_al)) {
            // The button id makes each email distinct, so each pass buys for a new account.
            val uid = TestApp.signUp("ali$button@example.com", "Ali")
            assertEquals(MainActivity::class.java.name, buy(uid, button))
            screens.forEach { assertFalse(it.name, bannerShown(it)) }
        }
        // Signing up makes this account, which bought nothing, the current user, so its screens
        // keep the banner.
        TestApp.signUp("veli@example.com", "Veli")
        screens.forEach { assertTrue(it.name, bannerShown(it)) }
    }
}
