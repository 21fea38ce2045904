/*
 * Keeps the device being added or edited as one mutable model, filled from an existing device by
 * setEditingDevice and changed field by field through the setters, while the form's option lists
 * live in the shared formData stream. Pickers work by position: setters turn a list position into
 * the option's id, and getters turn the stored id back into a title. prepareFieldsData loads the
 * options and createDevice or updateDevice sends a model; failures reach the view model's error
 * message, and saves also report their outcome.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.devices.add_edit_device.repository

import android.app.Application
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.devices.add_edit_device.AddEditSharedViewModel
import android.gpswox.com.gpswoxclientv3.models.SuccessResponse
import android.gpswox.com.gpswoxclientv3.models.devices.Device
import android.gpswox.com.gpswoxclientv3.models.devices.DeviceCreationModel
import android.gpswox.com.gpswoxclientv3.models.edit_device.ArrowsColorsModel
import android.gpswox.com.gpswoxclientv3.models.edit_device.EditDeviceResponse
import android.gpswox.com.gpswoxclientv3.models.edit_device.FormOption
import android.gpswox.com.gpswoxclientv3.utils.networking.NetworkingHelper
import android.gpswox.com.gpswoxclientv3.utils.networking.NetworkingManager
import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import com.google.gson.JsonObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/** Holds the device form's values and its choices (groups, timezones, fuel measurements, icons). */
class AddEditObjectsRepository(private val app: Application, private val viewModel: AddEditSharedViewModel) {

    /**
     * Replaced whole by setEditingDevice, so values set before that call are lost.
     */
    private var device = DeviceCreationModel()
    /**
     * Stays 0 unless setEditingDevice received a device with an id.
     */
    private var deviceId = 0
    /**
     * Read again on every use; while formData is null a default-built EditDeviceResponse is used
     * instead.
     */
    private val lists get() = formData.value ?: EditDeviceResponse()

    fun prepareFieldsData() {
        // formData is shared by every instance, so clearing it drops options left by an earlier
        // form; observers receive null until the server answers.
        formData.value = null
        NetworkingManager().getDevicesEditInfo().enqueue(object : Callback<EditDeviceResponse> {
            override fun onResponse(call: Call<EditDeviceResponse>, response: Response<EditDeviceResponse>) {
                // Setting the options wakes every observing form page, which re-reads all its
                // fields.
                if (response.isSuccessful) formData.value = response.body()
                else viewModel.setErrorMessage(NetworkingHelper.handleErrorBody(app, response.errorBody()))
            }

            override fun onFailure(call: Call<EditDeviceResponse>, t: Throwable) {
                viewModel.setErrorMessage(t.localizedMessage ?: "")
            }
        })
    }

    /** The server's device settings carry the form's field names; unset ones keep the defaults. */
    fun setEditingDevice(editing: Device?) {
        // A null device gives 0.
        deviceId = editing?.id ?: 0
        val gson = Gson()
        // device_data is turned into a JSON tree and read back as a DeviceCreationModel, so only
        // fields whose names match carry over; with no device or no data, an empty object is read.
        device = gson.fromJson(editing?.device_data?.let { gson.toJsonTree(it) } ?: JsonObject(), DeviceCreationModel::class.java)
        // The name comes from the device itself, not from device_data, and is blank when there is
        // no device.
        device.name = editing?.name.orEmpty()
        // Emitted again so the shown form fragment re-reads its fields
        formData.value = formData.value
    }

    /**
     * Title of the first option with this id, or empty text when none matches, as for an unset id
     * or lists not yet loaded.
     */
    private fun List<FormOption>.titleOf(id: Int) = firstOrNull { it.id == id }?.title.orEmpty()

    fun setDeviceName(name: String) { device.name = name }
    fun setDeviceImei(imei: String) { device.imei = imei }
    fun setDeviceExpirationDate(expirationDate: String) { device.expiration_date = expirationDate }
    fun setDeviceSimNumber(simNr: String) { device.sim_number = simNr }
    fun setDeviceModel(deviceModel: String) { device.device_model = deviceModel }
    fun setVin(vin: String) { device.vin = vin }
    fun setRegNumber(regNumber: String) { device.registration_number = regNumber }
    fun setObjectOwner(owner: String) { device.object_owner = owner }
    fun setKmPerLiter(kmPerLiter: String) { device.fuel_quantity = kmPerLiter }
    fun setCostPerLiter(costPerLiter: String) { device.fuel_price = costPerLiter }
    fun setPlateNumber(plateNr: String) { device.plate_number = plateNr }
    fun setAdditionalNote(note: String) { device.additional_notes = note }
    fun setMinFuelDiff(minFuelDiff: Int) { device.min_fuel_fillings = minFuelDiff }
    fun setMinFuelThefts(minFuelThefts: Int) { device.min_fuel_thefts = minFuelThefts }
    fun setMinMovingSpeed(minMovingSpeed: Int) { device.min_moving_speed = minMovingSpeed }
    fun setTailLength(length: Int) { device.tail_length = length }
    fun setTailColor(color: String) { device.tail_color = color }
    /**
     * Each picker setter stores the id of the option at the dialog's position: with measurements
     * [{id 7}, {id 9}], position 1 stores 9, and getMeasurement turns 9 back into that option's
     * title.
     */
    fun setMeasurementId(position: Int) { device.fuel_measurement_id = lists.fuel_measurements[position].id }
    fun setTimeAdjust(position: Int) { device.timezone_id = lists.timezones[position].id }
    fun setDeviceGroup(position: Int) { device.group_id = lists.device_groups[position].id }
    fun setDeviceArrowInfo(arrowData: ArrowsColorsModel) { device.icon_colors = arrowData }

    /**
     * Type and id are set together; IconsFragment passes "icon" when an icon has no type.
     */
    fun setDeviceIconId(type: String, iconId: Int) {
        device.icon_type = type
        device.icon_id = iconId
    }

    fun getDeviceName(): String? = device.name
    fun getDeviceImei(): String? = device.imei
    fun getDeviceExpirationDate() = device.expiration_date
    fun getDeviceSimNumber() = device.sim_number
    fun getDeviceModel() = device.device_model
    fun getDevicePlateNumber() = device.plate_number
    fun getDeviceVin() = device.vin
    fun getRegNumber() = device.registration_number
    fun getObjectOwner() = device.object_owner
    fun getKmPerLiter() = device.fuel_quantity
    fun getCostPerLiter() = device.fuel_price
    fun getAdditionalNotes() = device.additional_notes
    fun getMinMovingSpeed() = device.min_moving_speed
    fun getDeviceMinFuelDiff() = device.min_fuel_fillings
    fun getMinFuelThefts() = device.min_fuel_thefts
    fun getTailColor() = device.tail_color
    fun getTailLength() = device.tail_length
    fun getMeasurement() = lists.fuel_measurements.titleOf(device.fuel_measurement_id)
    fun getTimeAdjust() = lists.timezones.titleOf(device.timezone_id)
    fun getGroup() = lists.device_groups.titleOf(device.group_id)
    fun getDevicesGroupsTitles() = lists.device_groups.map { it.title }
    fun getTimezonesTitles() = lists.timezones.map { it.title }
    fun getDeviceId() = deviceId
    fun getDeviceIconId() = device.icon_id
    fun getDeviceArrowColorModel() = device.icon_colors
    /**
     * Returns the model itself, so later setter calls change what the caller holds until
     * setEditingDevice replaces it.
     */
    fun getDeviceCreationModel() = device

    /**
     * Sends the model it is given, which need not be the one this repository fills; both save
     * calls share saveCallback.
     */
    fun createDevice(device: DeviceCreationModel) {
        NetworkingManager().addDevice(device).enqueue(saveCallback)
    }

    fun updateDevice(deviceId: Int, device: DeviceCreationModel) {
        NetworkingManager().editDevice(deviceId, device).enqueue(saveCallback)
    }

    private val saveCallback = object : Callback<SuccessResponse> {
        override fun onResponse(call: Call<SuccessResponse>, response: Response<SuccessResponse>) {
            // An unsuccessful status sets the error text first and then reports false; a success
            // reports only true.
            if (!response.isSuccessful) viewModel.setErrorMessage(NetworkingHelper.handleErrorBody(app, response.errorBody()))
            viewModel.setCallResponse(response.isSuccessful)
        }

        override fun onFailure(call: Call<SuccessResponse>, t: Throwable) {
            viewModel.setErrorMessage(t.localizedMessage ?: "")
            viewModel.setCallResponse(false)
        }
    }

    /**
     * Kept on the class, so every repository and every form page reads the same options.
     */
    companion object {
        /** The form's choices, read by the form fragments; null until the server answers. */
        val formData = MutableLiveData<EditDeviceResponse>()
    }
}
