/*
 * Receives the result of a Retrofit call that returns an FCMModel, and ignores both a response and
 * a failure.
 */
package com.obdelix.depresyontest.activitys

import com.obdelix.depresyontest.models.FCMModel
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class BildirimGonderCallback : Callback<FCMModel> {
    override fun onResponse(call: Call<FCMModel>?, response: Response<FCMModel>?) {
    }

    override fun onFailure(call: Call<FCMModel>?, t: Throwable?) {
    }
}
