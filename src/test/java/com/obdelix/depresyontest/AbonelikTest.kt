/*
 * Tests subscription purchases on Robolectric, from AbonelikActivity itself and from the
 * subscription dialogs that ProfilActivity, KonusmalarActivity and AccountSettingsActivity show to
 * a user without one. Each test signs up a user and starts a screen, then goes through buy(). It
 * clicks a buy button once with no purchase armed and checks that nothing happens. It arms a
 * purchase with BillingClient.armPurchaseForTests, clicks again, and checks that
 * Users/<uid>/abonelikBitisTarihi falls in the expected window. Most tests then start the screen
 * again to show the locked feature now opens. Every start and click is followed by TestApp.idle
 * before anything is asserted.
 */
package com.obdelix.depresyontest

import android.app.Activity
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.google.firebase.database.FirebaseDatabase
import com.obdelix.depresyontest.activitys.AbonelikActivity
import com.obdelix.depresyontest.activitys.AccountSettingsActivity
import com.obdelix.depresyontest.activitys.KonusmalarActivity
import com.obdelix.depresyontest.activitys.MessageActivity
import com.obdelix.depresyontest.activitys.ProfilActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AbonelikTest {
    /**
     * Milliseconds in a day; every expected end date below is a whole number of these added to a
     * base time.
     */
    private val day = 86400000L
    /**
     * JUnit makes a new instance for each test method, so this is read before any purchase in that
     * test and serves as the low end of the end-date window in buy.
     */
    private val started = System.currentTimeMillis()

    @Before
    fun boot() = TestApp.boot()

    /**
     * setup() takes the activity through create, start and resume. A null intent leaves the start
     * intent to Robolectric, and the idle runs what the start queued.
     */
    private fun <T : Activity> start(c: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(c, intent).setup().get().also { TestApp.idle() }


    private fun View.click() { performClick(); TestApp.idle() }

    /**
     * Clicks [buy] unpaid (nothing changes), then with a delivered purchase; checks that the end
     * date written is [days] on from the time the test began, and returns the screen started next.
     */
    private fun buy(a: Activity, uid: String, buy: () -> View, days: Long): Intent? {
        val since = started
        buy().click()
        // With no purchase armed, the click must neither write an end date nor start another
        // screen.
        assertNull(TestApp.read("Users/$uid/abonelikBitisTarihi"))
        assertNull(TestApp.nextStarted(a))
        BillingClient.armPurchaseForTests(Purchase("sku", "token"))
        buy().click()
        // For a user with no subscription the end is counted from the purchase time. With days =
        // 30 it must lie between started + 30 days and the current time + 30 days.
        assertTrue(TestApp.read("Users/$uid/abonelikBitisTarihi") as Long in since + days * day..System.currentTimeMillis() + days * day)
        return TestApp.nextStarted(a)
    }

    /** The subscription dialog as shown: prices from ucretler. */
    private fun dialog(): View {
        val d = ShadowAlertDialog.getLatestAlertDialog()!!
        // Reads the weekly label, the weekly price split into whole part, decimal part and unit,
        // and the monthly whole part from the dialog's views.
        assertEquals(listOf("Haftalık", "9", ",99", "TL", "29"), listOf(R.id.tv_ucret_turu_haftalik, R.id.tv_ucret_degeri_haftalik,
            R.id.tv_ucret_kusurat_haftalik, R.id.tv_ucret_birimi_haftalik, R.id.tv_ucret_degeri_aylik).map { d.findViewById<TextView>(it).text.toString() })
        // Callers use the decor view to find the buy buttons inside the dialog.
        return d.window!!.decorView
    }

    @Test
    fun abonelikShowsPricesAndADeliveredPurchaseSubscribes() {
        val uid = TestApp.signUp("ali@example.com", "Ali")
        val a = start(AbonelikActivity::class.java)
        // A user with no abonelikBitisTarihi sees the no-subscription text.
        assertEquals("Aktif aboneliğin yok", a.findViewById<TextView>(R.id.tv_uyelik_bitis_tarihi).text.toString())
        assertEquals("Haftalık", a.findViewById<TextView>(R.id.tv_ucret_turu_haftalik).text.toString())
        assertEquals("29", a.findViewById<TextView>(R.id.tv_ucret_degeri_aylik).text.toString())
        // The monthly button gives 30 days, then the screen starts MainActivity and finishes
        // itself.
        val next = buy(a, uid, { a.findViewById(R.id.btn_aylik_satin_al) }, 30)
        assertEquals(MainActivity::class.java.name, next!!.component!!.className)
        assertTrue(a.isFinishing)
    }

    @Test
    fun daysLeftAreShownAndABuyExtendsTheCurrentEnd() {
        // Ten days plus an hour ahead: the extra hour keeps the whole-day count at 10 while the
        // test runs.
        val end = System.currentTimeMillis() + 10 * day + 3600000L
        val uid = TestApp.signUp("ali@example.com", "Ali", extra = mapOf("abonelikBitisTarihi" to end))
        val a = start(AbonelikActivity::class.java)
        assertEquals("Aboneliğinin Bitmesine 10 Gün Kaldı", a.findViewById<TextView>(R.id.tv_uyelik_bitis_tarihi).text.toString())
        a.findViewById<View>(R.id.btn_haftalik_satin_al).click()
        // An unpaid click leaves the stored end as it was.
        assertEquals(end, TestApp.read("Users/$uid/abonelikBitisTarihi"))
        BillingClient.armPurchaseForTests(Purchase("haftalik_abonelik_satin_al", "t"))
        a.findViewById<View>(R.id.btn_haftalik_satin_al).click()
        // A weekly purchase while an end is still ahead adds 8 days to that end rather than to the
        // current time: end + 691200000 ms.
        assertEquals(end + 8 * day, TestApp.read("Users/$uid/abonelikBitisTarihi"))
    }

    @Test
    fun profilDialogSubscribesAndTheAnonymousMessageOpens() {
        val ayse = TestApp.signUp("ayse@example.com", "Ayşe", "Kadın")
        val uid = TestApp.signUp("ali@example.com", "Ali")
        val intent = Intent().putExtra("USER_ID", ayse)
        val a = start(ProfilActivity::class.java, intent)
        a.findViewById<View>(R.id.btnGizliMesaj).click()
        val d = dialog()
        // Ali's record is the one checked, and the weekly button in this dialog also gives 8 days.
        assertEquals(MainActivity::class.java.name, buy(a, uid, { d.findViewById(R.id.btn_haftalik_satin_al) }, 8)!!.component!!.className)
        assertEquals("Haftalık Abone Süreniz Başladı", ShadowToast.getTextOfLatestToast())

        val b = start(ProfilActivity::class.java, intent)
        // A second screen for the same profile now opens the message dialog with its text field
        // instead of the subscription dialog.
        b.findViewById<View>(R.id.btnGizliMesaj).click()
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog()!!.findViewById(R.id.dialog_editText))
    }

    @Test
    fun konusmalarDialogSubscribesAndTheLockedConversationOpens() {
        val ayse = TestApp.signUp("ayse@example.com", "Ayşe", "Kadın")
        val uid = TestApp.signUp("ali@example.com", "Ali")
        // A row in Ali's conversation list from an anonymous Ayşe: the key carries the ANON-
        // prefix and anonim names her.
        FirebaseDatabase.getInstance().reference.child("konusmalar/$uid/ANON-$ayse").setValue(mapOf("message" to "Selam",
            "time" to System.currentTimeMillis(), "sender" to ayse, "receiver" to uid, "anonim" to ayse, "yeni" to "YENİ"))
        fun openRow(a: KonusmalarActivity) =
            a.findViewById<RecyclerView>(R.id.konusmalarList).findViewHolderForAdapterPosition(0)!!.itemView.click()
        val a = start(KonusmalarActivity::class.java)
        // Without a subscription, tapping the anonymous row shows the subscription dialog instead
        // of opening the chat.
        openRow(a)
        val d = dialog()
        assertEquals(MainActivity::class.java.name, buy(a, uid, { d.findViewById(R.id.btn_aylik_satin_al) }, 30)!!.component!!.className)

        val b = start(KonusmalarActivity::class.java)
        openRow(b)
        // After the purchase the same row starts MessageActivity.
        assertEquals(MessageActivity::class.java.name, TestApp.nextStarted(b)!!.component!!.className)
    }

    @Test
    fun accountSettingsDialogSubscribesAndTheNewPictureOpens() {
        val uid = TestApp.signUp("ali@example.com", "Ali")
        val a = start(AccountSettingsActivity::class.java)
        a.findViewById<View>(R.id.foto_yukle).click()
        // Without a subscription the picture button does not add the picker fragment tagged
        // fotosec; the subscription dialog appears instead.
        assertNull(a.fragmentManager.findFragmentByTag("fotosec"))
        val d = dialog()
        val next = buy(a, uid, { d.findViewById(R.id.btn_aylik_satin_al) }, 30)!!
        assertEquals("Aylık Abone Süreniz Başladı", ShadowToast.getTextOfLatestToast())

        // Here the intent that buy returned serves only as the start intent; the new screen finds
        // the stored subscription and adds the picker.
        val b = start(AccountSettingsActivity::class.java, next)
        b.findViewById<View>(R.id.foto_yukle).click()
        assertNotNull(b.fragmentManager.findFragmentByTag("fotosec"))
    }
}
