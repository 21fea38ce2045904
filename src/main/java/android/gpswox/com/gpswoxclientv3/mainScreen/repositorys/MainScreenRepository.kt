package android.gpswox.com.gpswoxclientv3.mainScreen.repositorys

import android.app.Application
import android.gpswox.com.gpswoxclientv3.mainScreen.repositorys.Remote.RemoteMapActivityData
import android.gpswox.com.gpswoxclientv3.models.edit_device.EditDeviceResponse
import android.gpswox.com.gpswoxclientv3.models.edit_device.FormOption
import android.gpswox.com.gpswoxclientv3.models.poi.userPois.MapIcon
import android.gpswox.com.gpswoxclientv3.widget.SingleLiveEvent
import androidx.lifecycle.MutableLiveData

/**
 * Data of the main screen that comes from the server outside the device updater: user POIs, the device groups
 * and the errors of these calls.
 */
class MainScreenRepository(app: Application) {

    private val remote = RemoteMapActivityData(app, this)

    val errorMessage = SingleLiveEvent<String>()

    val userPois = MutableLiveData<List<MapIcon>>()

    val devicesGroups = MutableLiveData<List<FormOption>>()

    fun setErrorMessage(message: String?) {
        errorMessage.value = message
    }

    fun prepareUserPoisList(pois: List<MapIcon>) {
        userPois.value = pois
    }

    /** The device form's choices hold every device group, also those without devices. */
    fun saveEditDeviceResult(result: EditDeviceResponse) {
        devicesGroups.value = result.device_groups
    }

    fun fetchUserPois() = remote.fetchUserPois()

    fun fetchDevicesEditInfo() = remote.fetchDevicesEditInfo()
}
