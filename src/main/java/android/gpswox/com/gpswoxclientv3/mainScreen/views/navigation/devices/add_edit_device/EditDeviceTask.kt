package android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.devices.add_edit_device

import android.gpswox.com.gpswoxclientv3.models.devices.Device
import com.google.gson.Gson
import org.jetbrains.anko.AnkoAsyncContext

/** Reads the device to edit (JSON of a Device) and fills the form with it on the main thread. */
class EditDeviceTask(private val activity: AddEditObjectActivity, private val deviceJson: String) :
    (AnkoAsyncContext<AddEditObjectActivity>) -> Unit {
    override fun invoke(context: AnkoAsyncContext<AddEditObjectActivity>) {
        val device = Gson().fromJson(deviceJson, Device::class.java)
        activity.runOnUiThread {
            val viewModel = activity.sharedViewModel
            viewModel.setEditingDevice(device)
            viewModel.setDeviceName(viewModel.getDeviceName().orEmpty())
            viewModel.setDeviceImei(viewModel.getDeviceImei().orEmpty())
        }
    }
}
