package com.obdelix.depresyontest.models

object AbonelikHesapla {

    private const val SECOND_MILES = 1000
    private const val MINUTE_MILES = 60000
    private const val HOUR_MILES = 3600000
    private const val DAY_MILES = 86400000
    /**
     * The 30L keeps the product in Long. As an Int, 86,400,000 × 30 = 2,592,000,000 would
     * overflow.
     */
    private const val MONTH_MILES = DAY_MILES * 30L
    /**
     * A "year" here is 360 days (31,104,000,000 ms).
     */
    private const val YEAR_MILES = MONTH_MILES * 12

    internal fun setYillikAbonelik(baslangicZamani: Long): Long? {
        // Yıllık 12 ay
        return baslangicZamani + YEAR_MILES
    }

    internal fun setAylikAbonelik(baslangicZamani: Long): Long? {
        // Aylık 30 gün
        return baslangicZamani + MONTH_MILES
    }

    internal fun setHaftalikAbonelik(baslangicZamani: Long): Long? {
        // Haftalık 8 gün
        return baslangicZamani + 8L*DAY_MILES
    }

    /**
     * Returns whole days left, truncated, so 1.9 days shows as 1. At or after the end time it
     * returns "Pasif".
     */
    internal fun setAbonelikKontrol(abonelikSuresi: Long): String? {
        val time: Long = System.currentTimeMillis()
        return if (time < abonelikSuresi) {
            // Aboneliğin bitmesine kalan toplam süreyi milisaniye cinsinden döndürür
            val kalanMilis = abonelikSuresi - time
            //Günü al
            return "Aboneliğinin Bitmesine " + (kalanMilis/DAY_MILES).toString() + " Gün Kaldı"
        } else {
            return "Pasif"
        }

    }

    /** reklamBitisTarihi as read into UserModel: a number of millis ("omurboyu" is checked first). */
    internal fun setAbonelikKontrol(abonelikSuresi: Any?): String? = setAbonelikKontrol((abonelikSuresi as Number).toLong())

}
