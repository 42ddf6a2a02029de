/*
 * Seeds two entries under faydaliUygulamalar and opens FaydaliUygulamalarActivity. The first entry
 * is complete; the second has only a name and a link. The test pauses and resumes the screen and
 * renames the second app. It then checks that there are still two rows, that the first row binds
 * all its texts, that the renamed row shows the new name, and that the row's button opens the
 * stored link with ACTION_VIEW.
 */
package com.obdelix.depresyontest

import android.content.Intent
import android.net.Uri
import android.support.v7.widget.RecyclerView
import android.widget.TextView
import com.google.firebase.database.FirebaseDatabase
import com.obdelix.depresyontest.activitys.FaydaliUygulamalarActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FaydaliUygulamalarTest {
    @Before
    fun boot() = TestApp.boot()

    @Test
    fun theListShowsEachAppAndItsButtonOpensItsLink() {
        val apps = FirebaseDatabase.getInstance().reference.child("faydaliUygulamalar")
        apps.child("1").setValue(mapOf("uygulamaAdi" to "Nefes", "uygulamaKisaTanitim" to "Nefes egzersizi",
            "uygulamaTanitim" to "Günde beş dakika", "uygulamaLink" to "https://example.com/nefes", "uygulamaLogo" to "file:///nefes.png"))
        // The second app has only a name and a link, and its row must still bind.
        apps.child("2").setValue(mapOf("uygulamaAdi" to "Uyku", "uygulamaLink" to "https://example.com/uyku"))
        TestApp.idle()
        val controller = Robolectric.buildActivity(FaydaliUygulamalarActivity::class.java).setup()
        val screen = controller.get()
        TestApp.idle()
        // Coming back to the screen lists each app once, and an edited name stays in its row.
        controller.pause().resume()
        TestApp.idle()
        // Changing one field under an existing key must update that row rather than add one.
        apps.child("2/uygulamaAdi").setValue("Derin uyku")
        TestApp.idle()

        val list = screen.findViewById<RecyclerView>(R.id.uygulamalar_list)
        // Two apps give two rows, even after the pause and resume and the edit.
        assertEquals(2, list.adapter!!.itemCount)
        val row = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals(listOf("Nefes", "Nefes egzersizi", "Günde beş dakika"), listOf(R.id.tv_uygulama_baslik, R.id.tv_kisa_tanitim,
            R.id.tv_uygulama_tanitim).map { row.findViewById<TextView>(it).text.toString() })

        assertEquals("Derin uyku", list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<TextView>(R.id.tv_uygulama_baslik).text.toString())
        // The button starts ACTION_VIEW with the app's stored link as data.
        list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<TextView>(R.id.btn_yukle).performClick()
        val opened = TestApp.nextStarted(screen)!!
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(Uri.parse("https://example.com/uyku"), opened.data)
    }
}
