/*
 * Retrofit callback that routes the result of the edit-device request to the owner's
 * mainScreenRepository. A parsed body is saved, and failures become an error message. Network
 * failures report the throwable's localized message. HTTP errors report the text NetworkingHelper
 * extracts from the error body, or the app's generic error string when there is no error body.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.repositorys.Remote

import android.gpswox.com.gpswoxclientv3.models.edit_device.EditDeviceResponse
import android.gpswox.com.gpswoxclientv3.utils.networking.NetworkingHelper
import com.dalpcorp.ubicar.wox1.R
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class FetchDevicesEditInfoCallback(private val mOwner: RemoteMapActivityData) :
    Callback<EditDeviceResponse> {
    override fun onFailure(call: Call<EditDeviceResponse>, t: Throwable) {
        mOwner.mainScreenRepository.setErrorMessage(t.localizedMessage)
    }

    override fun onResponse(
        call: Call<EditDeviceResponse>,
        response: Response<EditDeviceResponse>
    ) {
        if (response.isSuccessful) {
            // A successful response whose body is null is neither saved nor reported.
            response.body()?.let {
                mOwner.mainScreenRepository.saveEditDeviceResult(it)
            }
        } else {
            // Checking errorBody first guards the !! on the next line.
            if (response.errorBody() != null) {
                mOwner.mainScreenRepository.setErrorMessage(NetworkingHelper.handleErrorBody(response.errorBody()!!))
            } else {
                mOwner.mainScreenRepository.setErrorMessage(mOwner.app.getString(R.string.errorHappened))
            }
        }
    }

}
