/*
 * Turns the sign-in call's outcome into a LoginResponse, stores it on the remote data as userData,
 * and posts it to the repository's userInfo. Both the response path and the failure path end with
 * these same two writes.
 */
package android.gpswox.com.gpswoxclientv3.login.repository.remote

import android.gpswox.com.gpswoxclientv3.models.login.LoginResponse
import android.gpswox.com.gpswoxclientv3.utils.networking.NetworkingHelper
import net.alexandroid.shpref.ShPref
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ConnectUserCallback(private val remote: RemoteLoginActivityData, private val username: String) : Callback<LoginResponse> {

    override fun onResponse(call: Call<LoginResponse>, response: Response<LoginResponse>) {
        val context = remote.context
        // A successful response body is read by getUserObject; any other HTTP code becomes a
        // LoginResponse with that code and the parsed error body.
        val loginResponse = if (response.isSuccessful) remote.getUserObject(response.body(), context)
        else LoginResponse(response.code(), NetworkingHelper.handleErrorBody(context, response.errorBody()))
        // Kept so the sign-in screen can offer it again when "remember me" was ticked
        if (loginResponse.status == 1) ShPref.put(USER_EMAIL_KEY, username)
        remote.userData = loginResponse
        remote.loginScreenRepository.userInfo.value = loginResponse
    }

    override fun onFailure(call: Call<LoginResponse>, t: Throwable) {
        // -99 marks a call that got no response at all, and the exception's message is kept with
        // it.
        remote.userData = LoginResponse(-99, t.message)
        remote.loginScreenRepository.userInfo.value = remote.userData
    }

    companion object {
        const val USER_EMAIL_KEY = "user_email_key"
    }
}
