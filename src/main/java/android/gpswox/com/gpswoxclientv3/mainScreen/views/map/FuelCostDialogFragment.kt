/*
 * Dialog for entering a fuel quantity and price for one device and sending them as a device
 * update. The device comes from an activity-scoped shared view model; picking a new one launches
 * ObjectListActivity, and the result is written back into that view model. Each value the view
 * model emits fills in the form. Save reads the form, merges it with the device's current settings
 * and calls updateDevice. The update result is then observed to show loading, an error toast, or a
 * success dialog. The selection is cleared on dismiss.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.views.map

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.gpswox.com.gpswoxclientv3.base.Result
import android.gpswox.com.gpswoxclientv3.mainScreen.objctlist.ObjectListActivity
import android.gpswox.com.gpswoxclientv3.mainScreen.viewsModels.MainFragmentsSharedViewModel
import android.gpswox.com.gpswoxclientv3.models.devices.Device
import android.gpswox.com.gpswoxclientv3.utils.Constant
import android.gpswox.com.gpswoxclientv3.widget.LoadingDialog
import android.gpswox.com.gpswoxclientv3.widget.UpdateSuccessDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.activityViewModels

import com.dalpcorp.ubicar.wox1.R
import com.google.gson.Gson

/**
 * Dialog for entering the fuel quantity and fuel price of a selected object.
 */
class FuelCostDialogFragment : DialogFragment() {

    /**
     * Created in onActivityCreated; the safe calls keep result callbacks harmless if none exists
     * yet.
     */
    private var loadingDialog: LoadingDialog? = null

    /**
     * Scoped to the host activity, so the selected device and update result are shared with its
     * other fragments and outlive this dialog.
     */
    private val mSharedViewModel by activityViewModels<MainFragmentsSharedViewModel>()

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_dialog_fuel_cost, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        loadingDialog = LoadingDialog(requireContext())

        // LiveData delivers its current value to a new active observer, so an already selected
        // device fills the form at once.
        mSharedViewModel.mSelectedDeviceForFuel.observe(viewLifecycleOwner) {
            observeDevice(it)
        }

        mSharedViewModel.mUpdateDeviceResponse.observe(viewLifecycleOwner) {
            observeUpdateDeviceResponse(it)
        }

        // Request code 1 must match the check in onActivityResult, or the chosen device is
        // ignored.
        requireView().findViewById<View>(R.id.viewObjectSelect).setOnClickListener {
            startActivityForResult(
                    Intent(requireContext(), ObjectListActivity::class.java)
                            .putExtra("forActivityResult", true),
                    1
            )
        }

        requireView().findViewById<AppCompatButton>(R.id.btnSave).setOnClickListener {
            saveFuelCost()
        }
    }

    private fun observeUpdateDeviceResponse(result: Result<Boolean>?) {
        if (result != null) {
            // Any visible loading dialog is closed first, so a Loading result shows it again and
            // Failure or Success leaves it hidden.
            loadingDialog?.dismiss()

            when (result) {
                is Result.Loading -> {
                    loadingDialog?.show()
                }
                is Result.Failure -> {
                    Toast.makeText(requireContext(), result.message.message, Toast.LENGTH_SHORT).show()
                }
                is Result.Success -> {
                    // Dismissing triggers onDismiss, which clears the shared selection before the
                    // success dialog appears.
                    dismiss()
                    UpdateSuccessDialog(requireContext()).show()
                }
            }
        }
    }

    private fun saveFuelCost() {
        val fuelQuantity = requireView().findViewById<AppCompatEditText>(R.id.edKmPerLiter).text.toString()
        val fuelPrice = requireView().findViewById<AppCompatEditText>(R.id.edCostForLiter).text.toString()

        val device = mSharedViewModel.mSelectedDeviceForFuel.value

        // Saving is refused when either field is blank.
        if (fuelQuantity.isEmpty() || fuelPrice.isEmpty()) {
            Toast.makeText(requireContext(), getString(R.string.error_not_all_fields_entered), Toast.LENGTH_SHORT).show()
        } else {
            device?.let {
                // Values are nullable so absent settings can be stored first and stripped in one
                // pass below.
                val fields: HashMap<String, String?> = HashMap()
                // The device's current settings are sent with the two new values. A setting the
                // device lacks (or a missing device_data) is left out, never sent as "null".
                fields["id"] = it.id.toString()
                fields["name"] = it.name
                fields["imei"] = it.device_data?.imei
                fields["icon_id"] = it.device_data?.icon_id?.toString()
                fields["fuel_measurement_id"] = "1"
                fields["tail_length"] = it.device_data?.tail_length?.toString()
                fields["min_moving_speed"] = it.device_data?.min_moving_speed?.toString()
                fields["min_fuel_fillings"] = it.device_data?.min_fuel_fillings?.toString()
                fields["min_fuel_thefts"] = it.device_data?.min_fuel_thefts?.toString()
                fields["fuel_quantity"] = fuelQuantity
                fields["fuel_price"] = fuelPrice
                // Removing through the values view deletes the whole map entry, so the key is
                // dropped as well.
                fields.values.removeAll { value -> value == null }

                // The outcome arrives through mUpdateDeviceResponse, handled by
                // observeUpdateDeviceResponse.
                mSharedViewModel.updateDevice(fields)
            } ?: run {
                Toast.makeText(requireContext(), getString(R.string.please_select_object), Toast.LENGTH_SHORT).show()
            }

        }

    }

    private fun observeDevice(device: Device?) {
        device?.let {
            requireView().findViewById<TextView>(R.id.tvObjectName).text = device.name

            device.device_data?.let {
                // Each emitted device overwrites whatever the user typed. When device_data is
                // null, the previous text stays.
                requireView().findViewById<AppCompatEditText>(R.id.edKmPerLiter).setText(it.fuel_quantity)
                requireView().findViewById<AppCompatEditText>(R.id.edCostForLiter).setText(it.fuel_price)
            }

        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            data?.let {
                val objectData = it.getStringExtra(Constant.KEY_OBJECT_DATA)
                // Gson returns null for a null string, so a missing extra sets the selection to
                // null and leaves the form unchanged.
                val selectedDevice = Gson().fromJson(objectData, Device::class.java)
                // This emission reaches observeDevice, which fills in the name and fuel fields.
                mSharedViewModel.mSelectedDeviceForFuel.value = selectedDevice
            }
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Because the view model outlives the dialog, the device would otherwise be preselected
        // the next time it opens.
        mSharedViewModel.mSelectedDeviceForFuel.value = null

    }
}
