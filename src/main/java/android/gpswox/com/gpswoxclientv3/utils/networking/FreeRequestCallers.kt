/*
 * Sends the push token to the server without waiting: the result is only logged, and no screen is
 * told.
 */
package android.gpswox.com.gpswoxclientv3.utils.networking

import android.gpswox.com.gpswoxclientv3.models.SuccessResponse
import android.util.Log
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/** Requests whose answer no screen waits for. */
object FreeRequestCallers {

    fun updateTokenServerRequest(token: String?) {
        // Error status codes still arrive in onResponse, so their code is logged there, while
        // onFailure covers network or parsing failures.
        NetworkingManager().updatePushToken(token).enqueue(object : Callback<SuccessResponse> {
            override fun onResponse(call: Call<SuccessResponse>, response: Response<SuccessResponse>) {
                Log.d("PushToken", "update: ${response.code()}")
            }

            override fun onFailure(call: Call<SuccessResponse>, t: Throwable) {
                Log.e("PushToken", "update failed: ${t.localizedMessage}")
            }
        })
    }
}
