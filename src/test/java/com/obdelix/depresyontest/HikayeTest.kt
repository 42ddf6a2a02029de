/*
 * Drives the Dert köşesi screens with Robolectric against the test database that TestApp sets up.
 * Each test signs users up, and the most recent signUp is the user later actions run as; an
 * explicit sign-in switches back to an earlier one. Stories and comments are seeded straight into
 * the database or written through the screens. TestApp.idle is called after each action so that
 * database callbacks land before assertions read the UI, TestApp.read or the next started intent.
 * The helpers at the bottom build the story intents and write comments, so tests share one set of
 * extras.
 */
package com.obdelix.depresyontest

import android.app.Activity
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.obdelix.depresyontest.activitys.HikayeActivity
import com.obdelix.depresyontest.activitys.HikayeDuzenleActivity
import com.obdelix.depresyontest.activitys.HikayeEkleActivity
import com.obdelix.depresyontest.activitys.HikayeListesiActivity
import com.obdelix.depresyontest.activitys.ProfilActivity
import com.obdelix.depresyontest.activitys.YorumYapActivity
import com.obdelix.depresyontest.activitys.YorumlarActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenu
import org.robolectric.shadows.ShadowToast

/** Dert köşesi: the list, add, view, edit, the comments and writing one, run as a user does. */
@RunWith(RobolectricTestRunner::class)
class HikayeTest {
    @Before
    fun boot() = TestApp.boot()

    /** The add screens built here are never stopped; their open flag must not hold back later tests' pushes. */
    @After
    fun closeAddScreen() {
        HikayeEkleActivity.dertEkleActivityAcikmi = false
    }

    @Test
    fun listShowsNewestStoryOnTopAndOpensItOrTheAddScreen() {
        // The user signed up here is both the author of the stories and the signed-in viewer.
        val uid = TestApp.signUp("ayse@example.com", "Ayşe", "Kadın")
        story(uid, "Eski dertlerin başlığı")
        // Push keys grow with time, so the second story written is the newest one.
        val newest = story(uid, "Yeni dertlerin başlığı")

        val list = Robolectric.buildActivity(HikayeListesiActivity::class.java).setup().get()
        TestApp.idle()
        val rows = list.findViewById<RecyclerView>(R.id.stories_list)
        // The visual top row is taken as the child with the smallest top coordinate, not child 0,
        // so the test does not depend on child order.
        val top = (0 until rows.childCount).map { rows.getChildAt(it) }.minByOrNull { it.top }!!
        assertEquals("Yeni dertlerin başlığı", top.findViewById<TextView>(R.id.textView_Hikaye_Baslik).text.toString())
        // Once the list holds stories, the tv_dert_paylas_01 view must be gone.
        assertEquals(View.GONE, list.findViewById<View>(R.id.tv_dert_paylas_01).visibility)

        top.performClick()
        val opened = TestApp.nextStarted(list)!!
        assertEquals(HikayeActivity::class.java.name, opened.component!!.className)
        // The row passes its database key as story_id, and it must be the key of the newest story,
        // not the older one.
        assertEquals(newest, opened.getStringExtra("story_id"))

        shadowOf(list).clickMenuItem(R.id.ekle)
        // The add button runs a ban lookup first (see aBannedUserMayNotShareOrComment), so the
        // loop must go idle before a started intent can appear.
        TestApp.idle()
        assertEquals(HikayeEkleActivity::class.java.name, TestApp.nextStarted(list)!!.component!!.className)
    }

    @Test
    fun addWritesTheStoryUnderDertPaylas() {
        // A reader who wants story pushes but has no token yet gets none.
        TestApp.signUp("ali@example.com", "Ali", extra = mapOf("bildirimDertKosesi" to "acik"))
        // Ayşe signs up last, so she is the one who writes the story, and her uid must appear as
        // userId.
        val uid = TestApp.signUp("ayse@example.com", "Ayşe", "Kadın")
        val add = Robolectric.buildActivity(HikayeEkleActivity::class.java).setup().get()
        TestApp.idle()
        add.findViewById<EditText>(R.id.editTextbaslik).setText("Bugün çok yalnızım")
        // 100 characters is long enough: addRejectsMissingOrShortTitleAndText shows that 99 are
        // refused.
        add.findViewById<EditText>(R.id.editTextmeti).setText("x".repeat(100))
        shadowOf(add).clickMenuItem(R.id.ekle)
        TestApp.idle()

        @Suppress("UNCHECKED_CAST")
        val stories = TestApp.read("dertPaylas") as Map<String, Map<String, Any>>
        // single() also asserts that exactly one story was written.
        val (key, written) = stories.entries.single()
        // storyKey must repeat the push key the story is stored under.
        assertEquals(key, written["storyKey"])
        assertEquals("Bugün çok yalnızım", written["storyTitle"])
        assertEquals("x".repeat(100), written["story"])
        assertEquals(uid, written["userId"])
        assertEquals(add.getString(R.string.hikaye_eklendi), ShadowToast.getTextOfLatestToast())
        // A successful add clears the title field.
        assertEquals("", add.findViewById<EditText>(R.id.editTextbaslik).text.toString())
    }

    @Test
    fun viewMarksReadCountsLikesReportsAndOpensProfileAndComments() {
        val owner = TestApp.signUp("ayse@example.com", "Ayşe", "Kadın")
        val key = story(owner, "Ayşe'nin uzun başlığı")
        val reader = TestApp.signUp("ali@example.com", "Ali")
        // One comment is seeded directly, so that the comment counter has something to show.
        FirebaseDatabase.getInstance().reference.child("dertPaylas/$key/yorumlar/y1/comment").setValue("Geçmiş olsun")

        val view = Robolectric.buildActivity(HikayeActivity::class.java, storyIntent(HikayeActivity::class.java, key, owner)).setup().get()
        TestApp.idle()
        // Opening the story as a non-owner records the reader under okuyanlar, and the seen
        // counter then reads 1.
        assertEquals(reader, TestApp.read("dertPaylas/$key/okuyanlar/$reader"))
        assertEquals("1", text(view, R.id.story_seen_post))
        assertEquals("1", text(view, R.id.story_coment_post))
        assertEquals("Ayşe'nin uzun başlığı", text(view, R.id.textView_Hikaye_Baslik))
        // name_layout shows the owner's name, not the reader's.
        assertEquals("Ayşe", text(view, R.id.name_layout))

        view.findViewById<View>(R.id.like_btn).performClick()
        TestApp.idle()
        assertEquals(reader, TestApp.read("dertPaylas/$key/begenenler/$reader"))
        // The like count is stored as the string "1", not as a number.
        assertEquals("1", TestApp.read("dertPaylas/$key/like"))
        view.findViewById<View>(R.id.like_btn2).performClick()
        TestApp.idle()
        // like_btn2 undoes the like. With the only liker gone, the whole begenenler node reads as
        // null and the counter shows 0.
        assertNull(TestApp.read("dertPaylas/$key/begenenler"))
        assertEquals("0", text(view, R.id.story_like_post))

        view.findViewById<View>(R.id.report_abuse_btn).performClick()
        TestApp.idle()
        // A report is keyed by story, then by reporter, and holds both ids.
        assertEquals(mapOf("userId" to reader, "storiesId" to key), TestApp.read("Report Abuse/$key/$reader"))
        assertEquals("Bilgilendirme için teşekkürler", ShadowToast.getTextOfLatestToast())

        // The author area opens ProfilActivity, with the story's owner id passed as USER_ID.
        view.findViewById<View>(R.id.profil_layout).performClick()
        val profile = TestApp.nextStarted(view)!!
        assertEquals(ProfilActivity::class.java.name, profile.component!!.className)
        assertEquals(owner, profile.getStringExtra("USER_ID"))

        // The options menu is inflated by hand into a RoboMenu, so that the presence of items can
        // be checked. The reader is not mStoryUserID, so hikayeEdit must be absent.
        val menu = RoboMenu(view)
        view.onCreateOptionsMenu(menu)
        assertNull(menu.findItem(R.id.hikayeEdit))
        shadowOf(view).clickMenuItem(R.id.yorumlar)
        val comments = TestApp.nextStarted(view)!!
        assertEquals(YorumlarActivity::class.java.name, comments.component!!.className)
        assertEquals(key, comments.getStringExtra("story_id"))
    }

    @Test
    fun ownerEditsTheStoryFromItsMenu() {
        // The owner is the signed-in user here, which is what makes hikayeEdit usable.
        val owner = TestApp.signUp("ayse@example.com", "Ayşe", "Kadın")
        val key = story(owner, "Ayşe'nin uzun başlığı")
        val view = Robolectric.buildActivity(HikayeActivity::class.java,
            storyIntent(HikayeActivity::class.java, key, owner, "Ayşe'nin uzun başlığı")).setup().get()
        TestApp.idle()
        shadowOf(view).clickMenuItem(R.id.hikayeEdit)
        val editIntent = TestApp.nextStarted(view)!!
        assertEquals(HikayeDuzenleActivity::class.java.name, editIntent.component!!.className)

        // The edit screen is built from the captured intent, so it gets the same extras the story
        // screen sent, and its title field starts filled from them.
        val edit = Robolectric.buildActivity(HikayeDuzenleActivity::class.java, editIntent).setup().get()
        assertEquals("Ayşe'nin uzun başlığı", edit.findViewById<EditText>(R.id.editTextbaslik).text.toString())
        // A failed check keeps the screen and its edits.
        edit.findViewById<EditText>(R.id.editTextbaslik).setText("")
        shadowOf(edit).clickMenuItem(R.id.ekle)
        assertNull(TestApp.nextStarted(edit))
        assertFalse(edit.isFinishing)
        // The text is 110 characters, so a too-short text cannot be what blocks the save.
        val metin = "Yeni metin ".repeat(10)
        edit.findViewById<EditText>(R.id.editTextbaslik).setText("Yeni uzun başlık")
        edit.findViewById<EditText>(R.id.editTextmetin).setText(metin)
        shadowOf(edit).clickMenuItem(R.id.ekle)
        TestApp.idle()
        assertEquals("Yeni uzun başlık", TestApp.read("dertPaylas/$key/storyTitle"))
        assertEquals(metin, TestApp.read("dertPaylas/$key/story"))
        // After saving, the edit screen reopens HikayeActivity and passes the edited title and
        // text as extras.
        val back = TestApp.nextStarted(edit)!!
        assertEquals(HikayeActivity::class.java.name, back.component!!.className)
        assertEquals("Yeni uzun başlık" to metin, back.getStringExtra("storyTitle") to back.getStringExtra("story_text"))
    }

    @Test
    fun commentsListShowsCommentersAndOffersReplyAndProfile() {
        val owner = TestApp.signUp("ayse@example.com", "Ayşe", "Kadın")
        val key = story(owner, "Ayşe'nin uzun başlığı")
        val commenter = TestApp.signUp("ali@example.com", "Ali")
        // The comment is written as Ali, the latest signUp, even though the story belongs to Ayşe.
        comment(key, owner, "Geçmiş olsun")

        val list = Robolectric.buildActivity(YorumlarActivity::class.java, storyIntent(YorumlarActivity::class.java, key, owner)).setup().get()
        TestApp.idle()
        // Child 0 is the only comment row.
        val row = list.findViewById<RecyclerView>(R.id.yorumlarList).getChildAt(0)
        assertEquals("Ali", row.findViewById<TextView>(R.id.textViewIsim).text.toString())
        assertEquals("Geçmiş olsun", row.findViewById<TextView>(R.id.textViewYorum).text.toString())

        row.performClick()
        // Clicking the row itself opens the commenter's profile.
        assertEquals(commenter, TestApp.nextStarted(list)!!.getStringExtra("USER_ID"))
        row.findViewById<View>(R.id.yanitla_btn).performClick()
        val reply = TestApp.nextStarted(list)!!
        assertEquals(YorumYapActivity::class.java.name, reply.component!!.className)
        // The reply button passes the commenter's id and name along, so the reply screen knows
        // whom it answers.
        assertEquals(commenter, reply.getStringExtra("mComUserID"))
        assertEquals("Ali", reply.getStringExtra("mComUserName"))
    }

    @Test
    fun commentAndReplyLeaveABildirimEntryForTheOwnerAndTheRepliedUser() {
        val owner = TestApp.signUp("ayse@example.com", "Ayşe", "Kadın")
        val key = story(owner, "Ayşe'nin uzun başlığı")
        val commenter = TestApp.signUp("ali@example.com", "Ali")

        // An empty text must be refused with a toast, and nothing may be written under yorumlar.
        val write = comment(key, owner, "")
        assertEquals("Boş brakmayın", ShadowToast.getTextOfLatestToast())
        assertNull(TestApp.read("dertPaylas/$key/yorumlar"))

        // The same screen is reused, which shows that a refused attempt leaves it usable.
        write.findViewById<EditText>(R.id.editTextmetin).setText("Geçmiş olsun")
        shadowOf(write).clickMenuItem(R.id.ekle)
        TestApp.idle()
        @Suppress("UNCHECKED_CAST")
        val written = (TestApp.read("dertPaylas/$key/yorumlar") as Map<String, Map<String, Any>>).values.single()
        assertEquals(commenter, written["userid"])
        assertEquals("Geçmiş olsun", written["comment"])
        // A successful comment goes on to the comment list.
        assertEquals(YorumlarActivity::class.java.name, TestApp.nextStarted(write)!!.component!!.className)
        assertEquals("Yorum Eklendi", ShadowToast.getTextOfLatestToast())
        // A notification entry is left for the story owner, keyed by the owner, then by the story.
        assertEquals("Paylaşımına yorum yaptı", TestApp.read("Bildirim/$owner/$key/message"))
        assertEquals(commenter, TestApp.read("Bildirim/$owner/$key/senderID"))

        // The signed-in user switches back to the owner, so the reply comes from Ayşe.
        FirebaseAuth.getInstance().signInWithEmailAndPassword("ayse@example.com", "parola1")
        // Passing Ali's id and name makes this a reply, not a plain comment.
        comment(key, owner, "Sağ ol", commenter, "Ali")
        @Suppress("UNCHECKED_CAST")
        val reply = (TestApp.read("dertPaylas/$key/yorumlar") as Map<String, Map<String, Any>>).values.single { it["comment"] == "Sağ ol" }
        // A reply stores the replier's name and gender, plus the replied user's name as
        // comusername.
        assertEquals(listOf("Ayşe", "Kadın", "Ali"), listOf(reply["username"], reply["gender"], reply["comusername"]))
        // The reply notification goes to the replied user, not to the story owner, with the owner
        // as sender.
        assertEquals("Yorumuna cevap yazdı", TestApp.read("Bildirim/$commenter/$key/message"))
        assertEquals(owner, TestApp.read("Bildirim/$commenter/$key/senderID"))
    }

    @Test
    fun addRejectsMissingOrShortTitleAndText() {
        TestApp.signUp("ayse@example.com", "Ayşe", "Kadın")
        val add = Robolectric.buildActivity(HikayeEkleActivity::class.java).setup().get()
        // Each row pairs an invalid title and text with the toast it must raise. An 11-character
        // title is refused, while the 18-character one passes that check.
        for ((title, story, toast) in listOf(
            Triple("", "metin", R.string.baslik_yazin),
            Triple("Bugün çok yalnızım", "", R.string.hikayenizi_yazin),
            Triple("Kısa başlık", "x".repeat(100), R.string.baslik_15karakterden_fazla_olsun),
            Triple("Bugün çok yalnızım", "x".repeat(99), R.string.hikaye_750karekterden_fazla_olsun))) {
            add.findViewById<EditText>(R.id.editTextbaslik).setText(title)
            add.findViewById<EditText>(R.id.editTextmeti).setText(story)
            shadowOf(add).clickMenuItem(R.id.ekle)
            TestApp.idle()
            assertEquals(add.getString(toast), ShadowToast.getTextOfLatestToast())
        }
        // None of the four attempts may create the dertPaylas node.
        assertNull(TestApp.read("dertPaylas"))
    }

    @Test
    fun aBannedUserMayNotShareOrComment() {
        val uid = TestApp.signUp("ayse@example.com", "Ayşe", "Kadın")
        val key = story(uid, "Ayşe'nin uzun başlığı")
        // Writing the uid under cezaliKullanicilar is what marks the user as banned.
        FirebaseDatabase.getInstance().reference.child("cezaliKullanicilar").child(uid).setValue(uid)

        val list = Robolectric.buildActivity(HikayeListesiActivity::class.java).setup().get()
        shadowOf(list).clickMenuItem(R.id.ekle)
        TestApp.idle()
        assertEquals("Paylaşım yapmanız yasaklandı", ShadowToast.getTextOfLatestToast())
        // The ban toast replaces navigation, so no add screen is started.
        assertNull(TestApp.nextStarted(list))

        val add = Robolectric.buildActivity(HikayeEkleActivity::class.java).setup().get()
        add.findViewById<EditText>(R.id.editTextbaslik).setText("Bugün çok yalnızım")
        add.findViewById<EditText>(R.id.editTextmeti).setText("x".repeat(100))
        shadowOf(add).clickMenuItem(R.id.ekle)
        TestApp.idle()
        assertEquals("Paylaşım yapmanız yasaklandı", ShadowToast.getTextOfLatestToast())
        // The add screen also checks the ban on save, so only the seeded story remains.
        assertEquals(setOf(key), (TestApp.read("dertPaylas") as Map<*, *>).keys)

        comment(key, uid, "Geçmiş olsun")
        assertEquals("Yorum yapmanız yasaklandı", ShadowToast.getTextOfLatestToast())
        assertNull(TestApp.read("dertPaylas/$key/yorumlar"))
    }

    private fun story(owner: String, title: String): String {
        // push() creates the key before the write, so the key can be stored inside the story as
        // storyKey.
        val ref = FirebaseDatabase.getInstance().reference.child("dertPaylas").push()
        ref.setValue(mapOf("storyKey" to ref.key, "storyTitle" to title, "story" to "Uzun bir dert metni",
            "userId" to owner, "storyTime" to System.currentTimeMillis()))
        // Going idle makes sure the write has landed before a screen reads it.
        TestApp.idle()
        return ref.key!!
    }

    /** Writes a comment (or a reply to comUserID) on the story as the signed-in user, through YorumYapActivity. */
    private fun comment(key: String, owner: String, text: String, comUserID: String = "", comUserName: String = ""): Activity {
        // An empty comUserID and comUserName mean a plain comment. Non-empty ones make a reply.
        val intent = storyIntent(YorumYapActivity::class.java, key, owner)
            .putExtra("mComUserID", comUserID).putExtra("mComUserName", comUserName)
        val write = Robolectric.buildActivity(YorumYapActivity::class.java, intent).setup().get()
        write.findViewById<EditText>(R.id.editTextmetin).setText(text)
        shadowOf(write).clickMenuItem(R.id.ekle)
        TestApp.idle()
        // The screen is returned so that tests can retry on it after a refusal.
        return write
    }
}

/**
 * The title and text extras are fillers unless a test passes a title. Later putExtra calls with
 * the same keys replace these empty reply defaults, and that is how comment() names the replied
 * user.
 */
private fun storyIntent(cls: Class<*>, key: String, owner: String, title: String = "Başlık"): Intent =
    Intent(org.robolectric.RuntimeEnvironment.getApplication(), cls).putExtra("story_id", key).putExtra("mStoryUserID", owner)
        .putExtra("storyTitle", title).putExtra("story_text", "Metin").putExtra("mComUserName", "").putExtra("mComUserID", "")

/**
 * Reads a TextView's text as a String.
 */
private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

