/*
 * Opens the quote list screen, which reads aforizmalar from the database. It checks that after a
 * pause and resume the list follows later adds and removals without counting any quote twice. It
 * then checks that each row shows the quote between doubled marks, together with its author.
 */
package com.obdelix.depresyontest

import android.support.v7.widget.RecyclerView
import android.widget.TextView
import com.google.firebase.database.FirebaseDatabase
import com.obdelix.depresyontest.activitys.PozitifAforizmalarListesiActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PozitifAforizmalarTest {
    @Before
    fun boot() = TestApp.boot()

    @Test
    fun theListShowsEachQuoteWithItsAuthor() {
        val quotes = FirebaseDatabase.getInstance().reference.child("aforizmalar")
        quotes.child("s1").setValue(mapOf("sozId" to "s1", "soz" to "Her şey geçer", "sozuSoyleyen" to "Mevlana"))
        quotes.child("s2").setValue(mapOf("sozId" to "s2", "soz" to "Umut en son ölür", "sozuSoyleyen" to "Atasözü"))
        TestApp.idle()
        val controller = Robolectric.buildActivity(PozitifAforizmalarListesiActivity::class.java).setup()
        val screen = controller.get()
        TestApp.idle()
        // Coming back lists each quote once, and a removed quote leaves.
        controller.pause().resume()
        TestApp.idle()
        quotes.child("s3").setValue(mapOf("sozId" to "s3", "soz" to "Geçici", "sozuSoyleyen" to "Biri"))
        TestApp.idle()
        // The count is three, not five: resume did not list s1 and s2 a second time, and s3 was
        // added live.
        assertEquals(3, screen.findViewById<RecyclerView>(R.id.konusmalarList).adapter!!.itemCount)
        quotes.child("s3").removeValue()
        TestApp.idle()
        // Removing s3 drops it from the adapter, leaving the two seeded quotes.
        assertEquals(2, screen.findViewById<RecyclerView>(R.id.konusmalarList).adapter!!.itemCount)

        val list = screen.findViewById<RecyclerView>(R.id.konusmalarList)
        // Each quote is wrapped in two apostrophes on both sides; rows are taken by adapter
        // position, so they follow the adapter's order.
        assertEquals(listOf("''Her şey geçer''" to "Mevlana", "''Umut en son ölür''" to "Atasözü"), (0..1).map {
            val row = list.findViewHolderForAdapterPosition(it)!!.itemView
            row.findViewById<TextView>(R.id.tv_aforizma).text.toString() to row.findViewById<TextView>(R.id.tv_sozu_soyleyen).text.toString()
        })
    }
}
