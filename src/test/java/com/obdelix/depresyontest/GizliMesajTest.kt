package com.obdelix.depresyontest

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.obdelix.depresyontest.activitys.EngelAyariActivity
import com.obdelix.depresyontest.activitys.KonusmalarActivity
import com.obdelix.depresyontest.activitys.MessageActivity
import com.obdelix.depresyontest.activitys.ProfilActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.util.Calendar

/** Anonymous messages: the profile's message button, the conversation list, the chat and the block settings. */
@RunWith(RobolectricTestRunner::class)
class GizliMesajTest {
    private lateinit var ayse: String
    private lateinit var ali: String

    @Before
    fun boot() {
        TestApp.boot()
        ali = TestApp.signUp("ali@example.com", "Ali", "Erkek", mapOf("mesajToken" to "tok", "bio" to "Merhaba"))
        ayse = TestApp.signUp("ayse@example.com", "Ayşe", "Kadın")
    }

    private fun read(path: String): Any? {
        var value: Any? = null
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(p0: DataSnapshot) { value = p0.value }
            override fun onCancelled(p0: DatabaseError) {}
        })
        TestApp.idle()
        return value
    }

    /** On Android the push request goes out (and fails offline, ignored). On the JVM Retrofit can't
     *  build FCMInterface's converter for Response<FCMModel> (Gson can't reflect the JDK's classes). */
    private fun idlePastPush() = try {
        TestApp.idle()
    } catch (e: IllegalArgumentException) {
        assertTrue(e.message, e.message!!.contains("FCMInterface.bildirimleriGonder"))
        TestApp.idle()
    }

    private fun signIn(email: String) {
        FirebaseAuth.getInstance().signInWithEmailAndPassword(email, "parola1")
        TestApp.idle()
    }

    private fun <T : Activity> start(type: Class<T>, intent: Intent = Intent()): T {
        val activity = Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type)).setup().get()
        TestApp.idle()
        return activity
    }

    private fun profile(userId: String) = start(ProfilActivity::class.java, Intent().putExtra("USER_ID", userId))

    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    private fun click(view: View?) {
        view!!.performClick()
        TestApp.idle()
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** The signed-in user writes [text] in the message dialog of [to]'s profile and sends it. */
    private fun sendAnon(to: String, text: String) {
        click(profile(to).findViewById(R.id.btnGizliMesaj))
        dialog().findViewById<EditText>(R.id.dialog_editText).setText(text)
        dialog().findViewById<View>(R.id.dialog_btn_message).performClick()
        idlePastPush()
    }

    /** A delivered purchase from the open subscription dialog, as the billing service sends it. */
    private fun buyWeekly() {
        BillingClient.armPurchaseForTests(Purchase("haftalik_abonelik_satin_al", "token-1"))
        click(dialog().findViewById(R.id.btn_haftalik_satin_al))
    }

    private fun rows(activity: Activity, list: Int): RecyclerView {
        val view = activity.findViewById<RecyclerView>(list)
        view.measure(0, 0)
        view.layout(0, 0, 480, 800)
        TestApp.idle()
        return view
    }

    /** The signed-in user opens the conversation list and taps its first row. */
    private fun openChat(): MessageActivity {
        val list = start(KonusmalarActivity::class.java)
        click(rows(list, R.id.konusmalarList).getChildAt(0))
        return start(MessageActivity::class.java, TestApp.nextStarted(list)!!)
    }

    @Test
    fun profileShowsTheUserAndAKadinSendsAnAnonymousMessage() {
        val born = Calendar.getInstance().apply { add(Calendar.YEAR, -30); add(Calendar.MONTH, -3) }
        FirebaseDatabase.getInstance().getReference("Users/$ali").updateChildren(mapOf("online" to "false",
            "yas" to "${born[Calendar.YEAR]}/${born[Calendar.MONTH] + 1}/1", "songiristarihi" to System.currentTimeMillis() - 180000))

        val profile = profile(ali)
        assertEquals(listOf("Ali", "Merhaba", "Erkek", "30", "Çevrimdışı", "3Dkk Önce Buradaydı"),
            listOf(R.id.tvRumuz, R.id.tvbio, R.id.tvCinsiyet, R.id.tvYas, R.id.tvCevrimici, R.id.tvEmail).map { profile.text(it) })

        sendAnon(ali, "selam")

        assertEquals("Mesaj gönderildi", ShadowToast.getTextOfLatestToast())
        val message = (read("AnonChat/$ayse/$ali") as Map<*, *>).values.single() as Map<*, *>
        assertEquals(listOf("selam", ayse, ayse, ali), listOf("message", "sender", "anonim", "receiver").map { message[it] })
        assertEquals(listOf("selam", "YENİ"), listOf(read("konusmalar/$ali/ANON-$ayse/message"), read("konusmalar/$ali/ANON-$ayse/yeni")))
        assertEquals(listOf("selam", ""), listOf(read("konusmalar/$ayse/$ali/message"), read("konusmalar/$ayse/$ali/yeni")))
        assertEquals(ayse, read("okunmamisMesaj/$ali/ANON-$ayse/sender"))
    }
}
