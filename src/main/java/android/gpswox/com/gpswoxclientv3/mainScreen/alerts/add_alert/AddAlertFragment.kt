/*
 * Shows the alert switches for one selected device and keeps them in step with the alerts held by
 * the activity-scoped AlertsViewModel. Picking an object in ObjectListActivity returns the device
 * as JSON in onActivityResult. That value is pushed into selectedDeviceEvent, and processDevice
 * copies its fields into the view model and fetches the alert list again. handleAlertResult turns
 * that list into switch states and stores each matching alert id in the switch's tag. Turning a
 * switch on adds an alert, in some cases after an input dialog, and turning it off deletes the
 * alert whose id sits in the tag. Add and delete results come back through LiveData observers,
 * which show a confirmation dialog or revert the switch.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.alerts.add_alert

import android.content.Intent
import android.gpswox.com.gpswoxclientv3.base.BaseActivity
import android.gpswox.com.gpswoxclientv3.base.BaseFragment
import android.gpswox.com.gpswoxclientv3.base.Result
import android.gpswox.com.gpswoxclientv3.base.SingleInputDialogEvent
import android.gpswox.com.gpswoxclientv3.base.checkChangeWithNoEvent
import android.gpswox.com.gpswoxclientv3.mainScreen.alerts.AlertsViewModel
import android.gpswox.com.gpswoxclientv3.mainScreen.alerts.AlertsViewModel.CustomEventType
import android.gpswox.com.gpswoxclientv3.mainScreen.alerts.gefence.DrawGeofenceFragment
import android.gpswox.com.gpswoxclientv3.mainScreen.objctlist.ObjectListActivity
import android.gpswox.com.gpswoxclientv3.models.SuccessResponse
import android.gpswox.com.gpswoxclientv3.models.alerts.Alert
import android.gpswox.com.gpswoxclientv3.models.devices.Device
import android.gpswox.com.gpswoxclientv3.utils.Constant
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.navigation.fragment.findNavController
import com.dalpcorp.ubicar.wox1.R
import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson

/**
 * One listener serves all seven switches and dispatches on the view id. Program-driven state
 * changes go through checkChangeWithNoEvent with this fragment passed as the listener.
 */
class AddAlertFragment: BaseFragment(), CompoundButton.OnCheckedChangeListener {

    companion object {
        /**
         * Matched in onActivityResult so that only the object-picker result is handled.
         */
        const val OBJECT_SELECT_REQUEST_CODE = 1

        /**
         * TYPE_DISTANCE, TYPE_OFFLINE_DURATION and TYPE_OVER_SPEED are compared with Alert.type in
         * handleAlertResult. Ignition, motion and power-cut alerts are matched by name instead.
         */
        const val TYPE_CUSTOM = "custom"
        const val TYPE_DISTANCE = "distance"
        const val TYPE_OFFLINE_DURATION = "offline_duration"
        const val TYPE_OVER_SPEED = "overspeed"
    }

    /**
     * Both dialogs are built once in onActivityCreated and reused: dialogUpdate after a successful
     * add and dialogDelete after a successful delete.
     */
    private var dialogUpdate: AppCompatDialog? = null
    private var dialogDelete: AppCompatDialog? = null

    /**
     * Scoped to the activity, so the selected device id, name and position survive a trip to
     * DrawGeofenceFragment and back.
     */
    private val mSharedViewModel: AlertsViewModel by activityViewModels()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_add_alert, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The observers are bound to viewLifecycleOwner, so they are removed with the view and
        // registered again when the view is recreated.
        mSharedViewModel.mAddCustomAlertResponse.observe(viewLifecycleOwner, Observer { result ->
            observeAddCustomAlertResponse(result)
        })

        mSharedViewModel.mAlerts.observe(viewLifecycleOwner, Observer { result ->
            observeAlertsList(result)
        })

        mSharedViewModel.mDeleteAlertResponse.observe(viewLifecycleOwner, Observer { result ->
            observeDeleteAlertResponse(result)
        })

        mSharedViewModel.selectedDeviceEvent.observe(viewLifecycleOwner, Observer { device ->
            processDevice(device)
        })

        // The chosen object arrives later in onActivityResult, not here.
        requireView().findViewById<View>(R.id.viewObjectSelect).setOnClickListener {
            startActivityForResult(ObjectListActivity.getInstanceForResult(requireContext()),
                OBJECT_SELECT_REQUEST_CODE)
        }

        // Shows a device name already held by the shared view model, for example after returning
        // from the geofence screen.
        updateDeviceName()
        mSharedViewModel.getAlerts()
        initUpdateDialog()
        initDeleteDialog()
    }

    private fun initUpdateDialog() {
        dialogUpdate = AppCompatDialog(requireContext())

        val inflater = LayoutInflater.from(requireContext())
        val view = inflater.inflate(R.layout.dialog_updated_successfully, null)
        val btnOk = view.findViewById<AppCompatButton>(R.id.btnOk)

        dialogUpdate?.setContentView(view)

        btnOk.setOnClickListener {
            dialogUpdate?.dismiss()
        }
    }

    private fun initDeleteDialog() {
        dialogDelete = AppCompatDialog(requireContext())

        val inflater = LayoutInflater.from(requireContext())
        val view = inflater.inflate(R.layout.dialog_alert_deleted, null)
        val btnOk = view.findViewById<AppCompatButton>(R.id.btnOk)

        dialogDelete?.setContentView(view)

        btnOk.setOnClickListener {
            dialogDelete?.dismiss()
        }
    }

    /**
     * An empty mDeviceName means no device has been picked, so the layout's default text is left
     * in place.
     */
    private fun updateDeviceName() {
        if (mSharedViewModel.mDeviceName != "") {
            requireView().findViewById<TextView>(R.id.tvObjectName).text = mSharedViewModel.mDeviceName
        }
    }

    private fun observeDeleteAlertResponse(result: Result<SuccessResponse>) {
        // Every emission first clears the spinner, and only a Loading result shows it again. A
        // Success or Failure therefore always ends a previous Loading state.
        hideLoading()

        if (result is Result.Loading) {
            showLoading()
        } else if (result is Result.Success) {
            dialogDelete?.show()
        } else if (result is Result.Failure) {
            // The switch was flipped by the user before the request failed, so its state is put
            // back without triggering another add or delete.
            rollbackToOriginalState(result.errorCode)
            makeToast(result.message.message ?: "")
        }

    }

    // The error code carries the ordinal of the event type whose request failed
    private fun rollbackToOriginalState(errorCode: Int) {
        // Only ignition and motion are reverted here. For example, if turning ignition on fails
        // with errorCode equal to IGNITION.ordinal, the switch is currently checked and is set to
        // !true, which is false. Failures for any other type leave their switch as it is.
        if (errorCode == AlertsViewModel.CustomEventType.IGNITION.ordinal) {
            checkChangeWithNoEvent(requireView().findViewById<SwitchCompat>(R.id.swIgnAlert),
                !requireView().findViewById<SwitchCompat>(R.id.swIgnAlert).isChecked,
                this)
        } else if (errorCode == AlertsViewModel.CustomEventType.MOTION.ordinal) {
            checkChangeWithNoEvent(requireView().findViewById<SwitchCompat>(R.id.swMotion),
                !requireView().findViewById<SwitchCompat>(R.id.swMotion).isChecked,
                this)
        }
    }


    private fun observeAlertsList(result: Result<List<Alert>>) {
        hideLoading()

        // The switches are disabled while any result is pending. Only a Success re-enables them,
        // in handleAlertResult, so after a Failure they stay disabled.
        changeSwitchState(false)

        if (result is Result.Loading) {
            showLoading()
        } else if (result is Result.Success) {
            handleAlertResult(result.data)
        } else if (result is Result.Failure) {
            makeToast(result.message.message ?: "")
        }
    }

    private fun changeSwitchState(enabled: Boolean) {
        requireView().findViewById<SwitchCompat>(R.id.swIgnAlert).isEnabled = enabled
        requireView().findViewById<SwitchCompat>(R.id.swGeofence).isEnabled = enabled
        requireView().findViewById<SwitchCompat>(R.id.swMotion).isEnabled = enabled
        requireView().findViewById<SwitchCompat>(R.id.swSpeed).isEnabled = enabled
        requireView().findViewById<SwitchCompat>(R.id.swOffline).isEnabled = enabled
        requireView().findViewById<SwitchCompat>(R.id.swDistance).isEnabled = enabled
        requireView().findViewById<SwitchCompat>(R.id.swPowerCut).isEnabled = enabled
    }

    /**
     * For each switch, the first alert that matches the rule and lists mDeviceId supplies the id
     * for the tag. The checked state is true if any such alert exists. The tag is the only place
     * onCheckedChanged can find the id to delete.
     */
    private fun handleAlertResult(alerts: List<Alert>) {
        changeSwitchState(true)

        // Alerts for custom event types are recognised by their alertsName, not by type.
        alerts.find { it.name == AlertsViewModel.CustomEventType.IGNITION.alertsName && it.devices.contains(mSharedViewModel.mDeviceId) }?.let { alert ->
            requireView().findViewById<SwitchCompat>(R.id.swIgnAlert).tag = alert.id
        }

        checkChangeWithNoEvent(requireView().findViewById<SwitchCompat>(R.id.swIgnAlert),
            alerts.any { it.name == AlertsViewModel.CustomEventType.IGNITION.alertsName && it.devices.contains(mSharedViewModel.mDeviceId) }, this)

        // Any of the three geofence types counts as a match, and the first matching alert's id
        // goes into the tag. With no match the switch is set to off.
        alerts.find { (it.type == DrawGeofenceFragment.TYPE_GEOFENCE_IN || it.type == DrawGeofenceFragment.TYPE_GEOFENCE_OUT || it.type == DrawGeofenceFragment.TYPE_GEOFENCE_IN_OUT) && it.devices.contains(mSharedViewModel.mDeviceId) }?.let { alert ->
            requireView().findViewById<SwitchCompat>(R.id.swGeofence).tag = alert.id
            checkChangeWithNoEvent(requireView().findViewById<SwitchCompat>(R.id.swGeofence), true, this)
        } ?: run {
            checkChangeWithNoEvent(requireView().findViewById<SwitchCompat>(R.id.swGeofence), false, this)
        }

        alerts.find { it.name == AlertsViewModel.CustomEventType.MOTION.alertsName && it.devices.contains(mSharedViewModel.mDeviceId) }?.let { alert ->
            requireView().findViewById<SwitchCompat>(R.id.swMotion).tag = alert.id
        }

        checkChangeWithNoEvent(requireView().findViewById<SwitchCompat>(R.id.swMotion),
            alerts.any { it.name == AlertsViewModel.CustomEventType.MOTION.alertsName && it.devices.contains(mSharedViewModel.mDeviceId) }, this)


        alerts.find { it.type == TYPE_OVER_SPEED && it.devices.contains(mSharedViewModel.mDeviceId) }?.let { alert ->
            requireView().findViewById<SwitchCompat>(R.id.swSpeed).tag = alert.id
        }

        checkChangeWithNoEvent(requireView().findViewById<SwitchCompat>(R.id.swSpeed),
            alerts.any { it.type == TYPE_OVER_SPEED && it.devices.contains(mSharedViewModel.mDeviceId) }, this)


        alerts.find { it.type == TYPE_OFFLINE_DURATION && it.devices.contains(mSharedViewModel.mDeviceId) }?.let { alert ->
            requireView().findViewById<SwitchCompat>(R.id.swOffline).tag = alert.id
        }

        checkChangeWithNoEvent(requireView().findViewById<SwitchCompat>(R.id.swOffline),
            alerts.any { it.type == TYPE_OFFLINE_DURATION && it.devices.contains(mSharedViewModel.mDeviceId) }, this)


        alerts.find { it.type == TYPE_DISTANCE && it.devices.contains(mSharedViewModel.mDeviceId) }?.let { alert ->
            requireView().findViewById<SwitchCompat>(R.id.swDistance).tag = alert.id
        }

        checkChangeWithNoEvent(requireView().findViewById<SwitchCompat>(R.id.swDistance),
            alerts.any { it.type == TYPE_DISTANCE && it.devices.contains(mSharedViewModel.mDeviceId) }, this)


        alerts.find { it.name == AlertsViewModel.CustomEventType.POWER_CUT.alertsName && it.devices.contains(mSharedViewModel.mDeviceId) }?.let { alert ->
            requireView().findViewById<SwitchCompat>(R.id.swPowerCut).tag = alert.id
        }

        checkChangeWithNoEvent(requireView().findViewById<SwitchCompat>(R.id.swPowerCut),
            alerts.any { it.name == AlertsViewModel.CustomEventType.POWER_CUT.alertsName && it.devices.contains(mSharedViewModel.mDeviceId) }, this)
    }



    private fun observeAddCustomAlertResponse(result: Result<Any>) {
        hideLoading()

        if (result is Result.Loading) {
            showLoading()
        } else if (result is Result.Success) {
            dialogUpdate?.show()
            // Fetching again puts the new alert's id into the switch tag, which a later switch-off
            // needs in order to delete the alert.
            mSharedViewModel.getAlerts()
        } else if (result is Result.Failure) {
            rollbackToOriginalState(result.errorCode)
            makeToast(result.message.message ?: "")
        }
    }


    private fun saveAlert(eventType: CustomEventType, speed: Int? = null, offlineDuration: Int? = null, distance: Int? = null, period: Int? = null) {
        // A device id of 0 means no object has been selected yet, so nothing is sent.
        if (mSharedViewModel.mDeviceId == 0) {
            val message = getString(R.string.please_select_object)
            makeToast(message)
            return
        }

        // The alert is always created for a single device, wrapped in a one-element list.
        mSharedViewModel.addAlert(
                eventType, arrayListOf(mSharedViewModel.mDeviceId), speed, offlineDuration, distance, period)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Results with a null Intent are ignored. The extra is a JSON string that Gson turns into
        // a Device.
        if (requestCode == OBJECT_SELECT_REQUEST_CODE && resultCode == AppCompatActivity.RESULT_OK) {
            data?.let {
                val objectData = it.getStringExtra(Constant.KEY_OBJECT_DATA)
                val device = Gson().fromJson(objectData, Device::class.java)
                // Setting the value starts processDevice through the selectedDeviceEvent observer,
                // not directly.
                mSharedViewModel.selectedDeviceEvent.value = device
            }
        }
    }

    private fun processDevice(device: Device) {
        mSharedViewModel.mDeviceId = device.id
        mSharedViewModel.mDeviceName = device.name ?: ""
        // "-" is stored when the device has no protocol data, and "" is stored for a missing name
        // or image URL.
        mSharedViewModel.mDeviceProtocol = device.device_data?.traccar?.protocol ?: "-"
        mSharedViewModel.mPosition = LatLng(device.lat, device.lng)
        mSharedViewModel.mImageUrl = device.imageURL ?: ""

        updateDeviceName()

        // The geofence switch is enabled at once, while the other switches wait for the alert list
        // that getAlerts loads.
        requireView().findViewById<SwitchCompat>(R.id.swGeofence).isEnabled = true

        mSharedViewModel.getAlerts()
    }

    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        // Turning a switch on leads to one of three paths. Ignition, motion and power cut save at
        // once. Speed, distance and offline first ask for a value. Geofence opens the drawing
        // screen.
        if (isChecked) {
            when (buttonView?.id) {
                R.id.swIgnAlert -> saveAlert(CustomEventType.IGNITION)
                R.id.swMotion -> saveAlert(CustomEventType.MOTION)
                R.id.swPowerCut -> saveAlert(CustomEventType.POWER_CUT)
                R.id.swSpeed -> deviceOverSpeedInputDialog()
                R.id.swDistance -> deviceDistanceInputDialog()
                R.id.swOffline -> deviceOfflineDurationInputDialog()
                R.id.swGeofence -> {
                    // The geofence switch is turned off before navigating, and its checked state
                    // is set again by handleAlertResult when the next alert list arrives.
                    checkChangeWithNoEvent(requireView().findViewById<SwitchCompat>(R.id.swGeofence), false, this)
                    findNavController().navigate(R.id.action_addAlertFragment_to_drawGeofenceFragment)
                }
            }
        } else {
            // A switch left on by a failed save has no alert, so there is nothing to delete.
            (buttonView?.tag as? Int)?.let { mSharedViewModel.destroyAlert(it) }
        }
    }


    /**
     * The dialog cannot be dismissed by tapping outside it. Only the close icon, which also turns
     * the switch off, or a valid submit closes it.
     */
    private fun deviceDistanceInputDialog() {
        val inflater = LayoutInflater.from(requireContext())
        val view = inflater.inflate(R.layout.dialog_alert_distance_input, null)

        val alertDialogBuilder = AlertDialog.Builder(requireContext())
            .setCancelable(false)
            .setView(view)

        val dialog = alertDialogBuilder.create()

        val etDistance = view.findViewById<EditText>(R.id.etDistance)
        val etPeriod = view.findViewById<EditText>(R.id.etPeriod)
        val btnPositive = view.findViewById<Button>(R.id.btnPositive)
        val imgClose = view.findViewById<ImageView>(R.id.imgClose)

        imgClose.setOnClickListener {
            dialog.dismiss()
            checkChangeWithNoEvent(requireView().findViewById<SwitchCompat>(R.id.swDistance), false, this)
        }

        btnPositive.setOnClickListener {
            val distance = etDistance.text.toString()
            val period = etPeriod.text.toString()

            // Both fields must be non-empty and not exactly "0". On invalid input a toast is
            // shown, the dialog stays open and the distance switch stays on.
            if (distance.isEmpty() || distance == "0" || period.isEmpty() || period == "0") {
                val message = getString(R.string.invalid_value)
                makeToast(message)
            } else {
                // The dialog is dismissed only after saveAlert returns. If no device is selected,
                // saveAlert shows its toast and the switch stays on.
                saveAlert(CustomEventType.DISTANCE, distance = distance.toInt(), period = period.toInt())

                dialog.dismiss()
            }
        }

        dialog.show()
    }

    /**
     * If the host activity is not a BaseActivity, no dialog appears and the offline switch stays
     * on.
     */
    private fun deviceOfflineDurationInputDialog() {
        (activity as? BaseActivity)?.showSingleInputFieldDialog(
            title = getString(R.string.offline_duration),
            inputFieldHint = getString(R.string.offline_duration_hint)
        ) { it.handleOfflineDurationDialogEvent() }
    }

    /**
     * Inside this extension, this is the dialog event, so the fragment must be passed as
     * this@AddAlertFragment to act as the listener.
     */
    private fun SingleInputDialogEvent.handleOfflineDurationDialogEvent() {
        when (this) {
            is SingleInputDialogEvent.OnCloseClick -> {
                checkChangeWithNoEvent(requireView().findViewById<SwitchCompat>(R.id.swOffline), false, this@AddAlertFragment)
            }
            is SingleInputDialogEvent.OnSubmitClick -> {
                // On invalid input the switch is turned off, but the dialog stays open because
                // dismiss is reached only on the valid path.
                if (value.isEmpty() || value == "0") {
                    makeToast(getString(R.string.invalid_value))
                    checkChangeWithNoEvent(requireView().findViewById<SwitchCompat>(R.id.swOffline), false, this@AddAlertFragment)
                } else {
                    // value and dialog are taken from the OnSubmitClick event.
                    saveAlert(CustomEventType.OFFLINE_DURATION, offlineDuration = value.toInt())
                    dialog.dismiss()
                }
            }
        }
    }

    /**
     * Uses the same single-input dialog as the offline duration flow. The entered value is sent as
     * speed.
     */
    private fun deviceOverSpeedInputDialog() {
        (activity as? BaseActivity)?.showSingleInputFieldDialog(
                title = getString(R.string.speed),
                inputFieldHint = getString(R.string.speed_limit_kph)
        ) { it.handleSpeedDialogEvent() }
    }

    private fun SingleInputDialogEvent.handleSpeedDialogEvent() {
        when (this) {
            is SingleInputDialogEvent.OnCloseClick -> {
                checkChangeWithNoEvent(requireView().findViewById<SwitchCompat>(R.id.swSpeed), false, this@AddAlertFragment)
            }
            is SingleInputDialogEvent.OnSubmitClick -> {
                // As in the offline handler, an empty value or "0" turns the speed switch off and
                // keeps the dialog open.
                if (value.isEmpty() || value == "0") {
                    makeToast(getString(R.string.invalid_value))

                    checkChangeWithNoEvent(requireView().findViewById<SwitchCompat>(R.id.swSpeed), false, this@AddAlertFragment)
                } else {
                    saveAlert(CustomEventType.OVER_SPEED, speed = value.toInt())

                    dialog.dismiss()
                }
            }
        }
    }

}
