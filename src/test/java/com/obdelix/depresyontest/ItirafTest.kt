/*
 * Checks the confession screens where their behaviour is tested apart from the Dert köşesi's. A
 * push of type itiraf is fed to the messaging service while the add screen is open and after it
 * stops, and shown notifications are counted through the shadowed NotificationManager. A seeded
 * confession comment is answered through the reply screen, and the reply's notification entry must
 * lead back to the confession comments. The edit test checks that an empty title keeps the screen,
 * and that a valid one is saved and passed back.
 */
package com.obdelix.depresyontest

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.widget.EditText
import android.widget.TextView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.messaging.RemoteMessage
import com.obdelix.depresyontest.activitys.BildirimActivity
import com.obdelix.depresyontest.activitys.ItirafDuzenleActivity
import com.obdelix.depresyontest.activitys.ItirafEkleActivity
import com.obdelix.depresyontest.activitys.ItirafYorumActivity
import com.obdelix.depresyontest.activitys.ItirafYorumEkleActivity
import com.obdelix.depresyontest.services.MyFirebaseMessagingService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** İtiraflar, where their code differs from the Dert köşesi's: the add screen's open flag, and the reply chain. */
@RunWith(RobolectricTestRunner::class)
class ItirafTest {
    @Before
    fun boot() = TestApp.boot()

    @Test
    fun itirafPushesAreHeldBackWhileTheAddScreenIsOpen() {
        TestApp.signUp("ayse@example.com", "Ayşe", "Kadın")
        val push = RemoteMessage(mapOf("bildirim_turu" to "itiraf", "baslik" to "Depresyon", "icerik" to "Yeni bir itiraf",
            "sohbet_odasi_id" to "-NabcdefghijKLMN"))
        // setupService creates the service, and onMessageReceived is then called directly, without
        // real messaging delivery.
        val service = Robolectric.setupService(MyFirebaseMessagingService::class.java)
        // The shadow keeps every notification posted, so their count shows whether the push was
        // shown.
        val shown = shadowOf(RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

        // The controller is kept, not the activity, so the screen can be paused and stopped later.
        val add = Robolectric.buildActivity(ItirafEkleActivity::class.java).setup()
        service.onMessageReceived(push)
        // While the add screen is open, the push must show no notification.
        assertEquals(0, shown.allNotifications.size)

        add.pause().stop()
        service.onMessageReceived(push)
        // Once the screen has left the foreground, the same push shows exactly one notification.
        assertEquals(1, shown.allNotifications.size)
    }

    @Test
    fun aReplyReachesTheRepliedUserWhoseEntryOpensTheConfessionComments() {
        val owner = TestApp.signUp("ayse@example.com", "Ayşe", "Kadın")
        val commenter = TestApp.signUp("ali@example.com", "Ali")
        // Only a fresh key is taken from push(); the confession is then written under it
        // explicitly.
        val key = FirebaseDatabase.getInstance().reference.child("itiraflar").push().key!!
        FirebaseDatabase.getInstance().reference.child("itiraflar").child(key).setValue(mapOf("storyKey" to key,
            "storyTitle" to "Ayşe'nin uzun itirafı", "story" to "Uzun bir itiraf", "userId" to owner, "storyTime" to 1L,
            "yorumlar" to mapOf("y1" to mapOf("key" to "y1", "userid" to commenter, "comment" to "Geçmiş olsun", "comusername" to ""))))
        // The signed-in user switches to the owner, so the owner is the one who replies.
        FirebaseAuth.getInstance().signInWithEmailAndPassword("ayse@example.com", "parola1")

        val comments = Robolectric.buildActivity(ItirafYorumActivity::class.java, Intent(RuntimeEnvironment.getApplication(),
            ItirafYorumActivity::class.java).putExtra("story_id", key).putExtra("mStoryUserID", owner)).setup().get()
        TestApp.idle()
        // The reply button on the only row starts ItirafYorumEkleActivity, which gets the
        // commenter's details.
        comments.findViewById<RecyclerView>(R.id.yorumlarList).getChildAt(0).findViewById<TextView>(R.id.yanitla_btn).performClick()
        val reply = Robolectric.buildActivity(ItirafYorumEkleActivity::class.java, TestApp.nextStarted(comments)).setup().get()
        // The reply screen shows the name of the user being answered.
        assertEquals("Ali", reply.findViewById<TextView>(R.id.tvComName).text.toString())
        reply.findViewById<EditText>(R.id.editTextmetin).setText("Sağ ol")
        shadowOf(reply).clickMenuItem(R.id.ekle)
        TestApp.idle()
        // Only the reply carries a username, because the seeded comment has none, and it must be
        // the replier's name.
        assertEquals(listOf("Ayşe"), (TestApp.read("itiraflar/$key/yorumlar") as Map<*, *>).values.mapNotNull { (it as Map<*, *>)["username"] })
        // The notification entry is filed under the replied user and uses the
        // yorumuna_yanıt_verildi text.
        assertEquals(reply.getString(R.string.yorumuna_yanıt_verildi), TestApp.read("Bildirim/$commenter/$key/message"))
        assertEquals(ItirafYorumActivity::class.java.name, TestApp.nextStarted(reply)!!.component!!.className)

        // The signed-in user switches to the commenter, so the notification list shows their
        // entries.
        FirebaseAuth.getInstance().signInWithEmailAndPassword("ali@example.com", "parola1")
        val list = Robolectric.buildActivity(BildirimActivity::class.java).setup().get()
        TestApp.idle()
        list.findViewById<RecyclerView>(R.id.bildirim_list).getChildAt(0).performClick()
        val opened = TestApp.nextStarted(list)!!
        assertEquals(ItirafYorumActivity::class.java.name, opened.component!!.className)
        // The entry opens the confession's comments, with the confession key passed as story_id.
        assertEquals(key, opened.getStringExtra("story_id"))
    }

    @Test
    fun ownerEditsTheConfessionAndAFailedCheckKeepsTheScreen() {
        val owner = TestApp.signUp("ayse@example.com", "Ayşe", "Kadın")
        // The confession is seeded under the fixed key i1 rather than a push key.
        FirebaseDatabase.getInstance().reference.child("itiraflar/i1").setValue(mapOf("storyKey" to "i1", "storyTitle" to "Eski", "story" to "Eski", "userId" to owner))
        val edit = Robolectric.buildActivity(ItirafDuzenleActivity::class.java, Intent(RuntimeEnvironment.getApplication(), ItirafDuzenleActivity::class.java)
            .putExtra("story_id", "i1").putExtra("mStoryUserID", owner).putExtra("storyTitle", "Eski").putExtra("story_text", "Eski")).setup().get()
        edit.findViewById<EditText>(R.id.editTextbaslik).setText("")
        // The text is 140 characters, so only the empty title can cause the refusal.
        edit.findViewById<EditText>(R.id.editTextmetin).setText("İtiraf ".repeat(20))
        shadowOf(edit).clickMenuItem(R.id.ekle)
        assertEquals(edit.getString(R.string.baslik_yazin), ShadowToast.getTextOfLatestToast())
        // A refused save starts nothing, so the screen and its edits stay.
        assertNull(TestApp.nextStarted(edit))

        edit.findViewById<EditText>(R.id.editTextbaslik).setText("Yeni uzun itiraf başlığı")
        shadowOf(edit).clickMenuItem(R.id.ekle)
        TestApp.idle()
        assertEquals("Yeni uzun itiraf başlığı", TestApp.read("itiraflar/i1/storyTitle"))
        // The saved title is passed on in the intent that leaves the edit screen.
        assertEquals("Yeni uzun itiraf başlığı", TestApp.nextStarted(edit)!!.getStringExtra("storyTitle"))
    }
}
