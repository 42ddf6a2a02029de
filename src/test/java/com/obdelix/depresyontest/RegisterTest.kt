/*
 * Drives the registration screen in Robolectric through its form, gender spinner, birth-date
 * picker and create button, then checks the toasts, the Users record, the confirmation dialog and
 * the screens that start next. Each test opens a fresh activity with open(), and the other helpers
 * read their views from it: fill and gender set inputs, pickBirthDate sets the date through its
 * dialog, and create clicks and returns the latest toast. TestApp.idle after each step runs the
 * work posted to the main thread, so database and auth results arrive before the assertions read
 * them.
 */
package com.obdelix.depresyontest

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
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
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RegisterTest {
    @Before
    fun boot() = TestApp.boot()

    /**
     * Set by open(); every other helper reads its views from it, so open() must run first in each
     * test.
     */
    private lateinit var reg: RegisterActivity

    private fun open() {
        reg = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        TestApp.idle()
    }

    /**
     * Sets all four fields on every call, so a later call replaces the earlier values and an empty
     * string clears a field.
     */
    private fun fill(mail: String, name: String, pass: String, again: String) {
        reg.findViewById<EditText>(R.id.reg_email).setText(mail)
        reg.findViewById<EditText>(R.id.reg_name).setText(name)
        reg.findViewById<EditText>(R.id.reg_password).setText(pass)
        reg.findViewById<EditText>(R.id.reg_again_password).setText(again)
    }

    /**
     * Position 1 is stored as "Kadın"; the selection left by open() counts as no gender chosen, so
     * create stops at the gender toast.
     */
    private fun gender(position: Int) {
        // The two-argument form runs the spinner's own layout, which tells the listener with the
        // row's view, as a tap on the shown spinner does.
        reg.findViewById<Spinner>(R.id.reg_gender).setSelection(position, false)
        TestApp.idle()
    }

    /** Picks 5 March 1990 in the birth-date picker. */
    private fun pickBirthDate() {
        reg.findViewById<Button>(R.id.buttonDogumTarihiAyarla).performClick()
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // Months are zero-based here, so 2 is March; the screen then shows 5/3/1990 while the
        // record stores 1990/3/5.
        picker.updateDate(1990, 2, 5)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestApp.idle()
    }

    /**
     * Returns the text of the most recent toast, which is an earlier one when this click shows
     * none, so each check needs a toast that differs from the one before it.
     */
    private fun create(): String? {
        reg.findViewById<Button>(R.id.reg_create_btn).performClick()
        TestApp.idle()
        return ShadowToast.getTextOfLatestToast()
    }


    @Test
    fun registeringMakesTheAccountAndItsRecordAndOpensHomeThenSettingsWhichStoreTheNotificationsTheyShow() {
        open()
        // The spaces around the name are gone in the stored record, and the password is stored as
        // an empty string.
        fill("ayse@example.com", " Ayşe ", "parola1", "parola1")
        gender(1)
        pickBirthDate()
        assertEquals("5/3/1990", reg.findViewById<TextView>(R.id.tvDogumTarihi).text.toString())
        create()

        // Registration leaves the new account signed in, and its uid names the Users record.
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        @Suppress("UNCHECKED_CAST")
        val user = TestApp.read("Users/$uid") as Map<String, Any?>
        assertEquals(listOf("Ayşe", "ayse@example.com", "Kadın", "1990/3/5", "", uid, "Herkes"),
            listOf(user["name"], user["email"], user["gender"], user["yas"], user["password"], user["userid"], user["mesajDurumu"]))
        // The confirmation dialog shows the email the account was made with.
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.findViewById<TextView>(R.id.tvOnayMetin).text.contains("ayse@example.com"))

        dialog.findViewById<Button>(R.id.buttonOnayTamam).performClick()
        // The dialog's OK button starts the home screen and finishes registration.
        val home = TestApp.nextStarted(reg)!!
        assertEquals(MainActivity::class.java.name, home.component!!.className)
        assertTrue(reg.isFinishing)
        // The new user's home opens the account settings.
        val main = Robolectric.buildActivity(MainActivity::class.java, home).setup().get()
        val settings = TestApp.nextStarted(main)!!
        assertEquals(AccountSettingsActivity::class.java.name, settings.component!!.className)
        // Its switches start off, so the first visit stores each "acik" they turn on.
        Robolectric.buildActivity(AccountSettingsActivity::class.java, settings).setup()
        TestApp.idle()
        // The settings screen also adds the user to the chat room's member list, with the uid as
        // both key and value.
        assertEquals(uid, TestApp.read("sohbetOdasi/-L6mqYyVHsl3Y5T_4gwv/sohbetOdasindakiKullanicilar/$uid"))
        listOf("bildirimDertKosesi", "bildirimItiraflar", "bildirimGizliMesaj").forEach { assertEquals("acik", TestApp.read("Users/$uid/$it")) }
    }

    @Test
    fun eachCheckStopsTheFormWithItsToast() {
        open()
        // The checks fire in a fixed order: email, gender, birth date, name, empty password
        // fields, matching passwords; each step fixes one input so the next check is the one that
        // fires.
        fill("ayse@", "", "", "")
        assertEquals("Lütfen geçerli bir email  giriniz", create())
        fill("ayse@example.com", "", "", "")
        assertEquals("Cinsiyetinizi Belirlemediniz!", create())
        // As after the screen is recreated, the spinner tells its listener with no row view.
        val spinner = reg.findViewById<Spinner>(R.id.reg_gender)
        spinner.onItemSelectedListener!!.onItemSelected(spinner, null, 2, 2L)
        assertEquals("Doğum Tarihinizi Girin!", create())
        pickBirthDate()
        assertEquals("Kullanıcı Adı Belirlemediniz!", create())
        // Name and password are set now, so the empty repeated password is what stops the form.
        fill("ayse@example.com", "Ayşe", "parola1", "")
        assertEquals("Boş Alanları Doldurun", create())
        fill("ayse@example.com", "Ayşe", "parola1", "parola2")
        assertEquals("Şifreler Aynı Değil", create())

        // No failed check leaves an account signed in.
        assertNull(FirebaseAuth.getInstance().currentUser)
    }

    @Test
    fun aTakenEmailGivesItsToastAndAFreshForm() {
        // Makes the account and signs out, so the form's email is already taken while nobody is
        // signed in.
        TestApp.signUp("ayse@example.com", "Ayşe")
        FirebaseAuth.getInstance().signOut()
        open()
        fill("ayse@example.com", "Başka", "parola2", "parola2")
        gender(1)
        pickBirthDate()

        assertEquals("Bu e-mail sistemimizde kayıtlı", create())
        // The failure restarts RegisterActivity as a fresh form and finishes this one, leaving no
        // one signed in.
        assertEquals(RegisterActivity::class.java.name, TestApp.nextStarted(reg)!!.component!!.className)
        assertTrue(reg.isFinishing)
        assertNull(FirebaseAuth.getInstance().currentUser)
    }
}
