/*
 * Tests BildirimActivity, the list of notifications a user gets when others comment on their
 * stories. Each test posts stories owned by Ayşe under dertPaylas, signs up a second user, and has
 * that user comment through the real YorumYapActivity with its ekle menu item. Ayşe then signs
 * back in and the notification list opens. The entries are keyed by story key under
 * Bildirim/<owner>, so a second comment on the same story replaces the entry, and tapping an entry
 * deletes it.
 */
package com.obdelix.depresyontest

import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.widget.EditText
import android.widget.TextView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.obdelix.depresyontest.activitys.BildirimActivity
import com.obdelix.depresyontest.activitys.YorumYapActivity
import com.obdelix.depresyontest.activitys.YorumlarActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The notifications list: the user's Bildirim entries, and a tap that opens the comments. */
@RunWith(RobolectricTestRunner::class)
class BildirimTest {
    /**
     * Ayşe's id. She is signed up in boot, so every story from story() is hers and every
     * notification lands under Bildirim/owner.
     */
    private lateinit var owner: String

    @Before
    fun boot() {
        TestApp.boot()
        owner = TestApp.signUp("ayse@example.com", "Ayşe", "Kadın")
    }

    @Test
    fun tappingACommentEntryRemovesItAndOpensTheComments() {
        val key = story()
        // Ali, signed up after Ayşe, is the one who comments; Ayşe then signs back in to read her
        // list.
        TestApp.signUp("ali@example.com", "Ali")
        comment(key)
        signIn("ayse@example.com")

        val list = Robolectric.buildActivity(BildirimActivity::class.java).setup().get()
        TestApp.idle()
        // A comment entry names its sender as Anonim and shows a fixed text.
        val row = list.findViewById<RecyclerView>(R.id.bildirim_list).getChildAt(0)
        assertEquals("Anonim", row.findViewById<TextView>(R.id.sender_name_layout).text.toString())
        assertEquals("Paylaşımına yorum yaptı", row.findViewById<TextView>(R.id.last_message_layout).text.toString())

        row.performClick()
        TestApp.idle()
        // The tap deletes Bildirim/owner/key, then opens the comments with the story key and its
        // owner as extras.
        assertNull(TestApp.read("Bildirim/$owner/$key"))
        val opened = TestApp.nextStarted(list)!!
        assertEquals(YorumlarActivity::class.java.name, opened.component!!.className)
        assertEquals(key, opened.getStringExtra("story_id"))
        assertEquals(owner, opened.getStringExtra("mStoryUserID"))
    }

    @Test
    fun anEntryOverwrittenByASecondCommenterIsUpdatedInPlace() {
        val first = story()
        val second = story()
        TestApp.signUp("ali@example.com", "Ali")
        comment(first)
        comment(second)
        signIn("ayse@example.com")
        val controller = Robolectric.buildActivity(BildirimActivity::class.java).setup()
        val list = controller.get()
        TestApp.idle()
        // Coming back to the list shows each entry once.
        controller.pause().resume()
        TestApp.idle()

        val other = TestApp.signUp("veli@example.com", "Veli")
        // Veli's comment on the first story replaces Ali's entry under the same key: still 2 rows,
        // and exactly one of them names Veli.
        comment(first)
        val rows = list.findViewById<RecyclerView>(R.id.bildirim_list)
        assertEquals(2, rows.adapter!!.itemCount)
        val senders = (0 until rows.childCount).map { rows.getChildAt(it).findViewById<TextView>(R.id.sender_id_layout).text.toString() }
        assertEquals(1, senders.count { it == other })
        // A comment on a new story makes a new key, so the count grows to 3.
        comment(story())
        assertEquals(3, rows.adapter!!.itemCount)
    }

    private fun signIn(email: String) = FirebaseAuth.getInstance().signInWithEmailAndPassword(email, "parola1")

    private fun story(): String {
        // push gives a fresh key, which is also stored as storyKey and returned.
        val ref = FirebaseDatabase.getInstance().reference.child("dertPaylas").push()
        ref.setValue(mapOf("storyKey" to ref.key, "storyTitle" to "Ayşe'nin uzun başlığı", "story" to "Uzun bir dert metni",
            "userId" to owner, "storyTime" to System.currentTimeMillis()))
        return ref.key!!
    }

    /** Comments on the story as the signed-in user, through YorumYapActivity. */
    private fun comment(key: String) {
        val intent = Intent(RuntimeEnvironment.getApplication(), YorumYapActivity::class.java).putExtra("story_id", key)
            .putExtra("mStoryUserID", owner).putExtra("mComUserID", "").putExtra("mComUserName", "")
        val write = Robolectric.buildActivity(YorumYapActivity::class.java, intent).setup().get()
        write.findViewById<EditText>(R.id.editTextmetin).setText("Geçmiş olsun")
        // The ekle menu item submits the typed comment.
        shadowOf(write).clickMenuItem(R.id.ekle)
        TestApp.idle()
    }

}
