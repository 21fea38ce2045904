/*
 * Holds the login answer and hands sign-in requests to RemoteLoginActivityData, which gets this
 * repository so ConnectUserCallback can post each answer into userInfo.
 */
package android.gpswox.com.gpswoxclientv3.login.repository

import android.content.Context
import android.gpswox.com.gpswoxclientv3.login.repository.remote.RemoteLoginActivityData
import android.gpswox.com.gpswoxclientv3.models.login.LoginResponse
import android.gpswox.com.gpswoxclientv3.widget.SingleLiveEvent

class LoginScreenRepository(context: Context) {
    // One delivery per answer: LoginActivity adds an observer on every onStart
    val userInfo = SingleLiveEvent<LoginResponse>()
    private val remoteData = RemoteLoginActivityData(context, this)

    fun connectUser(username: String, password: String) = remoteData.connectUser(username, password)
}
