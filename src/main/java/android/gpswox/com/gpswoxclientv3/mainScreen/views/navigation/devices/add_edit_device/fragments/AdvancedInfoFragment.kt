/*
 * Binds the device form's free-text fields to the shared view model. Each field first shows its
 * getter's value as text, and every edit goes back to its setter as a string, so nothing is parsed
 * or checked here. Fields are shown again whenever the form's choices are emitted.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.devices.add_edit_device.fragments

import com.dalpcorp.ubicar.wox1.R
import kotlinx.android.synthetic.main.fragment_device_advanced.*

class AdvancedInfoFragment : FormFragment(R.layout.fragment_device_advanced) {
    override fun bindFields() {
        etSimNumber.bind(viewModel::getDeviceSimNumber, viewModel::setDeviceSimNumber)
        etDeviceModel.bind(viewModel::getDeviceModel, viewModel::setDeviceModel)
        etPlateNumber.bind(viewModel::getDevicePlateNumber, viewModel::setPlateNumber)
        etVin.bind(viewModel::getDeviceVin, viewModel::setVin)
        etRegNumber.bind(viewModel::getRegNumber, viewModel::setRegNumber)
        etObjectOwner.bind(viewModel::getObjectOwner, viewModel::setObjectOwner)
        etExpirationDate.bind(viewModel::getDeviceExpirationDate, viewModel::setDeviceExpirationDate)
        etAdditionalNotes.bind(viewModel::getAdditionalNotes, viewModel::setAdditionalNote)
    }
}
