/*
 * Retrofit endpoint that POSTs an FCMModel body with caller-supplied headers to the relative
 * "send" path and returns a Call typed to FCMModel.
 */
package com.obdelix.depresyontest.services

import com.obdelix.depresyontest.models.FCMModel
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.HeaderMap
import retrofit2.http.POST

interface FCMInterface {

    @POST("send")
    fun bildirimleriGonder(
        @HeaderMap headers:Map<String,String>,
        @Body bildirimMesaj: FCMModel):Call<FCMModel>

}
