/*
 * Drives LoginActivity through its field checks, a refused sign-in, the link to registration and
 * the way back through the up button. Each check reads the screen's own views, the toast shadow
 * and the intents the activity started. TestApp.idle() lets the asynchronous sign-in answer before
 * anything is asserted.
 */
package com.obdelix.depresyontest

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** A right password opening MainActivity is LauncherTest's. */
@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @Before
    fun boot() = TestApp.boot()

    @Test
    fun emptyFieldsAreRequiredAndAWrongPasswordIsRefused() {
        TestApp.signUp("ayse@example.com", "Ayşe", "Kadın")
        FirebaseAuth.getInstance().signOut()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        TestApp.idle()
        val mail = login.findViewById<EditText>(R.id.etMail)
        val password = login.findViewById<EditText>(R.id.etSifre)
        val button = login.findViewById<Button>(R.id.btnGirisYap)

        // The email is checked first, so only the email field carries the error until it is filled
        // in.
        button.performClick()
        assertEquals("Required", mail.error)
        mail.setText("ayse@example.com")
        button.performClick()
        assertEquals("Required", password.error)

        password.setText("yanlis")
        button.performClick()
        // Idling lets the refused sign-in come back; after that the spinner is hidden, no user is
        // signed in and no screen was started.
        TestApp.idle()
        assertEquals("Hatalı giriş", ShadowToast.getTextOfLatestToast())
        assertEquals(View.INVISIBLE, login.findViewById<ProgressBar>(R.id.progressBar).visibility)
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertNull(TestApp.nextStarted(login))
    }

    @Test
    fun theLinkOpensRegisterAndUpComesBack() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<TextView>(R.id.tvKayitOlaGit).performClick()
        val toRegister = TestApp.nextStarted(login)!!
        assertEquals(RegisterActivity::class.java.name, toRegister.component!!.className)

        val reg = Robolectric.buildActivity(RegisterActivity::class.java, toRegister).setup().get()
        // Clicking the home item stands in for the action bar's up arrow, and the register screen
        // answers by starting LoginActivity.
        shadowOf(reg).clickMenuItem(android.R.id.home)
        assertEquals(LoginActivity::class.java.name, TestApp.nextStarted(reg)!!.component!!.className)
    }
}
