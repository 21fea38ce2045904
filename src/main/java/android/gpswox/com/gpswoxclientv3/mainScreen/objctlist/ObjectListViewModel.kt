/*
 * Loads the device list for the object list screen and publishes it through mDeviceList as a
 * loading, success or failure Result. getDeviceList first sets the loading state, then starts an
 * asynchronous Retrofit call. Its callback flattens the server's groups into one list. Any network
 * error, HTTP error or empty list becomes a failure carrying a message.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.objctlist

import android.gpswox.com.gpswoxclientv3.base.Result
import android.gpswox.com.gpswoxclientv3.models.devices.Device
import android.gpswox.com.gpswoxclientv3.models.devices.DevicesCallResult
import android.gpswox.com.gpswoxclientv3.utils.networking.NetworkingManager
import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ObjectListViewModel : ViewModel() {

    /**
     * Observed by the screen. Each getDeviceList call writes loading first, then at most one final
     * value from the callback.
     */
    val mDeviceList = MutableLiveData<Result<List<Device>>>()

    fun getDeviceList() {
        // The coroutine only sets loading and starts the call. Because enqueue returns at once,
        // the result arrives in the callback, and clearing viewModelScope does not cancel the
        // request.
        viewModelScope.launch {
            mDeviceList.value = Result.loading()

            NetworkingManager()
                .getDevices()
                .enqueue(object : Callback<List<DevicesCallResult>> {
                    override fun onFailure(
                        call: Call<List<DevicesCallResult>>,
                        t: Throwable
                    ) {
                        Log.e("DeviceList", t.toString())
                        // The Throwable is only logged; observers get a fixed generic message
                        // instead of its text.
                        mDeviceList.value = Result.failure(Throwable("Something went wrong try again"))
                    }

                    override fun onResponse(
                        call: Call<List<DevicesCallResult>>,
                        response: Response<List<DevicesCallResult>>
                    ) {
                        Log.e("DeviceList", response.toString())
                        if (response.isSuccessful) {
                            // A successful response with a null body posts nothing, so the last
                            // value stays loading.
                            response.body()?.let {
                                // The items of every group are shown, in the server's order. An empty
                                // response list and null items both count as empty, e.g. [] → empty.
                                val deviceList = it.flatMap { group -> group.items.orEmpty() }
                                // A list with no devices, e.g. groups whose items are all null, is
                                // reported as a failure rather than as an empty success.
                                if (deviceList.isEmpty()) {
                                    mDeviceList.value = Result.failure(Throwable("Nenhum objeto encontrado"))
                                } else {
                                    mDeviceList.value = Result.success(deviceList)
                                }
                            }
                        } else {
                            // For non-2xx codes the HTTP status message becomes the failure text,
                            // and the error body is not read.
                            mDeviceList.value = Result.failure(Throwable(response.message()))
                        }
                    }
                })
        }
    }

}
