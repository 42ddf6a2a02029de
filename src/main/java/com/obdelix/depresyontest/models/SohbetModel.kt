package com.obdelix.depresyontest.models

class SohbetModel {
    var mesaj: String? = null
    var kullaniciId: String? = null
    var timestamp: Long = 0
    var profilResmi: String? = null
    var adi: String? = null
    // The message's key in the room, set by the screen that lists it; the record itself has none.
    var key: String? = null
    /**
     * The empty constructor leaves the strings null and timestamp 0. The full constructor requires
     * non-null strings.
     */
    constructor()
    constructor(
        mesaj: String,
        kullanici_id: String,
        timestamp: Long,
        profil_resmi: String,
        adi: String
    ) {
        this.mesaj = mesaj
        this.kullaniciId = kullanici_id
        this.timestamp = timestamp
        this.profilResmi = profil_resmi
        this.adi = adi
    }


}
