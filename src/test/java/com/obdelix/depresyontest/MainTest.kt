/*
 * Exercises MainActivity, the home screen, against the database. Seeded posts, chat messages,
 * online users, unread counts and notifications must show in its lists and badges, and each
 * button, menu item and notification extra must start its screen. Helpers write data with put,
 * which idles after each write. settle also advances the main looper so the RecyclerViews lay out
 * their rows before rows reads them. Started intents are drained from the activity with started,
 * so each test can compare exactly what one step opened.
 */
package com.obdelix.depresyontest

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.obdelix.depresyontest.activitys.AbonelikActivity
import com.obdelix.depresyontest.activitys.AccountSettingsActivity
import com.obdelix.depresyontest.activitys.BildirimActivity
import com.obdelix.depresyontest.activitys.FaydaliUygulamalarActivity
import com.obdelix.depresyontest.activitys.HesabimActivity
import com.obdelix.depresyontest.activitys.HikayeListesiActivity
import com.obdelix.depresyontest.activitys.ItirafListesiActivity
import com.obdelix.depresyontest.activitys.KonusmalarActivity
import com.obdelix.depresyontest.activitys.OnlineUsersActivity
import com.obdelix.depresyontest.activitys.PozitifAforizmalarListesiActivity
import com.obdelix.depresyontest.activitys.ProfilActivity
import com.obdelix.depresyontest.activitys.ReklamlariKaldirActivity
import com.obdelix.depresyontest.activitys.SohbetOdasiActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainTest {
    @Before
    fun boot() = TestApp.boot()

    /**
     * Message path of the one chat room that home reads; chat writes its message under it.
     */
    private val room = "sohbetOdasi/-L6mqYyVHsl3Y5T_4gwv/sohbetOdasiMesajlari"

    /**
     * Every write idles right away, so listeners on open screens have run before the next line
     * checks them.
     */
    private fun put(path: String, value: Any) {
        FirebaseDatabase.getInstance().getReference(path).setValue(value)
        TestApp.idle()
    }


    /**
     * All posts share storyTime 1, so the tests tell an older post from a newer one only by key
     * and write order.
     */
    private fun story(path: String, key: String, title: String) =
        put("$path/$key", mapOf("storyKey" to key, "storyTitle" to title, "story" to "metin", "userId" to "x", "storyTime" to 1L))

    /** A message in the chat room, which home shows as its newest. */
    private fun chat(from: String) = put("$room/m1", mapOf("mesaj" to "Merhaba", "kullaniciId" to from,
        "timestamp" to System.currentTimeMillis(), "adi" to "Veli", "profilResmi" to ""))

    /** Runs what is posted, then the next frame, where the lists lay out their rows. */
    private fun settle() {
        TestApp.idle()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }

    /**
     * Builds MainActivity through create, start and resume with an optional intent, then settles
     * so its first data and layout are in place.
     */
    private fun open(intent: Intent? = null): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        settle()
        return main
    }

    /**
     * Reads the given text view from each laid-out child, so only rows actually on screen count; a
     * list with no children yields an empty list.
     */
    private fun rows(main: MainActivity, list: Int, text: Int): List<String> {
        val rv = main.findViewById<RecyclerView>(list)
        return (0 until rv.childCount).map { rv.getChildAt(it).findViewById<TextView>(text).text.toString() }
    }

    /**
     * Pops started intents until none is left and returns their class names in the order popped;
     * each call also empties the queue for the next step.
     */
    private fun started(main: MainActivity) = generateSequence { TestApp.nextStarted(main) }.map { it.component!!.className }.toList()

    @Test
    fun homeShowsTheNewestPostsTheOnlineUsersTheBadgeTheBellAndThePicture() {
        val veli = TestApp.signUp("veli@example.com", "Veli", "Erkek")
        val uid = TestApp.signUp("ayse@example.com", "Ayşe", "Kadın")
        put("OnlineUsers/$veli", mapOf("userid" to veli, "songiristarihi" to System.currentTimeMillis()))
        story("dertPaylas", "d1", "Eski dert")
        story("dertPaylas", "d2", "Yeni dert")
        story("itiraflar", "i1", "Yeni itiraf")
        chat(veli)
        put("okunmamisMesaj/$uid", mapOf("a" to true, "b" to true, "c" to true))
        put("Bildirim/$uid/d1", mapOf("message" to "Paylaşımına yorum yaptı", "senderID" to veli))

        val home = Robolectric.buildActivity(MainActivity::class.java).setup()
        settle()
        val main = home.get()

        // Two posts are seeded, but each home section shows a single row, the one written later.
        assertEquals(listOf("Yeni dert"), rows(main, R.id.list_dert_home, R.id.textView_Hikaye_Baslik))
        assertEquals(listOf("Yeni itiraf"), rows(main, R.id.list_itiraf_home, R.id.textView_Hikaye_Baslik))
        assertEquals(listOf("Merhaba"), rows(main, R.id.list_sohbet_home, R.id.mesajLayout))
        assertEquals(View.GONE, main.findViewById<View>(R.id.progressBarAna).visibility)
        assertTrue(rows(main, R.id.list_user_home, R.id.user_name).contains("Veli"))
        val badge = main.findViewById<TextView>(R.id.tv_yeni_mesaj)
        // Three unread entries give the badge the count 3, and while the badge shows, the plain
        // conversations button is hidden.
        assertEquals("3" to View.VISIBLE, badge.text.toString() to badge.visibility)
        assertEquals(View.INVISIBLE, main.findViewById<View>(R.id.btnKonusmalar).visibility)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.bildirim_image).visibility)
        // The top button's picture is the drawable chosen for the gender given at sign-up.
        assertEquals(R.drawable.usericonkadin, shadowOf(main.findViewById<ImageView>(R.id.btnHesapAyarlari).drawable).createdFromResId)
        // Opening home marks the user online in both Users and OnlineUsers.
        assertEquals("true", TestApp.read("Users/$uid/online"))
        assertEquals(uid, TestApp.read("OnlineUsers/$uid/userid"))
        // Both last-seen times are set back to 1 so that the write made on pause or stop can be
        // seen to replace them with a larger value.
        put("Users/$uid/songiristarihi", 1L)
        put("OnlineUsers/$uid/songiristarihi", 1L)
        home.pause().stop()
        TestApp.idle()
        assertTrue(TestApp.read("Users/$uid/songiristarihi") as Long > 1L && TestApp.read("OnlineUsers/$uid/songiristarihi") as Long > 1L)
    }

    @Test
    fun aNewUsersHomeWithAnEmptyChatRoomShowsItsSectionsAndNoSpinner() {
        TestApp.signUp("ayse@example.com", "Ayşe", "Kadın")
        // With only the sign-up data and no chat message, every section still shows and the
        // spinner is gone, so an empty room does not leave the screen loading.
        val main = open()
        listOf(R.id.sohbetLayout, R.id.cevrimiciLayout, R.id.dertLayout, R.id.itirafLayout)
            .forEach { assertEquals(View.VISIBLE, main.findViewById<View>(it).visibility) }
        assertEquals(View.GONE, main.findViewById<View>(R.id.progressBarAna).visibility)
    }

    @Test
    fun aNewPostTakesTheOldOnesPlaceOnHome() {
        chat(TestApp.signUp("ayse@example.com", "Ayşe", "Kadın"))
        story("dertPaylas", "d1", "Eski dert")
        story("itiraflar", "i1", "Eski itiraf")
        val main = open()

        // Posts written while home is open must replace the row shown rather than be added beside
        // it.
        story("dertPaylas", "d2", "Yeni dert")
        story("itiraflar", "i2", "Yeni itiraf")
        settle()

        assertEquals(listOf("Yeni dert"), rows(main, R.id.list_dert_home, R.id.textView_Hikaye_Baslik))
        assertEquals(listOf("Yeni itiraf"), rows(main, R.id.list_itiraf_home, R.id.textView_Hikaye_Baslik))
    }

    @Test
    fun aClosedHomeNoLongerListensToTheBellOrTheBadge() {
        val uid = TestApp.signUp("ayse@example.com", "Ayşe", "Kadın")
        put("Bildirim/$uid/d1", mapOf("message" to "Paylaşımına yorum yaptı", "senderID" to "x"))
        put("okunmamisMesaj/$uid", mapOf("a" to true))
        // The activity goes through a second pause and resume before it is destroyed. The writes
        // below touch paths like those home watched, and the test passes as long as those writes,
        // made with no screen left, raise nothing.
        Robolectric.buildActivity(MainActivity::class.java).setup().pause().resume().pause().stop().destroy()
        settle()
        FirebaseAuth.getInstance().signOut()

        put("Bildirim/x/d2", mapOf("message" to "Paylaşımına yorum yaptı", "senderID" to uid))
        put("okunmamisMesaj/$uid/b", true)
    }

    @Test
    fun theBellRingsOnlyForTheUsersOwnNotifications() {
        val veli = TestApp.signUp("veli@example.com", "Veli", "Erkek")
        val uid = TestApp.signUp("ayse@example.com", "Ayşe", "Kadın")
        // A notification stored under another user must not light the bell, even one sent by this
        // user.
        put("Bildirim/$veli/d1", mapOf("message" to "Paylaşımına yorum yaptı", "senderID" to uid))
        val main = open()
        val bell = main.findViewById<View>(R.id.bildirim_image)
        assertTrue(bell.visibility != View.VISIBLE)

        put("Bildirim/$uid/d2", mapOf("message" to "Paylaşımına yorum yaptı", "senderID" to veli))
        assertEquals(View.VISIBLE, bell.visibility)
    }

    @Test
    fun aUserWithNoBirthDateIsAskedOnceAndThePickedDateIsStored() {
        val uid = TestApp.signUp("ayse@example.com", "Ayşe", "Kadın")
        // Removing yas from the record is what makes home show its dialog on open.
        FirebaseDatabase.getInstance().getReference("Users/$uid/yas").removeValue()
        open()
        // Home's own online writes change the record again, and ask no second time.
        assertEquals(1, ShadowDialog.getShownDialogs().toSet().size)

        // The dialog's set button opens a DatePickerDialog, which then becomes the latest dialog.
        ShadowAlertDialog.getLatestAlertDialog().findViewById<Button>(R.id.buttonAyarla).performClick()
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // DatePicker months start at zero, so month 0 is stored below as 1.
        picker.updateDate(1995, 0, 20)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()

        assertEquals("1995/1/20", TestApp.read("Users/$uid/yas"))
        // Still being the latest alert dialog shows that saving the date opened no further
        // question.
        assertSame(picker, ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun eachButtonMenuItemAndOnlineUserOpensItsScreen() {
        val veli = TestApp.signUp("veli@example.com", "Veli", "Erkek")
        TestApp.signUp("ayse@example.com", "Ayşe", "Kadın")
        put("OnlineUsers/$veli", mapOf("userid" to veli, "songiristarihi" to System.currentTimeMillis()))
        chat(veli)
        val main = open()
        // Drains whatever opening home started, so each click below is matched only with its own
        // intent.
        started(main)

        val buttons = listOf(R.id.tvDertKosesi, R.id.tvItiraflar, R.id.tvSohbetOdasi, R.id.btnHesapAyarlari,
            R.id.tvCevrimiciUyeler, R.id.btn_abone_ol, R.id.btnBildirim, R.id.btn_yeni_mesaj,
            R.id.btn_faydali_uygalamalar, R.id.btn_pozitif_sozler)
        // single fails if a click starts no screen or more than one.
        val screens = buttons.map { main.findViewById<View>(it).performClick(); started(main).single() }
        assertEquals(listOf(HikayeListesiActivity::class, ItirafListesiActivity::class, SohbetOdasiActivity::class,
            HesabimActivity::class, OnlineUsersActivity::class, AbonelikActivity::class, BildirimActivity::class,
            KonusmalarActivity::class, FaydaliUygulamalarActivity::class, PozitifAforizmalarListesiActivity::class)
            .map { it.java.name }, screens)

        main.findViewById<View>(R.id.btnMenu).performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu().menu
        // Menu actions are fired straight on the popup's menu, without showing it.
        menu.performIdentifierAction(R.id.abone_ol, 0)
        menu.performIdentifierAction(R.id.reklamlari_kaldir, 0)
        assertEquals(listOf(ReklamlariKaldirActivity::class.java.name, AbonelikActivity::class.java.name), started(main))
        menu.performIdentifierAction(R.id.puan_ver, 0)
        // The rating item opens the store page for the app's own package, checked through the
        // intent's data.
        assertEquals("https://play.google.com/store/apps/details?id=com.obdelix.depresyontest", TestApp.nextStarted(main)!!.dataString)

        // Row 0 of the online list is expected to be Veli, the only user seeded in OnlineUsers
        // before home opened.
        main.findViewById<RecyclerView>(R.id.list_user_home).getChildAt(0).performClick()
        val profile = TestApp.nextStarted(main)!!
        assertEquals(ProfilActivity::class.java.name to veli, profile.component!!.className to profile.getStringExtra("USER_ID"))

        // With nothing unread this button is the one shown, and it leaves home: it starts the
        // conversations screen and finishes MainActivity.
        main.findViewById<View>(R.id.btnKonusmalar).performClick()
        assertEquals(listOf(KonusmalarActivity::class.java.name), started(main))
        assertTrue(main.isFinishing)
    }

    @Test
    fun eachNotificationExtraOpensItsScreen() {
        TestApp.signUp("ayse@example.com", "Ayşe", "Kadın")
        // All six extras are put on one intent, each with its own name as value, so a single
        // launch must open six screens.
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        listOf("sohbet", "dert", "itiraf", "gizliMesaj", "gizliMesaj2", "yeniKayit").forEach { intent.putExtra(it, it) }
        val main = open(intent)

        // Started screens come back last first.
        assertEquals(listOf(AccountSettingsActivity::class, KonusmalarActivity::class, KonusmalarActivity::class,
            ItirafListesiActivity::class, HikayeListesiActivity::class, SohbetOdasiActivity::class).map { it.java.name },
            started(main))
    }

    @Test
    fun conversationsOfAnUnsubscribedUserWithNothingUnreadAreClearedOnceADay() {
        // The first open clears the stored conversation. Reopening on the same day keeps one
        // written after that, so the clearing is not repeated on each open.
        val uid = TestApp.signUp("ayse@example.com", "Ayşe", "Kadın")
        put("konusmalar/$uid/k1", mapOf("mesaj" to "selam"))
        open()
        assertNull(TestApp.read("konusmalar/$uid"))

        put("konusmalar/$uid/k2", mapOf("mesaj" to "selam"))
        open()
        assertTrue(TestApp.read("konusmalar/$uid") != null)
    }
}
