/*
 * Holds the chosen device and duration as events for LocationShareActivity and turns them into a
 * share-link request through NetworkingManager. callGetSharableLink first posts a loading result
 * and then posts the response or the failure on the same event, which the activity observes.
 */
package android.gpswox.com.gpswoxclientv3.sharing

import android.gpswox.com.gpswoxclientv3.base.Result
import android.gpswox.com.gpswoxclientv3.base.toResult
import android.gpswox.com.gpswoxclientv3.models.devices.Device
import android.gpswox.com.gpswoxclientv3.models.sharing.ShareLinkResponse
import android.gpswox.com.gpswoxclientv3.utils.networking.NetworkingManager
import android.gpswox.com.gpswoxclientv3.widget.SingleLiveEvent

import androidx.lifecycle.ViewModel

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LocationShareViewModel : ViewModel() {

    val selectedDeviceEvent = SingleLiveEvent<Device>()
    val selectedDurationEvent = SingleLiveEvent<Int>()
    val getSharedResponseEvent = SingleLiveEvent<Result<ShareLinkResponse>>()

    fun callGetSharableLink() {

        // Missing selections fall back to an empty name, device id 0 and duration 0, although the
        // activity only calls this once both choices are made.
        val name = "M Sharing ${selectedDeviceEvent.value?.name.orEmpty()}"
        val deviceId = selectedDeviceEvent.value?.id ?: 0
        val duration = selectedDurationEvent.value ?: 0
        // -1 marks a permanent link. For example, a duration of 15 sends timeType "duration" with
        // "15", while -1 sends "none" with "-1".
        val timeType = if (duration == -1) "none" else "duration"

        // Observers see loading before the outcome, because the call below is asynchronous.
        getSharedResponseEvent.value = Result.loading()

        NetworkingManager().getSharableLink("1", name, deviceId.toString(), "0", timeType, duration.toString())
                .enqueue(object : Callback<ShareLinkResponse> {
                    override fun onResponse(call: Call<ShareLinkResponse>, response: Response<ShareLinkResponse>) {

                        // toResult turns whatever HTTP reply arrived into a Result, while
                        // transport errors reach onFailure instead.
                        getSharedResponseEvent.value = response.toResult()
                    }

                    override fun onFailure(call: Call<ShareLinkResponse>, t: Throwable) {
                        getSharedResponseEvent.value = Result.failure(t)
                    }
                })
    }
}
