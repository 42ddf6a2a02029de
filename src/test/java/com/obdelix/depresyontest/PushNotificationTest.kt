/*
 * Covers push notifications from both ends. MyFirebaseMessagingService turns a data message into a
 * notification, and the MainActivity launch that a tap produces routes to the right screen.
 * FirebaseInstanceIDService stores a refreshed token, and the FCMInterface request carries the
 * data the service reads. Each screen marks itself open in a static flag, and the service stays
 * silent for a type while its screen is open; the flags are cleared before each test.
 * Notifications are read from the shadow of the system NotificationManager.
 */
package com.obdelix.depresyontest

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import com.obdelix.depresyontest.activitys.HikayeEkleActivity
import com.obdelix.depresyontest.activitys.HikayeListesiActivity
import com.obdelix.depresyontest.activitys.ItirafEkleActivity
import com.obdelix.depresyontest.activitys.ItirafListesiActivity
import com.obdelix.depresyontest.activitys.KonusmalarActivity
import com.obdelix.depresyontest.activitys.MessageActivity
import com.obdelix.depresyontest.activitys.ProfilActivity
import com.obdelix.depresyontest.activitys.SohbetOdasiActivity
import com.obdelix.depresyontest.models.FCMModel
import com.obdelix.depresyontest.services.FCMInterface
import com.obdelix.depresyontest.services.FirebaseInstanceIDService
import com.obdelix.depresyontest.services.MyFirebaseMessagingService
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PushNotificationTest {
    /**
     * These are getters, not stored values, so each access reads the current application and its
     * notification manager.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val manager get() = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private val notifications get() = shadowOf(manager)

    /** A new app process starts with every screen closed; the flags are statics that outlive a test here. */
    @Before
    fun boot() {
        TestApp.boot()
        MessageActivity.mesajActivityAcikmi = false
        SohbetOdasiActivity.sohbetActivityAcikmi = false
        HikayeEkleActivity.dertEkleActivityAcikmi = false
        ItirafEkleActivity.itirafEkleActivityAcikmi = false
        ProfilActivity.mesaj2ActivityAcikmi = false
    }

    @Test
    fun aChatMessageShowsANotificationWhoseTapOpensMainForTheChatRoom() {
        receive("sohbet", "-L6mqYyVHsl3Y5T_4gwv")

        val shown = notifications.allNotifications.single()
        // The title and text come straight from baslik and icerik in the message data.
        assertEquals("Dert Ortağım", shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Sohbet Mesajımerhaba", shown.extras.getString(Notification.EXTRA_TEXT))
        // Sending the content intent starts the activity on the application, where the shadow
        // records it.
        shown.contentIntent.send()
        val tapped = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, tapped.component!!.className)
        assertTrue(tapped.hasExtra("sohbet"))
    }

    @Test
    fun eachTypeRoutesToItsScreenAndIsSilentWhileThatScreenIsOpen() {
        val ayse = TestApp.signUp("ayse@example.com", "Ayşe", "Kadın")
        val me = TestApp.signUp("ali@example.com", "Ali")
        val profil = Robolectric.buildActivity(ProfilActivity::class.java, Intent().putExtra("USER_ID", ayse))
        val screens = listOf(
            Triple("gizliMesaj", Robolectric.buildActivity(MessageActivity::class.java, Intent().putExtra("CHAT_Reciver_ID", ayse)
                .putExtra("CHAT_Sender_ID", me).putExtra("ANON_ID", me).putExtra("userName", "Ayşe")), KonusmalarActivity::class.java),
            Triple("sohbet", Robolectric.buildActivity(SohbetOdasiActivity::class.java), SohbetOdasiActivity::class.java),
            Triple("dert", Robolectric.buildActivity(HikayeEkleActivity::class.java), HikayeListesiActivity::class.java),
            Triple("itiraf", Robolectric.buildActivity(ItirafEkleActivity::class.java), ItirafListesiActivity::class.java),
            Triple("gizliMesaj2", profil, KonusmalarActivity::class.java))
        // Each entry pairs a message type with the screen that must silence it and the screen its
        // tap must open; gizliMesaj and gizliMesaj2 both end in KonusmalarActivity.
        for ((type, screen, routed) in screens) {
            screen.setup()
            // The profile's popup message is opened so that this screen is in the state that
            // silences gizliMesaj2.
            if (screen == profil) profil.get().mShowPopupMessage()
            TestApp.idle()
            receive(type, "room-$type-id")
            // The type is the failure message, so a failing pass names its type; zero
            // notifications means the open screen silenced the message.
            assertEquals(type, 0, notifications.size())
            // After pause and stop, the same message must produce exactly one notification.
            screen.pause().stop()
            receive(type, "room-$type-id")
            val tap = notifications.allNotifications.single().contentIntent
            // The saved intent of the tap's PendingIntent is what launching it would deliver, so
            // building MainActivity from it replays the tap.
            val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(tap).savedIntent).setup().get()
            TestApp.idle()
            assertEquals(type, routed.name, TestApp.nextStarted(main)!!.component!!.className)
            // Clearing all notifications keeps single() valid on the next pass.
            manager.cancelAll()
        }
    }

    @Test
    fun eachOfTwoShownNotificationsOpensItsOwnScreen() {
        TestApp.signUp("ali@example.com", "Ali")
        receive("sohbet", "room-sohbet-id")
        receive("dert", "room-dert-id")
        val opened = notifications.allNotifications.map { shown ->
            val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(shown.contentIntent).savedIntent).setup().get()
            TestApp.idle()
            generateSequence { TestApp.nextStarted(main) }.map { it.component!!.className }.toList()
        }
        // The results are compared as a set because the order of shown notifications is not relied
        // on. Each launch must start only its own screen, so neither message's data leaks into the
        // other's intent.
        assertEquals(setOf(listOf(SohbetOdasiActivity::class.java.name), listOf(HikayeListesiActivity::class.java.name)), opened.toSet())
    }

    @Test
    fun aRefreshedTokenIsStoredForTheSignedInUserOnly() {
        val me = TestApp.signUp("ali@example.com", "Ali")
        val service = Robolectric.buildService(FirebaseInstanceIDService::class.java).create().get()
        service.onTokenRefresh()
        TestApp.idle()
        assertEquals(FirebaseInstanceId.getInstance().token, TestApp.read("Users/$me/mesajToken"))

        FirebaseAuth.getInstance().signOut()
        // The stored token is removed so that a write after sign-out would show up as a difference
        // in Users.
        FirebaseDatabase.getInstance().reference.child("Users/$me/mesajToken").removeValue()
        // This is a snapshot of all users; with nobody signed in, the second refresh must leave it
        // unchanged.
        val before = TestApp.read("Users")
        service.onTokenRefresh()
        TestApp.idle()
        assertEquals(before, TestApp.read("Users"))
    }

    @Test
    fun aSentRequestCarriesWhatTheReceivingServiceReads() {
        val server = MockWebServer()
        // One empty JSON reply is queued, so the enqueued call gets an answer and the callbacks
        // need do nothing.
        server.enqueue(MockResponse().setBody("{}"))
        server.start()
        val data = FCMModel.Data("Dert Ortağım", "Gizli Mesaj", "gizliMesaj2", "room-of-ayse")
        // The base URL ends in a slash, so the interface's relative path resolves under /fcm/, as
        // the path check below shows.
        Retrofit.Builder().baseUrl(server.url("/fcm/")).addConverterFactory(GsonConverterFactory.create()).build()
            .create(FCMInterface::class.java)
            .bildirimleriGonder(mapOf("Content-Type" to "application/json", "Authorization" to "key=key-local"), FCMModel("ayse-token", data))
            .enqueue(object : Callback<FCMModel> {
                override fun onResponse(call: Call<FCMModel>?, response: Response<FCMModel>?) {}
                override fun onFailure(call: Call<FCMModel>?, t: Throwable?) {}
            })
        // Waits up to ten seconds for the call made on Retrofit's thread; a timeout returns null,
        // and the !! then fails the test.
        val request = server.takeRequest(10, TimeUnit.SECONDS)!!
        server.shutdown()

        assertEquals("/fcm/send", request.path)
        @Suppress("UNCHECKED_CAST")
        val body = Gson().fromJson(request.body.readUtf8(), Map::class.java) as Map<String, Any>
        assertEquals("ayse-token", body["to"])
        @Suppress("UNCHECKED_CAST")
        val sent = body["data"] as Map<String, String>
        // The data keys must be exactly those the service reads, mapped in order from the four
        // FCMModel.Data arguments.
        assertEquals(mapOf("baslik" to "Dert Ortağım", "icerik" to "Gizli Mesaj", "bildirim_turu" to "gizliMesaj2",
            "sohbet_odasi_id" to "room-of-ayse"), sent)
        // Feeding the sent data map back to the service closes the loop: what is sent is enough to
        // show the notification.
        Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get().onMessageReceived(RemoteMessage(sent))
        assertEquals("Gizli Mesaj", notifications.allNotifications.single().extras.getString(Notification.EXTRA_TEXT))
    }

    /** A data message as a chat-room screen sends it, handed to the service as the messaging host does. */
    private fun receive(type: String, id: String) {
        val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        service.onMessageReceived(RemoteMessage(mapOf("baslik" to "Dert Ortağım", "icerik" to "Sohbet Mesajımerhaba",
            "bildirim_turu" to type, "sohbet_odasi_id" to id)))
    }

}
