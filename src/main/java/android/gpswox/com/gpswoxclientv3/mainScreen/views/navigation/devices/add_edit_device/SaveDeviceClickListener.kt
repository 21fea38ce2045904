package android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.devices.add_edit_device

import android.view.View

/** Sends the form: an edit when a device was loaded for editing, otherwise a new device. */
class SaveDeviceClickListener(private val activity: AddEditObjectActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        val viewModel = activity.sharedViewModel
        activity.showLoading()
        if (viewModel.getDeviceId() != 0) viewModel.updateDevice(viewModel.getDeviceId(), viewModel.getDeviceInfo())
        else viewModel.createDevice(viewModel.getDeviceInfo())
    }
}
