/*
 * Drives anonymous messaging through the real screens on Robolectric: the profile's message
 * button, the conversation list, the chat and the block settings. Push requests go to a
 * MockWebServer, whose URL start() writes into any activity that declares an mBaseUrl field, so
 * idlePastPush can tell whether a screen sent a push. Each test signs users in and out and asserts
 * on database paths. AnonChat/<sender>/<receiver> holds the messages. konusmalar holds each side's
 * conversation row, where the receiver's key for an anonymous sender carries an ANON- prefix.
 * okunmamisMesaj holds unread markers, Chat holds per-pair state such as seen, typing and
 * nickname, and kullanicilarinEngelListesi holds blocks.
 */
package com.obdelix.depresyontest

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.obdelix.depresyontest.activitys.EngelAyariActivity
import com.obdelix.depresyontest.activitys.KonusmalarActivity
import com.obdelix.depresyontest.activitys.MessageActivity
import com.obdelix.depresyontest.activitys.ProfilActivity
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowPausedAsyncTask
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration
import java.util.Calendar
import java.util.concurrent.TimeUnit

/** Anonymous messages: the profile's message button, the conversation list, the chat and the block settings. */
@RunWith(RobolectricTestRunner::class)
class GizliMesajTest {
    /**
     * Ids returned by sign-up, used as keys in every path below.
     */
    private lateinit var ali: String
    private lateinit var zeynep: String
    private lateinit var ayse: String
    /**
     * Answers every request with an empty JSON object, so the screens' push calls succeed and stay
     * queued for takeRequest.
     */
    private val fcm = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().setBody("{}")
        }
    }

    /**
     * Shuts the server down after each test, because each test instance makes its own.
     */
    @After
    fun stopServer() = fcm.shutdown()

    /** Ali (Erkek, no subscription) and two Kadın users, Zeynep and Ayşe; Ayşe is signed in. */
    @Before
    fun boot() {
        TestApp.boot()
        // Ali is Erkek and has a push token and a bio, so messages to him send a push and his
        // profile has text to show.
        ali = TestApp.signUp("ali@example.com", "Ali", "Erkek", mapOf("mesajToken" to "tok", "bio" to "Merhaba"))
        zeynep = user("zeynep", "Zeynep")
        ayse = user("ayse", "Ayşe")
    }

    /** A Kadın account; registration writes an empty mesajToken, which the push steps read. */
    private fun user(login: String, name: String) = TestApp.signUp("$login@example.com", name, "Kadın", mapOf("mesajToken" to ""))


    /** Runs the looper; true when the screen sent a push request to the local server that stands in for FCM. */
    private fun idlePastPush(): Boolean {
        // takeRequest waits up to 2 seconds and gives null if nothing arrived. Each call consumes
        // one request, and when no push was sent the test waits the full 2 seconds.
        TestApp.idle()
        return fcm.takeRequest(2, TimeUnit.SECONDS) != null
    }

    private fun signIn(email: String) {
        FirebaseAuth.getInstance().signInWithEmailAndPassword(email, "parola1")
        TestApp.idle()
    }

    private fun <T : Activity> start(type: Class<T>, intent: Intent = Intent()): T {
        // The class is set on the given intent, so an intent started by another screen can be
        // reused as it stands.
        val activity = Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type)).setup().get()
        // The field is set after setup has run onCreate; pushes are only sent on later clicks, so
        // they reach the local server. A class with no mBaseUrl field is left as it is.
        runCatching { type.getDeclaredField("mBaseUrl") }.getOrNull()?.run {
            isAccessible = true
            set(activity, fcm.url("/fcm/").toString())
        }
        TestApp.idle()
        return activity
    }

    private fun profile(userId: String) = start(ProfilActivity::class.java, Intent().putExtra("USER_ID", userId))

    /**
     * The cast fails if the latest dialog is not an android.app.AlertDialog.
     */
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    private fun click(view: View?) {
        view!!.performClick()
        TestApp.idle()
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** The signed-in user writes [text] in the message dialog of [to]'s profile and sends it. */
    private fun sendAnon(to: String, text: String): Boolean {
        // Opens the profile, clicks its message button, fills the dialog and sends. The result
        // says whether a push reached the server.
        click(profile(to).findViewById(R.id.btnGizliMesaj))
        dialog().findViewById<EditText>(R.id.dialog_editText).setText(text)
        dialog().findViewById<View>(R.id.dialog_btn_message).performClick()
        return idlePastPush()
    }

    /** Ayşe writes "selam" to Zeynep from her profile; then Zeynep signs in. */
    private fun zeynepGetsAMessage() {
        sendAnon(zeynep, "selam")
        signIn("zeynep@example.com")
    }

    /** A delivered purchase from the open subscription dialog, as the billing service sends it. */
    private fun buyWeekly() {
        BillingClient.armPurchaseForTests(Purchase("haftalik_abonelik_satin_al", "token-1"))
        click(dialog().findViewById(R.id.btn_haftalik_satin_al))
    }

    private fun rows(activity: Activity, list: Int): RecyclerView {
        val view = activity.findViewById<RecyclerView>(list)
        // Measuring and laying out at 480 x 800 makes the RecyclerView create child views, which
        // getChildAt needs.
        view.measure(0, 0)
        view.layout(0, 0, 480, 800)
        TestApp.idle()
        return view
    }

    /**
     * By default each call starts a new list screen, so it reads the current database state.
     */
    private fun firstConversation(list: KonusmalarActivity = start(KonusmalarActivity::class.java)) = rows(list, R.id.konusmalarList).getChildAt(0)

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** The signed-in user opens the conversation list and taps its first row. */
    private fun openChat(): MessageActivity {
        val list = start(KonusmalarActivity::class.java)
        click(firstConversation(list))
        // The intent that the list started becomes the chat's start intent, carrying the row's
        // extras.
        return start(MessageActivity::class.java, TestApp.nextStarted(list)!!)
    }

    /** The chat's menu item to the block settings. */
    private fun settings(chat: MessageActivity): EngelAyariActivity {
        shadowOf(chat).clickMenuItem(R.id.engelle)
        // The settings screen is started with the intent the chat's menu item produced.
        return start(EngelAyariActivity::class.java, TestApp.nextStarted(chat)!!)
    }

    @Test
    fun profileShowsTheUserAndAKadinSendsAnAnonymousMessage() {
        // Born 30 years and 3 months ago, on day 1 of that month. Calendar months start at 0,
        // hence the + 1. songiristarihi is 180000 ms, 3 minutes, in the past.
        val born = Calendar.getInstance().apply { add(Calendar.YEAR, -30); add(Calendar.MONTH, -3) }
        FirebaseDatabase.getInstance().getReference("Users/$ali").updateChildren(mapOf("online" to "false",
            "yas" to "${born[Calendar.YEAR]}/${born[Calendar.MONTH] + 1}/1", "songiristarihi" to System.currentTimeMillis() - 180000))

        val profile = profile(ali)
        // online false shows Çevrimdışı, and the last-seen text lands in tvEmail as 3Dkk Önce
        // Buradaydı.
        assertEquals(listOf("Ali", "Merhaba", "Erkek", "30", "Çevrimdışı", "3Dkk Önce Buradaydı"),
            listOf(R.id.tvRumuz, R.id.tvbio, R.id.tvCinsiyet, R.id.tvYas, R.id.tvCevrimici, R.id.tvEmail).map { profile.text(it) })

        assertTrue(sendAnon(ali, "selam"))

        assertEquals("Mesaj gönderildi", ShadowToast.getTextOfLatestToast())
        // Exactly one message, stored under the sender's id then the receiver's.
        val message = (TestApp.read("AnonChat/$ayse/$ali") as Map<*, *>).values.single() as Map<*, *>
        assertEquals(listOf("selam", ayse, ayse, ali), listOf("message", "sender", "anonim", "receiver").map { message[it] })
        // The receiver's row uses the ANON- key and is marked YENİ; the sender's own row is keyed
        // by the receiver's id and is not marked.
        assertEquals(listOf("selam", "YENİ"), listOf(TestApp.read("konusmalar/$ali/ANON-$ayse/message"), TestApp.read("konusmalar/$ali/ANON-$ayse/yeni")))
        assertEquals(listOf("selam", ""), listOf(TestApp.read("konusmalar/$ayse/$ali/message"), TestApp.read("konusmalar/$ayse/$ali/yeni")))
        assertEquals(ayse, TestApp.read("okunmamisMesaj/$ali/ANON-$ayse/sender"))
    }

    @Test
    fun profileMessageRulesForAKadinSender() {
        // HicKimse closes messages to everyone, and Erkekler closes them to a Kadın sender; each
        // gives its toast and no dialog.
        for ((durum, toast) in listOf("HicKimse" to "Mesajları Kapalı", "Erkekler" to "Mesajları Kadınlara Kapalı")) {
            FirebaseDatabase.getInstance().getReference("Users/$ali/mesajDurumu").setValue(durum)
            click(profile(ali).findViewById(R.id.btnGizliMesaj))
            assertEquals(toast, ShadowToast.getTextOfLatestToast())
        }
        FirebaseDatabase.getInstance().getReference("Users/$ali/mesajDurumu").setValue("Kadınlar")
        click(profile(ali).findViewById(R.id.btnGizliMesaj))
        // Sending with an empty field only shows a toast; nothing is written to AnonChat.
        click(dialog().findViewById(R.id.dialog_btn_message))
        assertEquals("Bir mesaj yazın", ShadowToast.getTextOfLatestToast())
        assertNull(TestApp.read("AnonChat"))
        // With the receiver's bildirimGizliMesaj set to kapali, no push request is sent.
        FirebaseDatabase.getInstance().getReference("Users/$ali/bildirimGizliMesaj").setValue("kapali")
        assertFalse(sendAnon(ali, "selam"))
        // On one's own profile the message button is hidden.
        assertEquals(View.GONE, profile(ayse).findViewById<View>(R.id.btnGizliMesaj).visibility)
    }

    @Test
    fun anErkekSendsOnlyAfterBuyingASubscriptionInTheApp() {
        signIn("ali@example.com")
        // An Erkek without a subscription gets the subscription dialog, and an unpaid click there
        // writes no end date.
        click(profile(ayse).findViewById(R.id.btnGizliMesaj))
        click(dialog().findViewById(R.id.btn_haftalik_satin_al))
        assertNull(TestApp.read("Users/$ali/abonelikBitisTarihi"))

        val profile = profile(ayse)
        click(profile.findViewById(R.id.btnGizliMesaj))
        buyWeekly()
        // The armed purchase writes an end date in the future and moves on to MainActivity.
        assertTrue(TestApp.read("Users/$ali/abonelikBitisTarihi") as Long > System.currentTimeMillis())
        assertEquals(MainActivity::class.java.name, TestApp.nextStarted(profile)!!.component!!.className)

        sendAnon(ayse, "selam")
        // Once subscribed, the message reaches Ayşe's row under Ali's ANON- key.
        assertEquals("selam", TestApp.read("konusmalar/$ayse/ANON-$ali/message"))
    }

    @Test
    fun conversationsNameTheRowsAndATapOpensTheChat() {
        sendAnon(zeynep, "selam")

        // The sender sees the receiver's real name.
        assertEquals("Zeynep", firstConversation().text(R.id.sender_name_layout))

        signIn("zeynep@example.com")
        val list = start(KonusmalarActivity::class.java)
        val row = firstConversation(list)
        // The receiver sees Gizli Kişi with the unread icon.
        assertEquals("Gizli Kişi", row.text(R.id.sender_name_layout))
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.iv_okunmamis_mesaj_).visibility)
        click(row)

        val chat = TestApp.nextStarted(list)!!
        assertEquals(MessageActivity::class.java.name, chat.component!!.className)
        // The chat gets the anonymous sender as both sender and ANON_ID, and Gizli Kişi as the
        // name.
        assertEquals(listOf(ayse, zeynep, ayse, "Gizli Kişi"),
            listOf("CHAT_Sender_ID", "CHAT_Reciver_ID", "ANON_ID", "userName").map { chat.getStringExtra(it) })
        // Opening the row clears yeni and the unread marker, and the list finishes itself.
        assertEquals("", TestApp.read("konusmalar/$zeynep/ANON-$ayse/yeni"))
        assertNull(TestApp.read("okunmamisMesaj/$zeynep/ANON-$ayse"))
        assertTrue(list.isFinishing)
    }

    @Test
    fun aNonSubscribersConversationsStayOnceHomeHasCleanedForTheDay() {
        // Home is opened before any message, so both rows written afterwards are checked against
        // what it leaves behind.
        start(MainActivity::class.java)
        sendAnon(zeynep, "selam")
        sendAnon(ali, "merhaba")
        assertEquals(2, (TestApp.read("konusmalar/$ayse") as Map<*, *>).size)
    }

    @Test
    fun deletingARowRemovesOnlyOnesOwnCopyUnderItsKey() {
        sendAnon(zeynep, "selam")

        // Deleting removes only the deleter's own copy; the other side's row stays.
        click(firstConversation().findViewById(R.id.btn_mesaji_sil))
        assertNull(TestApp.read("konusmalar/$ayse"))
        assertEquals("selam", TestApp.read("konusmalar/$zeynep/ANON-$ayse/message"))

        signIn("zeynep@example.com")
        // The receiver's delete removes her ANON- row and her unread marker.
        click(firstConversation().findViewById(R.id.btn_mesaji_sil))
        assertNull(TestApp.read("konusmalar/$zeynep"))
        assertNull(TestApp.read("okunmamisMesaj/$zeynep"))
    }

    @Test
    fun aLockedConversationOpensForASubscriberWhoCanNameTheAnonymousParty() {
        sendAnon(ali, "selam")
        signIn("ali@example.com")
        val locked = start(KonusmalarActivity::class.java)
        // For an Erkek without a subscription the anonymous row is locked; the dialog's purchase
        // moves on to MainActivity.
        click(firstConversation(locked))
        buyWeekly()
        assertEquals(MainActivity::class.java.name, TestApp.nextStarted(locked)!!.component!!.className)

        val chat = openChat()
        assertEquals("Gizli Kişi", chat.supportActionBar!!.title)
        val settings = settings(chat)
        click(settings.findViewById(R.id.btn_isim_yaz))
        settings.findViewById<EditText>(R.id.et_isim_yaz).setText("Kedi")
        // The nickname goes under Chat/ali/ayse/gizliKisiTakmaAdi.
        click(settings.findViewById(R.id.btn_isim_kaydet))

        assertEquals("Kedi", TestApp.read("Chat/$ali/$ayse/gizliKisiTakmaAdi"))
        // The nickname appears in brackets after Gizli Kişi in the settings header, the list row
        // and the chat title.
        assertEquals("Gizli Kişi(Kedi)", settings.text(R.id.tv_name))
        assertEquals("Gizli Kişi(Kedi)", firstConversation().text(R.id.sender_name_layout))
        assertEquals("Gizli Kişi(Kedi)", openChat().supportActionBar!!.title)
    }

    @Test
    fun chatShowsTheMessagesAndSendsAText() {
        zeynepGetsAMessage()

        val chat = openChat()
        assertEquals("Gizli Kişi", chat.supportActionBar!!.title)
        // Opening the chat shows the message and writes seen as true under the anonymous sender's
        // id, then the receiver's.
        assertEquals("selam", rows(chat, R.id.messageRecyclerView).getChildAt(0).text(R.id.mesajLayout))
        assertEquals("true", TestApp.read("Chat/$ayse/$zeynep/seen"))
        chat.findViewById<EditText>(R.id.edtMesajYaz).setText("merhaba")
        // The typing text is written as soon as the field changes, before any send.
        assertEquals("Yazıyor...", TestApp.read("Chat/$ayse/$zeynep/yaziyor"))
        chat.findViewById<View>(R.id.imageViewGonder).performClick()
        assertTrue(idlePastPush())

        // The reply joins the same AnonChat node, which now holds 2 messages.
        assertEquals(2, (TestApp.read("AnonChat/$ayse/$zeynep") as Map<*, *>).size)
        // The anonymous sender's row, keyed by Zeynep's plain id, gets the reply and YENİ, while
        // Zeynep's own ANON- row is not marked.
        assertEquals(listOf("merhaba", zeynep, ayse, "YENİ"), listOf("message", "sender", "receiver", "yeni").map { TestApp.read("konusmalar/$ayse/$zeynep/$it") })
        assertEquals(listOf("merhaba", ""), listOf(TestApp.read("konusmalar/$zeynep/ANON-$ayse/message"), TestApp.read("konusmalar/$zeynep/ANON-$ayse/yeni")))
        assertEquals(zeynep, TestApp.read("okunmamisMesaj/$ayse/$zeynep/sender"))
        // After sending, the typing text is cleared and the last sender is recorded.
        assertEquals(listOf("", zeynep), listOf(TestApp.read("Chat/$ayse/$zeynep/yaziyor"), TestApp.read("Chat/$ayse/$zeynep/sonMesajiGonderen")))
        assertEquals(2, rows(chat, R.id.messageRecyclerView).adapter!!.itemCount)
        // A message removed elsewhere leaves the chat, and only it.
        val sent = (TestApp.read("AnonChat/$ayse/$zeynep") as Map<*, *>).entries.single { (it.value as Map<*, *>)["message"] == "merhaba" }.key
        FirebaseDatabase.getInstance().getReference("AnonChat/$ayse/$zeynep/$sent").removeValue()
        assertEquals(listOf("selam"), rows(chat, R.id.messageRecyclerView).let { rv -> (0 until rv.adapter!!.itemCount).map { rv.getChildAt(it).text(R.id.mesajLayout) } })

        shadowOf(chat).clickMenuItem(R.id.engelle)
        val settings = TestApp.nextStarted(chat)!!
        // The block menu passes the anonymous side's id as both the other party and the anonymous
        // id.
        assertEquals(listOf(ayse, "Gizli Kişi", ayse), listOf("mKarsimdakiID", "mKarsimdakiName", "mAnonimID").map { settings.getStringExtra(it) })
        shadowOf(chat).clickMenuItem(android.R.id.home)
        // The home button goes back to the conversation list.
        assertEquals(KonusmalarActivity::class.java.name, TestApp.nextStarted(chat)!!.component!!.className)
    }

    @Test
    fun chatSendsACameraPhoto() {
        zeynepGetsAMessage()
        val chat = openChat()
        // The permissions are granted, a resolvable camera activity is added so the capture intent
        // can start, and AsyncTasks run inline on the calling thread.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        shadowOf(chat.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE), ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "kamera"; name = "Kamera" } })
        ShadowPausedAsyncTask.overrideExecutor { it.run() }
        fun shoot() {
            click(chat.findViewById(R.id.btnCameraAc))
            val camera = shadowOf(chat).nextStartedActivityForResult
            // The capture intent carries an output Uri from the app's FileProvider; the chat has
            // already made the file under external Pictures.
            val photo = camera.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
            assertEquals("com.obdelix.depresyontest.fileprovider", photo.authority)
            val file = File(chat.getExternalFilesDir(Environment.DIRECTORY_PICTURES), photo.lastPathSegment!!)
            assertTrue(file.exists())
            // The test writes an 800 x 600 JPEG into that file and returns RESULT_OK with an empty
            // Intent, so the chat must read the photo from the file.
            file.outputStream().use { Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
            shadowOf(chat).receiveResult(camera.intent, Activity.RESULT_OK, Intent())
            TestApp.idle()
        }
        // A file where the storage folder should be: the upload fails, the progress ends and cancel is offered.
        val blocker = File(chat.filesDir, "firebase-storage").apply { mkdirs() }.resolve("mesajResim").apply { writeText("") }
        shoot()
        assertEquals("Fotoğraf yüklenirken hata oluştu", ShadowToast.getTextOfLatestToast())
        // After the failure the progress bar is hidden and the cancel button is shown.
        assertEquals(View.INVISIBLE to View.VISIBLE, chat.findViewById<View>(R.id.progressResim).visibility to chat.findViewById<View>(R.id.btnIptal).visibility)
        blocker.delete()
        // With the blocking file gone, the same steps upload.
        shoot()

        assertEquals("Fotoğraf Yüklendi", ShadowToast.getTextOfLatestToast())
        chat.findViewById<View>(R.id.btnFotoGonder).performClick()
        idlePastPush()
        // Exactly one message carries a file: imageUrl, and the file it points to holds data.
        val url = (TestApp.read("AnonChat/$ayse/$zeynep") as Map<*, *>).values.map { (it as Map<*, *>)["imageUrl"] as String }.single { it.startsWith("file:") }
        assertTrue(File(Uri.parse(url).path!!).length() > 0)
        val image = rows(chat, R.id.messageRecyclerView).getChildAt(1).findViewById<ImageView>(R.id.resimLayout)
        // The image in the second row loads later; the loop sleeps 50 ms and advances the looper
        // 250 ms, up to 101 times.
        for (i in 0..100) if (image.drawable == null) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250)) }
        assertNotNull(image.drawable)
    }

    @Test
    fun aBlockStopsTheAnonymousSenderAndTheChatCanLiftIt() {
        zeynepGetsAMessage()
        click(settings(openChat()).findViewById(R.id.btn_engelle))
        // The block dialog's button confirms the block.
        click(dialog().findViewById(R.id.dialog_btn_message))

        signIn("ayse@example.com")
        click(profile(zeynep).findViewById(R.id.btnGizliMesaj))
        // A blocked sender is stopped on the profile with a toast.
        assertEquals("Üye sizi engellemiş", ShadowToast.getTextOfLatestToast())
        val blocked = openChat()
        assertEquals("Sizi engellediği için mesaj yazamazsınız", ShadowToast.getTextOfLatestToast())
        blocked.findViewById<EditText>(R.id.edtMesajYaz).setText("merhaba")
        click(blocked.findViewById(R.id.imageViewGonder))
        // In the chat the blocked sender gets a toast, and sending writes nothing: still 1
        // message.
        assertEquals(1, (TestApp.read("AnonChat/$ayse/$zeynep") as Map<*, *>).size)

        signIn("zeynep@example.com")
        val unblocking = openChat()
        // The blocker's chat shows the block bar; lifting the block hides it and removes her block
        // list.
        assertEquals(View.VISIBLE, unblocking.findViewById<View>(R.id.engel_layout).visibility)
        click(unblocking.findViewById(R.id.btn_engeli_kaldir))
        assertEquals(View.GONE, unblocking.findViewById<View>(R.id.engel_layout).visibility)
        assertNull(TestApp.read("kullanicilarinEngelListesi/$zeynep/engenListem"))
    }

    @Test
    fun blockSettingsShowTheHeaderBlockReportAndDeleteFromTheOtherSide() {
        zeynepGetsAMessage()
        val settings = settings(openChat())
        assertEquals("Gizli Kişi", settings.text(R.id.tv_name))
        click(settings.findViewById(R.id.btn_isim_yaz))
        // A nickname needs a subscription, so Zeynep gets a toast.
        assertEquals("Aboneliğiniz yok", ShadowToast.getTextOfLatestToast())

        click(settings.findViewById(R.id.btn_engelle))
        click(dialog().findViewById(R.id.dialog_btn_message))
        // The block entry's key is anon followed by the blocked id, and its value is that id.
        assertEquals(ayse, TestApp.read("kullanicilarinEngelListesi/$zeynep/engenListem/anon$ayse"))
        assertEquals(View.VISIBLE, settings.findViewById<View>(R.id.tv_engellendi).visibility)
        click(settings.findViewById(R.id.btn_engeli_kaldir))
        // Lifting the only block removes the whole node for Zeynep.
        assertNull(TestApp.read("kullanicilarinEngelListesi/$zeynep"))
        assertEquals(View.VISIBLE, settings.findViewById<View>(R.id.btn_engelle).visibility)

        click(settings.findViewById(R.id.btn_sikayet_et))
        dialog().findViewById<EditText>(R.id.dialog_editText).setText("kaba")
        click(dialog().findViewById(R.id.dialog_btn_message))
        assertEquals("Şikayet İletildi", ShadowToast.getTextOfLatestToast())
        // The report is stored under the reported id and then the reporter's, with the typed
        // subject.
        assertEquals(listOf("kaba", zeynep, ayse), listOf("sikayetKonusu", "sikayetci", "sikayetEdilen").map { TestApp.read("sikayet/$ayse/$zeynep/$it") })
        // The receiver's side has no delete button.
        assertEquals(View.GONE, settings.findViewById<View>(R.id.btn_konusmayi_sil).visibility)

        signIn("ayse@example.com")
        val anonSettings = settings(openChat())
        // The anonymous sender's settings show the other party's real name.
        assertEquals("Zeynep", anonSettings.text(R.id.tv_name))
        click(anonSettings.findViewById(R.id.btn_konusmayi_sil))
        click(dialog().findViewById(R.id.dialog_btn_konusmayi_sil))
        // A delete from the anonymous side removes Zeynep's row and keeps Ayşe's own.
        assertNull(TestApp.read("konusmalar/$zeynep"))
        assertEquals("selam", TestApp.read("konusmalar/$ayse/$zeynep/message"))
    }

    @Test
    fun whileTheOtherIsInTheChatTypingShowsAndASentMessageIsSeen() {
        sendAnon(zeynep, "selam")
        // Ayşe's chat stays open while Zeynep replies.
        val watching = openChat()

        signIn("zeynep@example.com")
        val chat = openChat()
        chat.findViewById<EditText>(R.id.edtMesajYaz).setText("merhaba")
        TestApp.idle()
        // Zeynep's typing shows on Ayşe's open chat.
        assertEquals("Yazıyor...", watching.text(R.id.tv_yaziyor))
        chat.findViewById<View>(R.id.imageViewGonder).performClick()
        idlePastPush()

        // Since Ayşe has the chat open, the reply leaves no unread marker and yeni is cleared, and
        // Zeynep's chat shows Görüldü.
        assertNull(TestApp.read("okunmamisMesaj/$ayse"))
        assertEquals("", TestApp.read("konusmalar/$ayse/$zeynep/yeni"))
        assertEquals("Görüldü", chat.text(R.id.current_name))
        assertEquals(View.VISIBLE, chat.findViewById<View>(R.id.current_name).visibility)
    }
}
