/*
 * Holds the main screen's device data and UI state for the activity and its fragments. A polling
 * job fetches all devices with a fixed pause between fetches and saves them to the local database.
 * It then publishes the list narrowed to the chosen group, updates the map marker list in place
 * when it can, and refreshes the selected device. Network calls go through request, which awaits
 * the Retrofit call and sends a body to onSuccess and any failure to onFailure, by default the
 * repository's error message. Map type and overlay choices are republished as option lists with
 * selected flags, and password and device updates report loading, then success or failure.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.viewsModels

import android.app.Application
import android.gpswox.com.gpswoxclientv3.base.Result
import android.gpswox.com.gpswoxclientv3.mainScreen.repositorys.MainScreenRepository
import android.gpswox.com.gpswoxclientv3.models.SelectableTypeImage
import android.gpswox.com.gpswoxclientv3.models.SuccessResponse
import android.gpswox.com.gpswoxclientv3.models.devices.Device
import android.gpswox.com.gpswoxclientv3.models.devices.DevicesCallResult
import android.gpswox.com.gpswoxclientv3.models.edit_device.FormOption
import android.gpswox.com.gpswoxclientv3.models.notifications.Event
import android.gpswox.com.gpswoxclientv3.models.poi.userPois.MapIcon
import android.gpswox.com.gpswoxclientv3.utils.database.AppDatabase
import android.gpswox.com.gpswoxclientv3.utils.networking.NetworkingHelper
import android.gpswox.com.gpswoxclientv3.utils.networking.NetworkingManager
import android.gpswox.com.gpswoxclientv3.widget.SingleLiveEvent
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.dalpcorp.ubicar.wox1.R
import com.google.android.gms.maps.GoogleMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.Call
import retrofit2.awaitResponse

/**
 * State shared by the main screen's activity and fragments: devices, selection, drawers, map settings and the
 * results of the account and device updates started from the navigation drawer.
 */
class MainFragmentsSharedViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Supplies the group list, the error message and the user POIs that this view model passes on.
     */
    private val repository = MainScreenRepository(app)

    private val mDevicesList = MutableLiveData<List<Device>>()
    /**
     * A mutable list that onDevicesFetched edits in place while the device ids stay the same.
     */
    private val mDevicesMarkersList = MutableLiveData<MutableList<Device>>()
    /**
     * Receives each device whose data changed between two fetches.
     */
    private val mUpdatedDevice = MutableLiveData<Device>()
    private val mSelectedDevice = MutableLiveData<Device>()
    private val mSelectedGroup = MutableLiveData<FormOption>()
    private val mBottomNavigationStatus = MutableLiveData<Boolean>()
    private val mDrawersStatus = MutableLiveData<Boolean>()
    private val mNavigationFabsClicks = SingleLiveEvent<Int>()
    private val mSelectedEvent = MutableLiveData<Event>()
    private val mEvents = MutableLiveData<List<Event>>()
    private val mDeviceEvents = MutableLiveData<List<Event>>()
    private val mMapType = MutableLiveData(GoogleMap.MAP_TYPE_NORMAL)
    /**
     * Types of the map overlays switched on, such as MAP_UTILITY_TRAFFIC.
     */
    private val selectedUtilities = HashSet<Int>()
    /**
     * The polling job, checked so that a second loop is not started while one runs.
     */
    private var devicesUpdater: Job? = null
    /**
     * The last fetched devices of all groups, unfiltered; groupDevices narrows it for the list.
     */
    private var devices: List<Device> = emptyList()

    val shouldNavigateToDevices = MutableLiveData<Boolean>()
    val mapTypesList = MutableLiveData<List<SelectableTypeImage>>()
    val mapUtilitiesList = MutableLiveData<List<SelectableTypeImage>>()
    val mSelectedDeviceForFuel = MutableLiveData<Device>()
    val mUpdateDeviceResponse = SingleLiveEvent<Result<Boolean>>()
    val mChangePasswordResponse = SingleLiveEvent<Result<Boolean>>()

    /**
     * Option lists are built once with their selected flags, and the device form options are
     * requested as soon as the view model exists.
     */
    init {
        mapTypesList.value = mapTypes()
        mapUtilitiesList.value = mapUtilities()
        repository.fetchDevicesEditInfo()
    }

    /** Fetches the devices now and then every few seconds while the view model lives; a second call keeps the running updater. */
    fun startDevicesUpdater() {
        // With no job, or one no longer active, a new loop starts.
        if (devicesUpdater?.isActive == true) return
        devicesUpdater = viewModelScope.launch {
            while (true) {
                // Fetch failures are only logged here, not shown, and the loop goes on.
                request(NetworkingManager().getDevices(), { Log.e("DevicesUpdater", "$it") }) { onDevicesFetched(it) }
                // The pause follows each fetch, so fetches start about the request time plus 10 s
                // apart (12 s for a 2 s request); the loop ends when the view model's scope is
                // cancelled.
                delay(DEVICES_UPDATE_INTERVAL)
            }
        }
    }

    private suspend fun onDevicesFetched(groups: List<DevicesCallResult>) {
        devices = groups.flatMap { it.items }
        // The database write runs off the main thread and finishes before any LiveData is set back
        // on the view model's dispatcher.
        withContext(Dispatchers.IO) { AppDatabase.getInstance(getApplication<Application>()).deviceDao().insertAll(devices) }
        mDevicesList.value = groupDevices()

        // The marker list keeps its instance while the same devices come back; a changed device replaces its entry
        // and is reported as updated, which republishes the list (OnDeviceUpdateStatus).
        val markers = mDevicesMarkersList.value
        // Ids are compared in order: markers [1, 2, 3] against devices [1, 3, 2] differ, so the
        // whole list is replaced even though no device was added.
        if (markers == null || markers.map { it.id } != devices.map { it.id }) {
            setDevicesMarkersList(devices.toMutableList())
        } else {
            devices.forEachIndexed { i, device ->
                if (markers[i] != device) {
                    markers[i] = device
                    mUpdatedDevice.postValue(device)
                }
            }
        }

        // The selected device is replaced only by a changed copy with the same id, so unchanged
        // polls do not notify its observers; a device that left the list stays selected as it was.
        mSelectedDevice.value?.let { selected ->
            devices.firstOrNull { it.id == selected.id && it != selected }?.let { mSelectedDevice.value = it }
        }
    }

    fun observeDevicesGroups(): LiveData<List<FormOption>> = repository.devicesGroups

    fun observeDevicesList(): LiveData<List<Device>> = mDevicesList

    fun observeDevicesListForMarkers(): LiveData<MutableList<Device>> = mDevicesMarkersList

    fun setDevicesMarkersList(devices: MutableList<Device>) {
        mDevicesMarkersList.value = devices
    }

    fun observeUpdatedDevice(): LiveData<Device> = mUpdatedDevice

    fun observeSelectedDevice(): LiveData<Device> = mSelectedDevice

    fun setSelectedDevice(device: Device?) {
        mSelectedDevice.value = device
    }

    fun observeSelectedGroup(): LiveData<FormOption> = mSelectedGroup

    /** Shows only the group's devices in the devices list (all of them for null) and asks for that page. */
    fun showGroupDevices(group: FormOption?) {
        mSelectedGroup.value = group
        mDevicesList.value = groupDevices()
        // Navigation is requested only when a group is chosen, not when the filter is cleared.
        if (group != null) setShouldNavigateToDevices(true)
    }

    // Group 0 holds the devices without a group
    private fun groupDevices() =
        mSelectedGroup.value?.let { group -> devices.filter { (it.device_data?.group_id ?: 0) == group.id } } ?: devices

    fun setShouldNavigateToDevices(shouldNavigate: Boolean) {
        shouldNavigateToDevices.value = shouldNavigate
    }

    fun observeBottomNavigationStatus(): LiveData<Boolean> = mBottomNavigationStatus

    fun showBottomNavigation(show: Boolean) {
        mBottomNavigationStatus.value = show
    }

    fun observeDrawersStatus(): LiveData<Boolean> = mDrawersStatus

    fun closeDrawers() {
        // Always sets true; each call notifies observers again, even with the same value.
        mDrawersStatus.value = true
    }

    fun observeNavigationFabsClicks(): LiveData<Int> = mNavigationFabsClicks

    /** Opening the notifications drawer also refreshes its events. */
    fun setNavigationFabClick(fabId: Int) {
        if (fabId == R.id.fabNotificationsDrawer) fetchEvents()
        mNavigationFabsClicks.value = fabId
    }

    fun getSelectedEvent(): LiveData<Event> = mSelectedEvent

    fun setSelectedEvent(event: Event) {
        mSelectedEvent.value = event
    }

    fun observeEvents(): LiveData<List<Event>> = mEvents

    fun fetchEvents() {
        // A null device id asks for the events of all devices; failures go to the repository's
        // error message.
        viewModelScope.launch { request(NetworkingManager().getEvents(null)) { mEvents.value = it } }
    }

    fun observeDeviceEvents(): LiveData<List<Event>> = mDeviceEvents

    fun fetchDeviceEvents(deviceId: Int) {
        // Kept apart from mEvents so one device's events do not replace the all-devices list.
        viewModelScope.launch { request(NetworkingManager().getEvents(deviceId)) { mDeviceEvents.value = it } }
    }

    fun observeErrorMessage(): LiveData<String> = repository.errorMessage

    fun observeMapType(): LiveData<Int> = mMapType

    fun setMapType(type: Int) {
        // The type is stored first because mapTypes reads it to mark the selected option.
        mMapType.value = type
        mapTypesList.value = mapTypes()
    }

    fun setMapUtility(utility: SelectableTypeImage) {
        // A toggle: removal succeeds when the overlay was on, otherwise it is added, so traffic
        // from off gives {101} and a second call gives {} again. POIs are fetched only when
        // switched on while none are loaded.
        if (!selectedUtilities.remove(utility.type)) {
            selectedUtilities.add(utility.type)
            if (utility.type == MAP_UTILITY_POIS && repository.userPois.value == null) repository.fetchUserPois()
        }
        mapUtilitiesList.value = mapUtilities()
    }

    fun isMapUtilitySelected(type: Int) = type in selectedUtilities

    fun observeUserPois(): LiveData<List<MapIcon>> = repository.userPois

    /**
     * New option objects are built on each call, so observers receive a fresh list with the
     * current choice flagged.
     */
    private fun mapTypes() = listOf(
        SelectableTypeImage(R.drawable.ic_map_type_normal, string(R.string.map_type_normal), GoogleMap.MAP_TYPE_NORMAL),
        SelectableTypeImage(R.drawable.ic_map_type_satellite, string(R.string.map_type_satellite), GoogleMap.MAP_TYPE_SATELLITE),
        SelectableTypeImage(R.drawable.ic_map_type_terrain, string(R.string.map_type_terrain), GoogleMap.MAP_TYPE_TERRAIN),
        SelectableTypeImage(R.drawable.ic_map_type_hybrid, string(R.string.map_type_hybrid), GoogleMap.MAP_TYPE_HYBRID)
    ).onEach { it.isSelected = it.type == mMapType.value }

    private fun mapUtilities() = listOf(
        SelectableTypeImage(R.drawable.ic_map_traffic, string(R.string.map_traffic), MAP_UTILITY_TRAFFIC),
        SelectableTypeImage(R.drawable.ic_map_pois, string(R.string.map_pois), MAP_UTILITY_POIS)
    ).onEach { it.isSelected = it.type in selectedUtilities }

    private fun string(id: Int) = getApplication<Application>().getString(id)

    /** Fuel settings and the other form fields of one device. */
    fun updateDevice(fields: HashMap<String, String?>) {
        requestResult(NetworkingManager().updateDevice(fields), mUpdateDeviceResponse)
    }

    fun changePassword(password: String, passwordConfirmation: String) {
        requestResult(NetworkingManager().changePassword(password, passwordConfirmation), mChangePasswordResponse)
    }

    private fun requestResult(call: Call<SuccessResponse>, result: MutableLiveData<Result<Boolean>>) {
        // Loading is published at once. Then status 1 gives success, any other status a failure
        // with the generic error text, and a failed request a failure carrying its message.
        result.value = Result.loading()
        viewModelScope.launch {
            request(call, { result.value = Result.failure(Throwable(it)) }) {
                result.value = if (it.status == 1) Result.success(true) else Result.failure(Throwable(string(R.string.errorHappened)))
            }
        }
    }

    private suspend fun <T> request(
        call: Call<T>,
        onFailure: (String?) -> Unit = repository::setErrorMessage,
        onSuccess: suspend (T) -> Unit
    ) {
        // Like a Retrofit Callback: a call that could not be made or read is a failure
        val response = try {
            call.awaitResponse()
        } catch (e: Exception) {
            // The message falls back to the generic error text when the exception has none.
            return onFailure(e.localizedMessage ?: string(R.string.errorHappened))
        }
        val body = response.body()
        // Success needs both a 2xx status and a body; a 2xx with no body goes to onFailure with
        // the handled error body.
        if (response.isSuccessful && body != null) onSuccess(body)
        else onFailure(NetworkingHelper.handleErrorBody(getApplication<Application>(), response.errorBody()))
    }

    companion object {
        const val MAP_UTILITY_TRAFFIC = 101
        const val MAP_UTILITY_POIS = 102
        /**
         * Pause between device fetches, in milliseconds.
         */
        private const val DEVICES_UPDATE_INTERVAL = 10_000L
    }
}
