/*
 * Exercises the chat room screen against the database path in chat: the message list and its
 * labels, sending, bans, pushes to other members through a mock HTTP server, and the sign-in
 * check. Tests seed data with put(), which writes and then idles the main looper so open listeners
 * see the change before the next assertion. signUp signs in each account it makes, so the last
 * account signed up in a test is the one the room treats as its user.
 */
package com.obdelix.depresyontest

import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.google.firebase.database.FirebaseDatabase
import com.google.gson.Gson
import com.obdelix.depresyontest.activitys.AccountSettingsActivity
import com.obdelix.depresyontest.activitys.ProfilActivity
import com.obdelix.depresyontest.activitys.SohbetOdasiActivity
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SohbetOdasiTest {
    /**
     * Messages sit under sohbetOdasiMesajlari and members under sohbetOdasindakiKullanicilar below
     * this path.
     */
    private val chat = "sohbetOdasi/-L6mqYyVHsl3Y5T_4gwv"

    @Before
    fun boot() = TestApp.boot()

    @Test
    fun roomShowsLatestMessagesAndOwnPictureAndOpensProfileAndSettings() {
        val ayse = TestApp.signUp("ayse@example.com", "Ayşe", "Kadın")
        TestApp.signUp("zeynep@example.com", "Zeynep", "Kadın")
        // Seeds 31 messages with keys m101 to m131; each is five minutes old except selam 30,
        // which is one minute in the future.
        for (i in 1..31) {
            put("$chat/sohbetOdasiMesajlari/m${100 + i}", mapOf("mesaj" to "selam $i", "kullaniciId" to ayse,
                "adi" to "Ayşe", "profilResmi" to "", "timestamp" to System.currentTimeMillis() + (if (i == 30) 60000 else -5 * 60000)))
        }
        val room = Robolectric.buildActivity(SohbetOdasiActivity::class.java).setup().get()
        TestApp.idle()

        val list = room.findViewById<RecyclerView>(R.id.rvMesajlar)
        // Only 30 of the 31 show, and the last row, position 29, holds the newest key m131.
        assertEquals(30, list.adapter!!.itemCount)
        val row = list.findViewHolderForAdapterPosition(29)!!.itemView
        assertEquals("Ayşe", row.findViewById<TextView>(R.id.isimLayout).text.toString())
        assertEquals("selam 31", row.findViewById<TextView>(R.id.mesajLayout).text.toString())
        // Five minutes old gives the 5Dkk label.
        assertEquals("5Dkk", row.findViewById<TextView>(R.id.tvMesajTarih).text.toString())
        // A time from a clock ahead of this one shows no label.
        assertEquals("", list.findViewHolderForAdapterPosition(28)!!.itemView.findViewById<TextView>(R.id.tvMesajTarih).text.toString())
        // An edit to one of the writer's messages changes that message alone.
        put("$chat/sohbetOdasiMesajlari/m131/mesaj", "düzeltildi")
        // Position 28 keeps selam 30 while position 29 takes the edited text.
        assertEquals(listOf("selam 30", "düzeltildi"), listOf(28, 29).map { list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.mesajLayout).text.toString() })
        // With an empty profilResmi and gender Kadın, the row shows the women's default icon; the
        // room's own picture does the same for the signed-in account, also Kadın.
        assertEquals(R.drawable.usericonkadin, shadowOf(row.findViewById<ImageView>(R.id.resimLayout).drawable).createdFromResId)
        assertEquals(R.drawable.usericonkadin, shadowOf(room.findViewById<ImageView>(R.id.profilImageSohbet).drawable).createdFromResId)

        row.performClick()
        val profil = TestApp.nextStarted(room)!!
        assertEquals(ProfilActivity::class.java.name, profil.component!!.className)
        assertEquals(ayse, profil.getStringExtra("USER_ID"))

        // The noti menu item opens the account settings.
        shadowOf(room).clickMenuItem(R.id.noti)
        assertEquals(AccountSettingsActivity::class.java.name, TestApp.nextStarted(room)!!.component!!.className)
    }

    @Test
    fun sendingWritesTheMessageUnderTheWritersName() {
        val me = TestApp.signUp("ali@example.com", "Ali")
        val room = Robolectric.buildActivity(SohbetOdasiActivity::class.java).setup().get()
        TestApp.idle()
        // The first writer of the empty room taps the field, then sends.
        room.findViewById<EditText>(R.id.edtMesajYaz).performClick()
        room.findViewById<EditText>(R.id.edtMesajYaz).setText("merhaba")
        room.findViewById<ImageView>(R.id.imgMesajGonder).performClick()
        TestApp.idle()

        @Suppress("UNCHECKED_CAST")
        val message = (TestApp.read("$chat/sohbetOdasiMesajlari") as Map<String, Map<String, Any>>).values.single()
        assertEquals(listOf("merhaba", me, "Ali"), listOf(message["mesaj"], message["kullaniciId"], message["adi"]))
        assertEquals("", room.findViewById<EditText>(R.id.edtMesajYaz).text.toString())
        val list = room.findViewById<RecyclerView>(R.id.rvMesajlar)
        assertEquals("merhaba", list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.mesajLayout).text.toString())
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // idleFor moves the looper clock 50 ms ahead and runs tasks due within it, which plain
        // idle() leaves waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        val homeRoom = home.findViewById<RecyclerView>(R.id.list_sohbet_home)
        // The home screen's chat list shows the room's newest message in its first child.
        assertEquals("merhaba", homeRoom.getChildAt(0).findViewById<TextView>(R.id.mesajLayout).text.toString())
    }

    @Test
    fun anEmptyTextOrABannedWriterSendsNothing() {
        val me = TestApp.signUp("ali@example.com", "Ali")
        var room = Robolectric.buildActivity(SohbetOdasiActivity::class.java).setup().get()
        TestApp.idle()
        room.findViewById<ImageView>(R.id.imgMesajGonder).performClick()
        // An empty field writes nothing and shows this toast.
        assertEquals("Mesaj yaz!", ShadowToast.getTextOfLatestToast())

        // Bans the signed-in account by writing its uid under cezaliKullanicilar.
        put("cezaliKullanicilar/$me", me)
        // A ban that comes while the room is open stops sending there too.
        room.findViewById<EditText>(R.id.edtMesajYaz).setText("merhaba")
        room.findViewById<ImageView>(R.id.imgMesajGonder).performClick()
        TestApp.idle()
        assertNull(TestApp.read("$chat/sohbetOdasiMesajlari"))
        // Clears earlier toasts so the next assertion sees only what the reopened room shows.
        ShadowToast.reset()
        room = Robolectric.buildActivity(SohbetOdasiActivity::class.java).setup().get()
        TestApp.idle()
        assertEquals("Sohbet bölümüne mesaj yazmanız yasaklandı", ShadowToast.getTextOfLatestToast())
        room.findViewById<EditText>(R.id.edtMesajYaz).setText("merhaba")
        room.findViewById<ImageView>(R.id.imgMesajGonder).performClick()
        TestApp.idle()
        assertNull(TestApp.read("$chat/sohbetOdasiMesajlari"))
    }

    @Test
    fun aMessageAsksAPushForEachOtherMemberOfTheRoom() {
        val ayse = TestApp.signUp("ayse@example.com", "Ayşe", "Kadın", mapOf("mesajToken" to "ayse-token"))
        val veli = TestApp.signUp("veli@example.com", "Veli", extra = mapOf("mesajToken" to "veli-token"))
        // Members with no token, or no record, get no push.
        val tokenless = TestApp.signUp("zeynep@example.com", "Zeynep", "Kadın")
        val me = TestApp.signUp("ali@example.com", "Ali")
        // Members are two accounts with tokens, the sender, an account with no token and a uid
        // that has no Users record.
        for (uid in listOf(ayse, veli, me, tokenless, "silinmis")) put("$chat/sohbetOdasindakiKullanicilar/$uid", uid)
        val server = MockWebServer()
        // One queued reply for each push the test expects.
        server.enqueue(MockResponse().setBody("{}"))
        server.enqueue(MockResponse().setBody("{}"))
        server.start()
        val room = Robolectric.buildActivity(SohbetOdasiActivity::class.java).setup().get()
        // Points the push requests at the mock server before any message is sent.
        room.mBaseUrl = server.url("/fcm/").toString()
        TestApp.idle()
        room.findViewById<EditText>(R.id.edtMesajYaz).setText("merhaba")
        room.findViewById<ImageView>(R.id.imgMesajGonder).performClick()
        TestApp.idle()

        // Waits up to 10 seconds for each of the two requests, checks its path and key header, and
        // parses its JSON body.
        val bodies = (1..2).map { server.takeRequest(10, TimeUnit.SECONDS)!! }.map {
            assertEquals("/fcm/send", it.path)
            assertEquals("key=key-local", it.getHeader("Authorization"))
            Gson().fromJson(it.body.readUtf8(), Map::class.java)
        }
        // Each of the two tokens gets one push, in either order.
        assertEquals(setOf("ayse-token", "veli-token"), bodies.map { it["to"] }.toSet())
        // The data's icerik field is the text Sohbet Mesajı followed directly by the message.
        assertEquals("Sohbet Mesajımerhaba", (bodies[0]["data"] as Map<*, *>)["icerik"])
        // No third request comes within a second, so the sender, the account with no token and the
        // uid with no record get nothing.
        assertNull(server.takeRequest(1, TimeUnit.SECONDS))
        server.shutdown()
    }

    @Test
    fun aSignedOutUserIsSentToLogin() {
        // Only create() runs; the redirect to login already happens there.
        val room = Robolectric.buildActivity(SohbetOdasiActivity::class.java).create().get()
        assertEquals(LoginActivity::class.java.name, TestApp.nextStarted(room)!!.component!!.className)
        assertTrue(room.isFinishing)
    }

    /**
     * Writes value at path and idles, so listeners already attached see it before the caller goes
     * on.
     */
    private fun put(path: String, value: Any?) {
        FirebaseDatabase.getInstance().reference.child(path).setValue(value)
        TestApp.idle()
    }

}
