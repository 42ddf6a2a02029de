/*
 * Drives AccountSettingsActivity on Robolectric against the test database and checks both the
 * screen and the values it writes under Users/<uid>. The tests cover reading the stored settings,
 * the edit, cancel and save cycle of the bio and location rows, the spinner that chooses who may
 * send messages, and the notification switches. They also cover uploading a profile picture from
 * the gallery or the camera. The upload tests first make the user a subscriber through
 * AbonelikActivity and then wait on a toast, because saving a picture finishes after the click
 * returns.
 */
package com.obdelix.depresyontest

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.google.firebase.database.FirebaseDatabase
import com.obdelix.depresyontest.activitys.AbonelikActivity
import com.obdelix.depresyontest.activitys.AccountSettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AccountSettingsTest {
    @Before
    fun boot() = TestApp.boot()

    private fun start(): AccountSettingsActivity =
        Robolectric.buildActivity(AccountSettingsActivity::class.java).setup().get().also { TestApp.idle() }


    /**
     * Every click is followed by an idle, so whatever the click queued runs before the next check.
     */
    private fun Activity.click(id: Int) { findViewById<View>(id).performClick(); TestApp.idle() }
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Only View.VISIBLE counts; INVISIBLE and GONE both read as hidden.
     */
    private fun Activity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun settingsAreShown() {
        // The stored mesajDurumu value Kadınlar appears as the label Sadece kadınlar.
        TestApp.signUp("ali@example.com", "Ali", extra = mapOf("bio" to "Merhaba", "yasadigiyer" to "İzmir", "mesajDurumu" to "Kadınlar"))
        val a = start()
        assertEquals("Merhaba", a.text(R.id.tvBio))
        assertEquals("İzmir", a.text(R.id.tvKonum))
        assertEquals("Sadece kadınlar", a.text(R.id.tv_mesaj_durumu))
    }

    /** Edits a row (bio or location): cancel keeps the stored value, save writes the typed one. */
    private fun editRow(field: String, tv: Int, et: Int, edit: Int, save: Int, cancel: Int) {
        val uid = TestApp.signUp("ali@example.com", "Ali", extra = mapOf(field to "eski"))
        val a = start()
        a.click(edit)
        // Edit mode shows the field with its save and cancel buttons and hides the text and the
        // edit button.
        assertTrue(a.shown(et) && a.shown(save) && a.shown(cancel) && !a.shown(tv) && !a.shown(edit))
        a.findViewById<EditText>(et).setText("yeni")
        // Cancel writes nothing and drops the typed text: both the text view and the field go back
        // to the stored value.
        a.click(cancel)
        assertEquals("eski", TestApp.read("Users/$uid/$field"))
        assertEquals("eski", a.text(tv))
        assertEquals("eski", a.text(et))
        assertTrue(a.shown(tv) && a.shown(edit) && !a.shown(et) && !a.shown(save) && !a.shown(cancel))
        a.click(edit)
        a.findViewById<EditText>(et).setText("yeni")
        // Save writes the typed value under the user's record, shows it and leaves edit mode.
        a.click(save)
        assertEquals("yeni", TestApp.read("Users/$uid/$field"))
        assertEquals("yeni", a.text(tv))
        assertTrue(a.shown(tv) && a.shown(edit) && !a.shown(et) && !a.shown(save) && !a.shown(cancel))
    }

    @Test
    fun bioIsEditedSavedAndCancelled() =
        editRow("bio", R.id.tvBio, R.id.editTextBio, R.id.btnBioDuzenle, R.id.btnBioKaydet, R.id.btnBioIptal)

    @Test
    fun locationIsEditedSavedAndCancelled() =
        editRow("yasadigiyer", R.id.tvKonum, R.id.editTextKonum, R.id.btnKonumDuzenle, R.id.btnKonumKaydet, R.id.btnKonumIptal)

    @Test
    fun whoMayMessageMeIsChosenAndSaved() {
        val uid = TestApp.signUp("ali@example.com", "Ali")
        val a = start()
        val spinner = a.findViewById<Spinner>(R.id.spinner_mesaj)
        a.click(R.id.btn_mesaj_durumu_duzenle)
        assertTrue(a.shown(R.id.spinner_mesaj) && !a.shown(R.id.tv_mesaj_durumu))
        a.click(R.id.btn_mesaj_durumu_iptal)
        assertTrue(!a.shown(R.id.spinner_mesaj) && a.shown(R.id.tv_mesaj_durumu) && a.shown(R.id.btn_mesaj_durumu_duzenle))
        a.click(R.id.btn_mesaj_durumu_duzenle)
        // Position 3 is the choice saved as Kadınlar. The selection is made without animation, and
        // the idle lets the selection listener run before the save.
        spinner.setSelection(3, false)
        TestApp.idle()
        a.click(R.id.btn_mesaj_durumu_kaydet)
        assertEquals("Kadınlar", TestApp.read("Users/$uid/mesajDurumu"))
        assertEquals("Sadece kadınlar", a.text(R.id.tv_mesaj_durumu))
        assertTrue(!a.shown(R.id.spinner_mesaj) && a.shown(R.id.tv_mesaj_durumu))
    }

    @Test
    fun notificationSwitchesWriteTheirFieldsAndAreKept() {
        val uid = TestApp.signUp("ali@example.com", "Ali")
        // A fixed chat room's member list; the chat notification switch is checked through this
        // membership instead of a Users field.
        val room = "sohbetOdasi/-L6mqYyVHsl3Y5T_4gwv/sohbetOdasindakiKullanicilar/$uid"
        val fields = mapOf(R.id.switchDertKosesiBildirim to "bildirimDertKosesi",
            R.id.switchItirafBildirim to "bildirimItiraflar", R.id.switchGizliMesajBildirim to "bildirimGizliMesaj")
        // Three switches map to Users fields, and the chat switch is added on its own.
        val switches = fields.keys + R.id.switchsohbetBildirim
        val a = start()
        // Membership is written after the screen starts, so the click that turns the chat switch
        // off has an entry to remove.
        FirebaseDatabase.getInstance().reference.child(room).setValue(uid)
        // One click on each switch turns it off: the room entry goes, each mapped field becomes
        // kapali and the chat label reads Bildirimler kapalı.
        switches.forEach { a.click(it) }
        assertNull(TestApp.read(room))
        fields.values.forEach { assertEquals("kapali", TestApp.read("Users/$uid/$it")) }
        assertEquals("Bildirimler kapalı", a.text(R.id.tvSohbetBildirim))

        val b = start()
        // A fresh screen shows the stored off state; clicking again writes acik and puts the uid
        // back in the room.
        switches.forEach { assertTrue(!b.findViewById<Switch>(it).isChecked) }
        switches.forEach { b.click(it) }
        assertEquals(uid, TestApp.read(room))
        fields.values.forEach { assertEquals("acik", TestApp.read("Users/$uid/$it")) }
    }

    /** A subscriber, made as the app makes one: a delivered weekly purchase on AbonelikActivity. */
    private fun subscribe() {
        val ab = Robolectric.buildActivity(AbonelikActivity::class.java).setup().get()
        TestApp.idle()
        // The purchase is armed before the click, so the first click on the weekly button already
        // buys.
        BillingClient.armPurchaseForTests(Purchase("haftalik_abonelik_satin_al", "t1"))
        ab.click(R.id.btn_haftalik_satin_al)
    }

    /** Picks a picture through ProfilResimFragment (gallery or camera) and saves it. */
    private fun pickAndSave(a: AccountSettingsActivity, from: Int) {
        // The picture button adds the picker fragment, and clicking its gallery or camera entry
        // starts an activity for result.
        a.click(R.id.foto_yukle)
        val dialog = a.fragmentManager.findFragmentByTag("fotosec")!!
        dialog.view!!.findViewById<View>(from).performClick()
        val request = shadowOf(a).nextStartedActivityForResult
        val bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)
        // The camera hands back a Bitmap in "data"; the gallery, a Uri.
        val result = if (from == R.id.tvKameradanFoto) Intent().putExtra("data", bitmap) else {
            val file = File(RuntimeEnvironment.getApplication().cacheDir, "foto.png")
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            Intent().setData(Uri.fromFile(file))
        }
        // The result goes back through the recorded request intent, the way the system would
        // return it.
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, result)
        TestApp.idle()
        // A picked picture swaps the upload button for the save button.
        assertTrue(a.shown(R.id.btnResimKaydet) && !a.shown(R.id.foto_yukle))
        a.click(R.id.btnResimKaydet)
        // Saving ends in a toast that can come later, so the loop sleeps 20 ms and idles up to 250
        // times, about 5 s, until any toast appears.
        repeat(250) { if (ShadowToast.getTextOfLatestToast() == null) { Thread.sleep(20); TestApp.idle() } }
    }

    @Test
    fun subscriberPicksAPictureFromTheGalleryOrTheCameraAndSavesIt() {
        val uid = TestApp.signUp("ali@example.com", "Ali")
        subscribe()
        for (from in listOf(R.id.tvGaleridenfoto, R.id.tvKameradanFoto)) {
            // Each pass clears thumbImage and the toasts first, so the checks see only this pass's
            // upload.
            FirebaseDatabase.getInstance().getReference("Users/$uid/thumbImage").setValue("")
            ShadowToast.reset()
            val a = start()
            pickAndSave(a, from)
            assertEquals("Fotoğraf Yüklendi", ShadowToast.getTextOfLatestToast())
            val thumb = Uri.parse(TestApp.read("Users/$uid/thumbImage") as String)
            // The stored thumbnail is a file Uri whose path ends in the lower-case gender folder,
            // then the name and uid, then resim; the file must hold data.
            assertTrue(File(thumb.path!!).path.endsWith("profilFoto/erkek/Ali - $uid/resim") && File(thumb.path!!).length() > 0)
            // After a save the screen goes back to the upload button with no progress bar.
            assertTrue(!a.shown(R.id.btnResimKaydet) && a.shown(R.id.foto_yukle) && !a.shown(R.id.progressResim))
        }
    }

    @Test
    fun aFailedUploadFromTheCameraGivesItsToast() {
        val uid = TestApp.signUp("ali@example.com", "Ali")
        subscribe()
        val a = start()
        // A file where the storage folder should be: the stand-in cannot write the upload.
        File(a.filesDir, "firebase-storage").apply { mkdirs() }.resolve("profilFoto").writeText("")
        pickAndSave(a, R.id.tvKameradanFoto)
        // The failure gives its own toast, and the failed save writes nothing new to thumbImage.
        assertEquals("Fotoğraf yüklenirken hata oluştu", ShadowToast.getTextOfLatestToast())
        assertEquals("", TestApp.read("Users/$uid/thumbImage"))
    }
}
