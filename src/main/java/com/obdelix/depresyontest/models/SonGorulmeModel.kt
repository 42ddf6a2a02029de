/*
 * Converts a timestamp into a Turkish relative "last seen" phrase measured against the device
 * clock. All three functions follow the same path: scale second-based inputs to milliseconds,
 * return null for future or non-positive times, subtract from now, then take the first matching
 * bucket in an if-else chain. They differ only in wording and in the first bucket, and share
 * nothing but the constants below.
 */
package com.obdelix.depresyontest.models

object SonGorulmeModel {

    //region MİLİSANİYE HESABI
    private const val SECOND_MILES = 1000
    private const val MINUTE_MILES = 60 * SECOND_MILES
    private const val HOUR_MILES = 60 * MINUTE_MILES
    private const val DAY_MILES = 24 * HOUR_MILES
    /**
     * Widened to Long because 30 days is 2,592,000,000 ms, which exceeds Int's maximum of
     * 2,147,483,647; YEAR_MILES is therefore Long too.
     */
    private const val MONTH_MILES = 30 * DAY_MILES.toLong()
    private const val YEAR_MILES = 12 * MONTH_MILES
    //endregion

    internal fun getTimeAgo(time: Long): String? {
        var time = time
        // Values below 10^12 are taken as seconds, so 1,500,000,000 becomes 1,500,000,000,000 ms,
        // while millisecond inputs pass unchanged.
        if (time < 1000000000000L) {
            time *= SECOND_MILES
        }

        val now = System.currentTimeMillis()
        // Null marks an unusable time, including a 0 default, so callers must handle it.
        if (time > now || time <= 0) {
            return null
        }

        val diff = now - time
        // Buckets use integer division and round down: a diff of 125,000 ms fails the two-minute
        // test and gives 125,000 / 60,000 = 2 minutes, and anything from 50 to 89 minutes reads as
        // one hour.
        return if (diff < MINUTE_MILES) {
            "Az Önce Buradaydı" // Az önce
        } else if (diff < 2 * MINUTE_MILES) {
            "1Dkk Önce Buradaydı" // 1Dkk önce
        } else if (diff < 50 * MINUTE_MILES) {
            (diff / MINUTE_MILES).toString() + "Dkk Önce Buradaydı" // %d dakika önce
        } else if (diff < 90 * MINUTE_MILES) {
            "1Sa Önce Buradaydı" // 1Sa önce
        } else if (diff < 24 * HOUR_MILES) {
            (diff / HOUR_MILES).toString() + "Sa Önce Buradaydı" // %d saat önce
        } else if (diff < 48 * HOUR_MILES) {
            "Dün Buradaydı" // yesterday
        } else if (diff < 30L * DAY_MILES) {
            (diff / DAY_MILES).toString() + "Gün Önce Buradaydı" // %d days ago
        } else {
            (diff / MONTH_MILES).toString() + "Ay Önce Buradaydı" // %d months ago
        }
    }

    internal fun cevrimici(time: Long): String? {
        var time = time
        if (time < 1000000000000L) {
            time *= SECOND_MILES
        }

        val now = System.currentTimeMillis()
        if (time > now || time <= 0) {
            return null
        }

        val diff = now - time

        // Same thresholds as getTimeAgo, but the minute, hour and yesterday texts differ, while
        // the days and months texts reuse its wording.
        return if (diff < MINUTE_MILES) {
            "Az Önce Buradaydı" // Az önce
        } else if (diff < 2 * MINUTE_MILES) {
            "1 dk önce aktif" // 1Dkk önce
        } else if (diff < 50 * MINUTE_MILES) {
            (diff / MINUTE_MILES).toString() + " dk önce aktif" // %d dakika önce
        } else if (diff < 90 * MINUTE_MILES) {
            "1 sa önce aktif" // 1Sa önce
        } else if (diff < 24 * HOUR_MILES) {
            (diff / HOUR_MILES).toString() + " sa önce aktif" // %d saat önce
        } else if (diff < 48 * HOUR_MILES) {
            " dün aktif" // yesterday
        } else if (diff < 30L * DAY_MILES) {
            (diff / DAY_MILES).toString() + "Gün Önce Buradaydı" // %d days ago
        } else {
            (diff / MONTH_MILES).toString() + "Ay Önce Buradaydı" // %d months ago
        }
    }

    internal fun trueCevrimici(time: Long): String? {
        var time = time
        if (time < 1000000000000L) {
            time *= SECOND_MILES
        }

        val now = System.currentTimeMillis()
        if (time > now || time <= 0) {
            return null
        }

        val diff = now - time

        // Anything under five minutes counts as online, so this chain has no separate one-minute
        // bucket.
        return if (diff < 5 * MINUTE_MILES) {
            "Çevrimiçi" // Az önce
        } else if (diff < 50 * MINUTE_MILES) {
            (diff / MINUTE_MILES).toString() + " dk önce aktif" // %d dakika önce
        } else if (diff < 90 * MINUTE_MILES) {
            "1 sa önce aktif" // 1Sa önce
        } else if (diff < 24 * HOUR_MILES) {
            (diff / HOUR_MILES).toString() + " sa önce aktif" // %d saat önce
        } else if (diff < 48 * HOUR_MILES) {
            " dün aktif" // yesterday
        } else if (diff < 30L * DAY_MILES) {
            (diff / DAY_MILES).toString() + "Gün Önce Buradaydı" // %d days ago
        } else {
            (diff / MONTH_MILES).toString() + "Ay Önce Buradaydı" // %d months ago
        }
    }
}
