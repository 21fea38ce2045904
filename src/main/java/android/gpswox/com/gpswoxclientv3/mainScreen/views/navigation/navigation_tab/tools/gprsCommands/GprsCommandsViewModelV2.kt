/*
 * Loads the GPRS commands the selected device accepts and sends one of them, publishing each
 * request's loading state and outcome as one-off events for the screen. The device is set by
 * writing selectedDeviceEvent, and both requests read its id when they start, so it must be set
 * first.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.tools.gprsCommands

import android.gpswox.com.gpswoxclientv3.base.Result
import android.gpswox.com.gpswoxclientv3.base.toResult
import android.gpswox.com.gpswoxclientv3.models.SuccessResponse
import android.gpswox.com.gpswoxclientv3.models.commands.gprsCommands.deviceCommands.DeviceCommandsResponse
import android.gpswox.com.gpswoxclientv3.models.devices.Device
import android.gpswox.com.gpswoxclientv3.utils.networking.NetworkingManager
import android.gpswox.com.gpswoxclientv3.widget.SingleLiveEvent
import androidx.lifecycle.ViewModel
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class GprsCommandsViewModelV2 : ViewModel() {

    val selectedDeviceEvent = SingleLiveEvent<Device>()
    val fetchGprsCommandsEvent = SingleLiveEvent<Result<List<DeviceCommandsResponse>>>()
    val fireGprsCommandEvent = SingleLiveEvent<Result<SuccessResponse>>()

    /**
     * 0 when no device is selected, and that id is then sent as it is.
     */
    private val deviceId get() = selectedDeviceEvent.value?.id ?: 0

    /** The commands the selected device accepts. */
    fun fetchDeviceCommands() {
        NetworkingManager().getDeviceCommands(deviceId).postTo(fetchGprsCommandsEvent)
    }

    /** Sends the command to the selected device. */
    fun fireCommand(command: DeviceCommandsResponse) {
        // A command without a type is sent with empty text as its type.
        NetworkingManager().sendCommand(deviceId, command.type.orEmpty()).postTo(fireGprsCommandEvent)
    }

    // Observers see loading first, then the call's success or failure.
    private fun <T> Call<T>.postTo(event: SingleLiveEvent<Result<T>>) {
        // Loading is published before the call is enqueued, so observers see it ahead of the
        // result.
        event.value = Result.loading()
        enqueue(object : Callback<T> {
            override fun onResponse(call: Call<T>, response: Response<T>) {
                event.value = response.toResult()
            }

            override fun onFailure(call: Call<T>, t: Throwable) {
                event.value = Result.failure(t)
            }
        })
    }
}
