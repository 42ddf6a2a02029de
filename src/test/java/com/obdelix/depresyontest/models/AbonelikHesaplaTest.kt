/*
 * Checks the subscription date math in AbonelikHesapla: each period's end as days added to its
 * start, and the remaining-days text that setAbonelikKontrol gives.
 */
package com.obdelix.depresyontest.models

import org.junit.Assert.assertEquals
import org.junit.Test

class AbonelikHesaplaTest {
    private val day = 86_400_000L

    @Test
    fun eachPeriodRunsItsDaysFromItsStart() {
        val start = 1_700_000_000_000L
        // Weekly adds 8 days, monthly 30 and yearly 360.
        assertEquals(listOf(8 * day, 30 * day, 360 * day),
            listOf(AbonelikHesapla.setHaftalikAbonelik(start), AbonelikHesapla.setAylikAbonelik(start),
                AbonelikHesapla.setYillikAbonelik(start)).map { it!! - start })
    }

    @Test
    fun theCheckCountsWholeDaysLeftAndIsPassiveFromTheEnd() {
        val now = System.currentTimeMillis()
        // 1.9 days ahead reads as 1 day, so partial days are dropped; a time just past and 0 both
        // read Pasif.
        assertEquals("Aboneliğinin Bitmesine 1 Gün Kaldı", AbonelikHesapla.setAbonelikKontrol(now + day * 19 / 10))
        assertEquals(listOf("Pasif", "Pasif"), listOf(now - 1, 0L).map { AbonelikHesapla.setAbonelikKontrol(it) })
    }
}
