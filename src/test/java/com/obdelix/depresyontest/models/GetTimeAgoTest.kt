/*
 * Checks GetTimeAgo's relative-time labels for times counted back from the current clock, and the
 * age it derives from a birth date.
 */
package com.obdelix.depresyontest.models

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import java.util.Calendar

class GetTimeAgoTest {
    private val minute = 60_000L
    private val hour = 60 * minute
    private val day = 24 * hour

    private fun ago(millis: Long) = GetTimeAgo.getTimeAgo(System.currentTimeMillis() - millis)

    @Test
    fun eachRangeHasItsLabel() {
        // 30 s is Şimdi, 90 s rounds down to 1Dkk, 30 hours is Dün and 65 days is 2Ay Önce.
        assertEquals(listOf("Şimdi", "1Dkk", "10Dkk", "1Sa", "5Sa", "Dün", "5Gün", "2Ay Önce"),
            listOf(30_000L, 90_000L, 10 * minute, 60 * minute, 5 * hour, 30 * hour, 5 * day, 65 * day).map { ago(it) })
    }

    @Test
    fun secondsAreReadAsSecondsAndUnsetOrFutureTimesGiveNothing() {
        // A time given in seconds is read as seconds: 150 s ago gives 2Dkk, the whole minutes.
        assertEquals("2Dkk", GetTimeAgo.getTimeAgo((System.currentTimeMillis() - 150_000L) / 1000))
        assertNull(GetTimeAgo.getTimeAgo(0))
        // 0 and a time an hour ahead both give null.
        assertNull(ago(-hour))
    }

    @Test
    fun theAgeGrowsOnTheBirthday() {
        fun ageBornDaysFromToday(days: Int): String? {
            // Born 28 years ago, shifted by the given days; the month passed on is Calendar's
            // zero-based one.
            val born = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, days); add(Calendar.YEAR, -28) }
            return GetTimeAgo.age(born[Calendar.YEAR], born[Calendar.MONTH], born[Calendar.DAY_OF_MONTH])
        }
        // A birthday yesterday or today gives 28; one tomorrow still gives 27.
        assertEquals(listOf("28", "28", "27"), listOf(-1, 0, 1).map { ageBornDaysFromToday(it) })
    }
}
