/*
 * Holds a login result and starts a remote login for a username and password. connectUser sends
 * the request and hands back nothing itself; the outcome goes to a ConnectUserCallback built with
 * this object. getUserObject turns a response that may be null into a LoginResponse.
 */
package android.gpswox.com.gpswoxclientv3.login.repository.remote

import android.content.Context
import android.gpswox.com.gpswoxclientv3.login.repository.LoginScreenRepository
import android.gpswox.com.gpswoxclientv3.models.login.LoginResponse
import android.gpswox.com.gpswoxclientv3.utils.networking.NetworkingManager

import com.dalpcorp.ubicar.wox1.R

class RemoteLoginActivityData(val context: Context, val loginScreenRepository: LoginScreenRepository) {

    /**
     * Starts as a fixed placeholder LoginResponse; nothing in this class assigns it again.
     */
    var userData: LoginResponse = LoginResponse(-1, "0", "")


    /**
     * A non-null response is returned as is; a null one becomes a LoginResponse with code -98 and
     * the something_wrong text in both string fields.
     */
    fun getUserObject(loginResponse: LoginResponse?, context: Context): LoginResponse {
        loginResponse?.let {
            return loginResponse
        }

        // No response from the server: fall back to a generic error object
        val somethingWrongMessage = context.getString(R.string.something_wrong)
        return LoginResponse(-98, somethingWrongMessage, somethingWrongMessage)
    }


    fun connectUser(
        username: String, password: String
    ) {
        // The reply arrives through the callback, not as a return value of connectUser.
        NetworkingManager().loginUser(username, password).enqueue(ConnectUserCallback(this, username))
    }

}
