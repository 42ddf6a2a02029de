/*
 * Checks the last-seen texts of SonGorulmeModel: the getTimeAgo label for each age range, and the
 * cevrimici and trueCevrimici forms used by the online list.
 */
package com.obdelix.depresyontest.models

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SonGorulmeModelTest {
    private val minute = 60_000L
    private val hour = 60 * minute
    private val day = 24 * hour

    private fun at(millis: Long) = System.currentTimeMillis() - millis

    @Test
    fun lastSeenHasALabelForEachRange() {
        // The ranges match GetTimeAgo's, each with Buradaydı added, and under a minute reads Az
        // Önce.
        assertEquals(listOf("Az Önce Buradaydı", "1Dkk Önce Buradaydı", "10Dkk Önce Buradaydı", "1Sa Önce Buradaydı",
            "5Sa Önce Buradaydı", "Dün Buradaydı", "5Gün Önce Buradaydı", "2Ay Önce Buradaydı"),
            listOf(30_000L, 90_000L, 10 * minute, 60 * minute, 5 * hour, 30 * hour, 5 * day, 65 * day).map { SonGorulmeModel.getTimeAgo(at(it)) })
        // A time in seconds counts the same way: 150 s ago is 2Dkk.
        assertEquals("2Dkk Önce Buradaydı", SonGorulmeModel.getTimeAgo(at(150_000L) / 1000))
        assertNull(SonGorulmeModel.getTimeAgo(0))
        assertNull(SonGorulmeModel.getTimeAgo(at(-hour)))
    }

    @Test
    fun theOnlineListCallsRecentUsersActive() {
        // cevrimici keeps Az Önce under a minute, then writes dk, sa or dün with aktif; the
        // 30-hour text starts with a space.
        assertEquals(listOf("Az Önce Buradaydı", "1 dk önce aktif", "10 dk önce aktif", "1 sa önce aktif", "5 sa önce aktif", " dün aktif"),
            listOf(30_000L, 90_000L, 10 * minute, 60 * minute, 5 * hour, 30 * hour).map { SonGorulmeModel.cevrimici(at(it)) })
        // trueCevrimici calls 4 minutes online and 10 minutes aktif, and falls back to the
        // Buradaydı form at 5 days.
        assertEquals(listOf("Çevrimiçi", "10 dk önce aktif", "5Gün Önce Buradaydı"),
            listOf(4 * minute, 10 * minute, 5 * day).map { SonGorulmeModel.trueCevrimici(at(it)) })
        // An unset time gives null.
        assertNull(SonGorulmeModel.trueCevrimici(0))
    }
}
