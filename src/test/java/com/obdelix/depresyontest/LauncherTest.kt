/*
 * Checks the launch path end to end: with a registered but signed-out user, the launcher intent
 * resolves to LoginActivity, and submitting that user's email and a password there starts
 * MainActivity once queued work has run.
 */
package com.obdelix.depresyontest

import android.widget.Button
import android.widget.EditText
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LauncherTest {
    @Before
    fun boot() = TestApp.boot()

    @Test
    fun launcherOpensLoginAndAGoodSignInOpensMain() {
        TestApp.signUp("ayse@example.com", "Ayşe", "Kadın")
        // Leaves the account registered but with no current user, which is the state in which the
        // launcher is expected to resolve to the login screen.
        FirebaseAuth.getInstance().signOut()

        val intent = TestApp.launcherIntent()
        assertEquals(LoginActivity::class.java.name, intent.component!!.className)
        val login = Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()
        login.findViewById<EditText>(R.id.etMail).setText("ayse@example.com")
        login.findViewById<EditText>(R.id.etSifre).setText("parola1")
        login.findViewById<Button>(R.id.btnGirisYap).performClick()
        TestApp.idle()

        assertEquals(MainActivity::class.java.name, TestApp.nextStarted(login)!!.component!!.className)
    }
}
