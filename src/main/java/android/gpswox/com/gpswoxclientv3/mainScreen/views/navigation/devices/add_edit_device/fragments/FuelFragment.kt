/*
 * Binds the fuel page. A fuel-measurement picker takes its rows from the loaded form choices;
 * plain text fields hold the per-litre values, whole-number fields hold limits and tail length,
 * and the tail colour is checked before it is stored.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.devices.add_edit_device.fragments

import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.devices.add_edit_device.repository.AddEditObjectsRepository
import com.dalpcorp.ubicar.wox1.R
import kotlinx.android.synthetic.main.fragment_device_fuel.*

/** Fuel, movement and tail settings. */
class FuelFragment : FormFragment(R.layout.fragment_device_fuel) {
    override fun bindFields() {
        // Rows are empty until the form choices arrive, and the dialog passes the chosen row's
        // position, not its id, to setMeasurementId.
        cellMeasurement.bind(R.string.device_fuel_measurement,
            { AddEditObjectsRepository.formData.value?.fuel_measurements.orEmpty().map { it.title } },
            viewModel::getMeasurement, viewModel::setMeasurementId)
        etKmPerLiter.bind(viewModel::getKmPerLiter, viewModel::setKmPerLiter)
        etCostPerLiter.bind(viewModel::getCostPerLiter, viewModel::setCostPerLiter)
        // Text that is not a whole number, blank included, is never passed on, so the stored
        // number stays; after typing "abc", the next refresh puts the stored number back in the
        // field.
        etMinFuelDiff.bindNumber(viewModel::getDeviceMinFuelDiff, viewModel::setMinFuelDiff)
        etMinFuelThefts.bindNumber(viewModel::getMinFuelThefts, viewModel::setMinFuelThefts)
        etMinMovingSpeed.bindNumber(viewModel::getMinMovingSpeed, viewModel::setMinMovingSpeed)
        etTailLength.bindNumber(viewModel::getTailLength, viewModel::setTailLength)
        // An invalid colour stays in the field with an error but is not stored; a valid one is
        // stored and clears the error.
        etTailColor.bind(viewModel::getTailColor) {
            val valid = viewModel.checkColor(it)
            if (valid) viewModel.setTailColor(it)
            etTailColor.error = if (valid) null else getString(R.string.device_wrong_color)
        }
    }
}
