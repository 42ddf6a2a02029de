package com.obdelix.depresyontest.models

//region model
class UserModel (
    var userid: String? = null,
    var email: String? = null,
    var password: String? = null,
    var name: String? = null,
    var gender: String? = null,
    var yas: String? = null,
    var age: String? = null,
    var bio: String? = null,
    var image: String? = null,
    var thumbImage: String? = null,
    var medenihali: String? = null,
    var yasadigiyer: String? = null,
    var kayittarihi: Long = 0,
    var mesajToken: String? = null,
    var bildirimDertKosesi: String? = null,
    var bildirimItiraflar: String? = null,
    var bildirimGizliMesaj: String? = null,
    var mesajDurumu: String? = null,
    var uyelikdurumu: String? = null,
    var songiristarihi: Long = 0,
    var abonelikBitisTarihi:Long = 0,
    var reklamBitisTarihi:Any? = 0L, // an end time in millis, or "omurboyu" for life
    var online: String? = null
)
