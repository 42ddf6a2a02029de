package com.obdelix.depresyontest.activitys

import com.obdelix.depresyontest.models.FCMModel
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Both the response and any failure of the notification request are ignored.
 */
class BildirimGonderCallback : Callback<Response<FCMModel>> {
    override fun onResponse(call: Call<Response<FCMModel>>?, response: Response<Response<FCMModel>>?) {
    }

    override fun onFailure(call: Call<Response<FCMModel>>?, t: Throwable?) {
    }
}
