/*
 * Binds the device name and IMEI, shown as empty text when unset, and the group and timezone
 * pickers, whose dialogs pass the chosen row's position to the view model rather than an id.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.devices.add_edit_device.fragments

import com.dalpcorp.ubicar.wox1.R
import kotlinx.android.synthetic.main.fragment_device_main.*

class MainInfoFragment : FormFragment(R.layout.fragment_device_main) {
    override fun bindFields() {
        etDeviceName.bind({ viewModel.getDeviceName().orEmpty() }, viewModel::setDeviceName)
        etDeviceImei.bind({ viewModel.getDeviceImei().orEmpty() }, viewModel::setDeviceImei)
        cellDeviceGroup.bind(R.string.device_group, viewModel::getDevicesGroupsTitles, viewModel::getGroup, viewModel::setDeviceGroup)
        cellTimezone.bind(R.string.device_timezone, viewModel::getTimezoneTitles, viewModel::getTimeAdjust, viewModel::setTimeAdjust)
    }
}
