/*
 * Checks that signing out from the account settings ends the session and sends the user to
 * LoginActivity, and that the settings screen sends a visitor with no signed-in user to login.
 * started() drains every intent the activity has started so far. Calling it once before the click
 * leaves only the click's intents for the checks after it.
 */
package com.obdelix.depresyontest

import android.content.Intent
import android.widget.Button
import com.google.firebase.auth.FirebaseAuth
import com.obdelix.depresyontest.activitys.AccountSettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SignOutTest {
    @Before
    fun boot() = TestApp.boot()

    /**
     * generateSequence stops at the first null, which nextStarted returns once no started intent
     * is left.
     */
    private fun started(activity: android.app.Activity) = generateSequence { TestApp.nextStarted(activity) }.toList()

    @Test
    fun signOutButtonSignsOutAndClearsTheTaskDownToLogin() {
        TestApp.signUp("ayse@example.com", "Ayşe", "Kadın")
        val settings = Robolectric.buildActivity(AccountSettingsActivity::class.java).setup().get()
        TestApp.idle()
        started(settings)

        settings.findViewById<Button>(R.id.oturumu_Kapat).performClick()
        TestApp.idle()

        assertNull(FirebaseAuth.getInstance().currentUser)
        val intents = started(settings)
        // Every intent the click started targets login, and at least one clears the task beneath
        // it.
        assertTrue(intents.isNotEmpty() && intents.all { it.component!!.className == LoginActivity::class.java.name })
        assertTrue(intents.any { it.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0 })
        assertTrue(settings.isFinishing)
    }

    @Test
    fun aScreenThatNeedsAUserSendsASignedOutUserToLogin() {
        // No account is signed up in this test before the screen is built.
        val settings = Robolectric.buildActivity(AccountSettingsActivity::class.java).setup().get()

        assertEquals(LoginActivity::class.java.name, TestApp.nextStarted(settings)!!.component!!.className)
        assertTrue(settings.isFinishing)
    }
}
