package com.obdelix.depresyontest.models

import com.google.gson.annotations.SerializedName

/**
 * The body of an FCM send request: "to" and the "data" that MyFirebaseMessagingService reads.
 */
class FCMModel(
    var to: String? = null,
    var data: Data? = null
) {
    class Data(
        var baslik: String? = null,
        @field:SerializedName("icerik") var mesaj: String? = null,
        @field:SerializedName("bildirim_turu") var bildirimturu: String? = null,
        @field:SerializedName("sohbet_odasi_id") var diyalogUID: String? = null
    )
}
