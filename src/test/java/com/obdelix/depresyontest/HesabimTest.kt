/*
 * Checks the signed-in user's own account screen from start to finish. A user is signed up with
 * extra profile fields, and HesabimActivity is built. TestApp.idle then lets the screen's reads
 * finish. The profile text views, the gender icon and the profile container are compared with what
 * was stored. Last, the settings menu item is clicked to check where it leads.
 */
package com.obdelix.depresyontest

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.obdelix.depresyontest.activitys.AccountSettingsActivity
import com.obdelix.depresyontest.activitys.HesabimActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class HesabimTest {
    @Before
    fun boot() = TestApp.boot()

    @Test
    fun ownAccountShowsTheProfileAndTheAgeAndItsMenuOpensSettings() {
        // Born 28 years ago today, stored as the sign-up writes it: yyyy/M/d with a one-based month.
        val born = Calendar.getInstance().apply { add(Calendar.YEAR, -28) }
        // Calendar.MONTH is zero-based, so the +1 stores month index 2 as 3. Since the birthday
        // falls on today, the age shown must be exactly 28, with no off-by-one from a birthday
        // still to come.
        val yas = "${born[Calendar.YEAR]}/${born[Calendar.MONTH] + 1}/${born[Calendar.DAY_OF_MONTH]}"
        // kayittarihi is three days of milliseconds (3 × 86,400,000) before now, and the screen
        // must render it as "3Gün".
        TestApp.signUp("ayse@example.com", "Ayşe", "Kadın", mapOf("yas" to yas, "bio" to "Merhaba",
            "yasadigiyer" to "İzmir", "kayittarihi" to System.currentTimeMillis() - 3 * 86400000L))

        val hesabim = Robolectric.buildActivity(HesabimActivity::class.java).setup().get()
        TestApp.idle()

        val shown = listOf(R.id.tvRumuz, R.id.tvEmail, R.id.tvCinsiyet, R.id.tvbio, R.id.tvYasadigiYer, R.id.tvKayitTarihi, R.id.tvYas)
            .map { hesabim.findViewById<TextView>(it).text.toString() }
        // The order of the expected list follows the id list above, so the two lists must be
        // changed together.
        assertEquals(listOf("Ayşe", "ayse@example.com", "Kadın", "Merhaba", "İzmir", "3Gün", "28"), shown)
        // The female gender value "Kadın" must select the usericonkadin drawable, which is checked
        // through the resource id the drawable was created from.
        assertEquals(R.drawable.usericonkadin, shadowOf(hesabim.findViewById<ImageView>(R.id.profileImage).drawable).createdFromResId)
        assertEquals(View.VISIBLE, hesabim.findViewById<View>(R.id.profilTasiyici).visibility)

        shadowOf(hesabim).clickMenuItem(R.id.noti)
        // nextStarted returns the intent the click started, and its component must name the
        // settings screen.
        assertEquals(AccountSettingsActivity::class.java.name, TestApp.nextStarted(hesabim)!!.component!!.className)
    }
}
