/*
 * Retrofit callback for the user points-of-interest request. It hands a non-empty icon list to the
 * owner's mainScreenRepository and reports other failures as an error message. Errors are routed
 * as in the edit-device callback, with the app's generic error string as the fallback text.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.repositorys.Remote

import android.gpswox.com.gpswoxclientv3.models.poi.userPois.UserPoisResponse
import android.gpswox.com.gpswoxclientv3.utils.networking.NetworkingHelper
import com.dalpcorp.ubicar.wox1.R
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class FetchUserPoisCallback(private val mOwner: RemoteMapActivityData) :
    Callback<UserPoisResponse> {
    override fun onFailure(call: Call<UserPoisResponse>, t: Throwable) {
        // A throwable with no localized message falls back to the generic error string.
        mOwner.mainScreenRepository.setErrorMessage(t.localizedMessage ?: mOwner.app.getString(R.string.errorHappened))
    }

    override fun onResponse(
        call: Call<UserPoisResponse>,
        response: Response<UserPoisResponse>
    ) {
        // Requiring a non-null body sends a 2xx response with no body to the else branch. That
        // response has no error body, so the generic error string is reported.
        if (response.isSuccessful && response.body() != null) {
            // An empty mapIcons list leaves the repository untouched and reports no error.
            response.body()?.let { userPoiResponse ->
                if (userPoiResponse.items.mapIcons.isNotEmpty()) {
                    //set the pois list
                    mOwner.mainScreenRepository.prepareUserPoisList(userPoiResponse.items.mapIcons)
                }

            }
        } else {
            // The null check guards the !! on the next line.
            if (response.errorBody() != null) {
                mOwner.mainScreenRepository.setErrorMessage(NetworkingHelper.handleErrorBody(response.errorBody()!!))
            } else {
                mOwner.mainScreenRepository.setErrorMessage(mOwner.app.getString(R.string.errorHappened))
            }
        }
    }

}
