/*
 * Turns timestamps into short Turkish relative-time labels and computes an age in whole years from
 * a birth date. Both read the current clock, so the same input gives different results over time.
 */
package com.obdelix.depresyontest.models

import java.util.Calendar

object GetTimeAgo {

    private const val SECOND_MILES = 1000
    private const val MINUTE_MILES = 60000
    private const val HOUR_MILES = 3600000
    private const val DAY_MILES = 86400000
    private const val MONTH_MILES = DAY_MILES * 30L
    private const val YEAR_MILES = MONTH_MILES * 12

    internal fun getTimeAgo(time1: Long): String? {
        var time = time1
        // Values below 10^12 are taken as seconds, so 1,600,000,000 becomes 1,600,000,000,000 ms.
        if (time < 1000000000000L) {
            // if timestamp given in seconds, convert to millis
            time *= SECOND_MILES
        }

        val now: Long = System.currentTimeMillis()
        // Future or non-positive times return null rather than a label.
        if (time > now || time <= 0) {
            return null
        }

        val diff = now - time
        // The first matching bucket wins. For example, a 45-minute difference gives "45Dkk", 70
        // minutes gives "1Sa", 5 hours gives "5Sa", and 65 days gives "2Ay Önce".
        return when {
            diff < MINUTE_MILES -> {
                "Şimdi"
            }
            diff < 2 * MINUTE_MILES -> {
                "1Dkk"
            }
            diff < 50 * MINUTE_MILES -> {
                (diff/MINUTE_MILES).toString() + "Dkk"
            }
            diff < 90 * MINUTE_MILES -> {
                "1Sa"
            }
            diff < 24 * HOUR_MILES -> {
                (diff/HOUR_MILES).toString() + "Sa"
            }
            diff < 48 * HOUR_MILES -> {
                "Dün"
            }
            // 30L keeps the product a Long, because 30 * 86,400,000 overflows Int.
            diff < 30L * DAY_MILES -> {
                (diff/DAY_MILES).toString() + "Gün"
            }
            else -> {
                (diff/MONTH_MILES).toString() + "Ay Önce"
            }
        }
    }

    //Bir tarihten günümüze kadar olan yaşı verir
    internal fun age(year: Int, month: Int, day: Int): String? {

        val dob = Calendar.getInstance()
        val today = Calendar.getInstance()

        // The month is Calendar's zero-based month.
        dob[year, month] = day
        var age = today[Calendar.YEAR] - dob[Calendar.YEAR]

        // The birthday is counted as not yet reached when today's day-of-year is smaller.
        if (today[Calendar.DAY_OF_YEAR] < dob[Calendar.DAY_OF_YEAR]) {
            age--
        }
        return age.toString()

    }
}
