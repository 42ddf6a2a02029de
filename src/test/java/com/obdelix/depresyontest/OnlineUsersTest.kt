/*
 * Checks OnlineUsersActivity's list of users found in OnlineUsers. Each row shows the name, a
 * status line built from the online flag or the last-seen time, the bio and a picture based on
 * gender, and tapping a row opens that user's profile. A second test fires the pull-to-refresh
 * callback by hand and follows the spinner over simulated time. Rows are found by the uid text
 * each one holds, so the list's order does not matter.
 */
package com.obdelix.depresyontest

import android.os.Looper
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.firebase.database.FirebaseDatabase
import com.obdelix.depresyontest.activitys.OnlineUsersActivity
import com.obdelix.depresyontest.activitys.ProfilActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class OnlineUsersTest {
    @Before
    fun boot() = TestApp.boot()

    @Test
    fun onlineUsersShowNameStatusBioAndPictureAndATapOpensTheProfile() {
        // Both last-seen times are taken from one now so that the minutes in the status text are
        // predictable: ten minutes back reads as 10.
        val now = System.currentTimeMillis()
        val ayse = online("ayse@example.com", "Ayşe", "Kadın", "true", now - 60000, "Kitap okurum")
        val veli = online("veli@example.com", "Veli", "Erkek", "false", now - 10 * 60000, "Koşarım")
        // Ali is signed up without the extra fields and without an OnlineUsers entry written here.
        TestApp.signUp("ali@example.com", "Ali")
        val screen = Robolectric.buildActivity(OnlineUsersActivity::class.java).setup().get()
        TestApp.idle()

        val list = screen.findViewById<RecyclerView>(R.id.online_user_list)
        val ayseRow = row(list, ayse)
        assertEquals(listOf("Ayşe", "Çevrimiçi", "Kitap okurum"), texts(ayseRow))
        assertEquals(R.drawable.usericonkadin, shadowOf(ayseRow.findViewById<ImageView>(R.id.user_single_image).drawable).createdFromResId)
        assertEquals(View.VISIBLE, ayseRow.findViewById<View>(R.id.user_single_online_icon).visibility)
        val veliRow = row(list, veli)
        // A false online flag switches the status to the time since the user was last seen and
        // hides the online dot.
        assertEquals(listOf("Veli", "10 dk önce aktif", "Koşarım"), texts(veliRow))
        assertEquals(View.INVISIBLE, veliRow.findViewById<View>(R.id.user_single_online_icon).visibility)

        ayseRow.performClick()
        val profil = TestApp.nextStarted(screen)!!
        assertEquals(ProfilActivity::class.java.name, profil.component!!.className)
        assertEquals(ayse, profil.getStringExtra("USER_ID"))
    }

    @Test
    fun aPullRefreshesTheListAndStopsTheSpinnerAfterThreeSeconds() {
        TestApp.signUp("ali@example.com", "Ali")
        val screen = Robolectric.buildActivity(OnlineUsersActivity::class.java).setup().get()
        TestApp.idle()
        val layout = screen.findViewById<SwipeRefreshLayout>(R.id.refresh_layout)
        // Turning the spinner on by hand matches the state that a real pull leaves before its
        // listener is called.
        layout.isRefreshing = true
        // What the layout calls once a pull is let go (its animation does not run here).
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(layout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        TestApp.idle()
        // The spinner is still on right after the reload, so it is turned off only by a delayed
        // step.
        assertTrue(layout.isRefreshing)
        // Advancing the main looper by three seconds runs that delayed step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000))
        assertFalse(layout.isRefreshing)
    }

    /**
     * Signs up a user with the given online flag, last-seen time and bio, then adds the matching
     * OnlineUsers entry with the same time, and returns the uid.
     */
    private fun online(email: String, name: String, gender: String, online: String, seen: Long, bio: String): String {
        val uid = TestApp.signUp(email, name, gender, mapOf("online" to online, "songiristarihi" to seen, "bio" to bio))
        FirebaseDatabase.getInstance().reference.child("OnlineUsers").child(uid).setValue(mapOf("userid" to uid, "songiristarihi" to seen))
        TestApp.idle()
        return uid
    }

    /**
     * single fails unless exactly one laid-out row carries this uid.
     */
    private fun row(list: RecyclerView, uid: String): View =
        (0 until list.childCount).map { list.getChildAt(it) }.single { it.findViewById<TextView>(R.id.textViewUyeKey).text == uid }

    private fun texts(row: View) = listOf(R.id.user_single_name, R.id.user_single_now, R.id.user_single_status)
        .map { row.findViewById<TextView>(it).text.toString() }
}
