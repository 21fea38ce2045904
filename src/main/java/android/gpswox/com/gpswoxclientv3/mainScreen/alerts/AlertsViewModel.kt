/*
 * Holds alert state for one device and drives the server calls that list, create and delete
 * alerts, custom events and circular geofences. Calls that return at once hand this view model to
 * a callback object through enqueue. Calls that block through execute run on Dispatchers.Default,
 * or must be called off the main thread. The fields for the device and the geofence (id, protocol,
 * position, radius, type) are shared state: callers set them before the requests that read them.
 * Each operation reports through a SingleLiveEvent, usually posting loading first.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.alerts

import android.gpswox.com.gpswoxclientv3.base.Result
import android.gpswox.com.gpswoxclientv3.base.toJSON
import android.gpswox.com.gpswoxclientv3.mainScreen.alerts.add_alert.AddAlertFragment
import android.gpswox.com.gpswoxclientv3.models.SuccessResponse
import android.gpswox.com.gpswoxclientv3.models.alerts.Alert
import android.gpswox.com.gpswoxclientv3.models.devices.Device
import android.gpswox.com.gpswoxclientv3.utils.networking.NetworkingManager
import android.gpswox.com.gpswoxclientv3.widget.SingleLiveEvent
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.android.gms.maps.model.LatLng
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.Response

class AlertsViewModel : ViewModel() {
    /**
     * Zero means no device is selected; getAlerts does nothing while it stays zero, and the
     * geofence alert name and the custom event lookup both read it.
     */
    var mDeviceId: Int = 0

    val selectedDeviceEvent = SingleLiveEvent<Device>()
    val mAlerts = SingleLiveEvent<Result<List<Alert>>>()
    val mAddCustomAlertResponse = SingleLiveEvent<Result<Any>>()
    val mDeleteAlertResponse = SingleLiveEvent<Result<SuccessResponse>>()
    val mAddAlertGeofenceResponse = SingleLiveEvent<Result<Any>>()

    var mDeviceName = ""
    var mDeviceProtocol = ""
    var mPosition: LatLng = LatLng(0.0,0.0)
    var mImageUrl = ""
    var mRadius = 200.0
    var mGeofenceType = ""

    fun getAlerts() {
        // Returning here posts nothing, so observers of mAlerts see no loading state for an unset
        // device.
        if (mDeviceId == 0) {
            return
        }
        viewModelScope.launch {
            // Loading is posted before enqueue, so observers see it before whatever the callback
            // delivers.
            mAlerts.value = Result.loading()
            NetworkingManager().getAlerts().enqueue(AlertsCallback(this@AlertsViewModel))
        }
    }

    fun addAlert(
        eventType: CustomEventType,
        deviceIdList: List<Int>,
        speed: Int? = null,
        offlineDuration: Int? = null,
        distance: Int? = null,
        period: Int? = null
    ) {
        viewModelScope.launch {
            addAlertRequest(
                eventType, this@AlertsViewModel, deviceIdList,
                speed, offlineDuration, period, distance
            )
        }
    }

    fun destroyAlert(alertId: Int) {
        viewModelScope.launch {
            // Also reached from destroyGeofenceAndAlert once the geofence is gone, so both delete
            // paths report on the same event.
            mDeleteAlertResponse.value = Result.loading()
            NetworkingManager().deleteAlert(alertId)
                .enqueue(DestroyAlertCallback(this@AlertsViewModel))
        }
    }

    //getEvent(it) returns a pair of 2 ids, creating missing events, or (-1, -1) if a request fails or an id is 0
    //getEvent ignition will return pair of ignition = true and ignition = false
    //getEvent powerCut will return pair of powerCut and 0

    fun getEvent(eventType: CustomEventType): List<Int> {
        // execute blocks the calling thread, and so does addCustomEvent, so getEvent must be
        // called off the main thread.
        val eventsResponse = NetworkingManager().getCustomeEventByDevice(arrayListOf(mDeviceId)).execute()

        if (eventsResponse.isSuccessful.not()) {
            return  Pair(-1, -1).toList()
        }

        val eventsResult = eventsResponse.body()

        // A null body or item list skips the when block, and the last line returns [-1, -1].
        eventsResult?.customEvent?.items?.let {
            when (eventType) {
                CustomEventType.IGNITION -> {
                    // A missing event is created on the spot. For example, if "Motor encendido"
                    // exists with id 12 but creating "Motor Apagado" fails, addCustomEvent returns
                    // 0 and the check below turns the result into [-1, -1].
                    val inputOn = it.firstOrNull { item -> item.value == "Motor encendido" }?.id ?: addCustomEvent(
                        "Motor encendido", "ignition", "true")

                    val inputOff = it.firstOrNull { item -> item.value == "Motor Apagado" }?.id ?: addCustomEvent(
                        "Motor Apagado", "ignition", "false")

                    if (inputOff == 0 || inputOn == 0) {
                        return  Pair(-1, -1).toList()
                    }

                    return  Pair(inputOn, inputOff).toList()
                }

                CustomEventType.MOTION -> {
                    val inputOn = it.firstOrNull { item -> item.value == "Atención Vehículo en Movimiento" }?.id ?: addCustomEvent(
                        "Atención Vehículo en Movimiento", "motion", "true")

                    val inputOff = it.firstOrNull { item -> item.value == "Atención Vehículo Detenido" }?.id ?: addCustomEvent(
                        "Atención Vehículo Detenido", "motion", "false")

                    if (inputOff == 0 || inputOn == 0) {
                        return  Pair(-1, -1).toList()
                    }

                    return  Pair(inputOn, inputOff).toList()
                }

                CustomEventType.POWER_CUT -> {
                    val inputOn = it.firstOrNull { item -> item.value == "Bateria Desconectada" }?.id ?: addCustomEvent(
                        "Bateria Desconectada", "alarm", "powerCut")

                    return  Pair(inputOn, 0).toList()
                }

                else -> {
                    // OVER_SPEED, OFFLINE_DURATION and DISTANCE have no custom event of their own.
                    return  Pair(-1, -1).toList()
                }
            }
        }

        return  Pair(-1, -1).toList()
    }

    private fun addCustomEvent(name: String, property: String, value: String): Int {
        // Reads mDeviceProtocol, so the protocol must be set first. The method returns 0 for a
        // refused request or a body without an id, and getEvent treats 0 as failure.
        val eventResponse = NetworkingManager().addCustomEvent(
            mDeviceProtocol, name, property, 1, value, 0
        ).execute()

        if (eventResponse.isSuccessful.not()) {
            return 0
        }

        val eventResult = eventResponse.body()

        return eventResult?.item?.id ?: 0
    }

    fun addGeofenceAndAlert(geofenceName: String) {
        viewModelScope.launch {
            // addGeofence blocks, so it runs on Dispatchers.Default. The result comes back on the
            // main thread, where LiveData values can be set. A call that throws or is refused is
            // posted as a failure, which ends the loading the screen shows.
            val response = withContext(Dispatchers.Default) {
                runCatching { addGeofence(geofenceName) }
            }.getOrElse {
                mAddAlertGeofenceResponse.value = Result.failure(it)
                return@launch
            }

            if (response.isSuccessful) {
                // A successful response without an id (read as 0) stops here, so no alert is added
                // and nothing is posted.
                val id = response.body()?.id ?: 0
                if (id != 0) {
                    addGeofenceAlert(id)
                }
            } else {
                mAddAlertGeofenceResponse.value = response.failure()
            }
        }
    }

    fun addGeofence(geofenceName: String): Response<SuccessResponse> {
        // Blocking call. It sends the current mPosition as JSON and mRadius as text, so the
        // default 200.0 goes as "200.0".
        return NetworkingManager().addGeofence(
            geofenceName,
            GEOFENCE_TYPE_CIRCLE,
            mPosition.toJSON(),
            mRadius.toString(),
            "#363e3e",
        ).execute()
    }

    fun destroyGeofenceAndAlert(alertId: Int, geofenceId: Int) {
        viewModelScope.launch {
            // The geofence is deleted first. The alert is removed only if that request succeeds; a
            // refused response posts nothing and leaves the alert in place.
            val response = withContext(Dispatchers.Default) {
                runCatching { deleteGeofence(geofenceId) }
            }.getOrElse {
                mDeleteAlertResponse.value = Result.failure(it)
                return@launch
            }

            if (response.isSuccessful) {
                destroyAlert(alertId)
            }
        }
    }

    fun deleteGeofence(geofenceId: Int): Response<SuccessResponse> {
        return NetworkingManager().deleteGeofence(
            geofenceId
        ).execute()
    }

    private fun addGeofenceAlert(geofenceId: Int) {
        viewModelScope.launch {
            // For device 42 this builds "Alerta cerca virtual42"; the device id is appended with
            // no space.
            val geofenceAlertName = getGeofenceAlertName(mDeviceId)
            val deviceIdList: List<Int> = listOf(mDeviceId)
            val geofenceIdList: List<Int> = listOf(geofenceId)

            // mGeofenceType, set by the caller, becomes the alert's type, and the new geofence id
            // is sent as a one-item list.
            mAddAlertGeofenceResponse.value = Result.loading()
            NetworkingManager().addGefenceAlert(
                geofenceAlertName, mGeofenceType, deviceIdList,
                geofenceIdList, 0, 0, 1, 1, 0,
                "alarmArm"
            ).enqueue(AddGeofenceAlertCallback(this@AlertsViewModel))
        }
    }

    companion object {
        const val GEOFENCE_TYPE_CIRCLE = "circle"
        const val ALERT_GEOFENCE_NAME = "Alerta cerca virtual"
        /**
         * The name is the base text followed directly by the id. Both the alert name and the
         * circle type constant are fixed here, so they match what addGeofence and addGeofenceAlert
         * send.
         */
        fun getGeofenceAlertName(deviceId: Int) = "$ALERT_GEOFENCE_NAME$deviceId"
    }

    /**
     * Each constant pairs an alert name with a form type. IGNITION, MOTION and POWER_CUT use the
     * custom type and are the only ones getEvent turns into event ids.
     */
    enum class CustomEventType: EventTypeProperty {

        IGNITION {
            override val alertsName: String = "Ignition"
            override val typeName = AddAlertFragment.TYPE_CUSTOM
        },
        MOTION {
            override val alertsName: String = "Motion"
            override val typeName = AddAlertFragment.TYPE_CUSTOM

        },
        OVER_SPEED {
            override val alertsName: String = "Overspeed"
            override val typeName = AddAlertFragment.TYPE_OVER_SPEED
        },
        POWER_CUT {
            override val alertsName: String = "Battery Violated"
            override val typeName = AddAlertFragment.TYPE_CUSTOM
        },
        OFFLINE_DURATION {
            override val alertsName: String = "Offline Duration"
            override val typeName = AddAlertFragment.TYPE_OFFLINE_DURATION
        },
        DISTANCE {
            override val alertsName: String = "Distance"
            override val typeName = AddAlertFragment.TYPE_DISTANCE
        }
    }

    /**
     * Every CustomEventType constant overrides both properties, so code can read them from any
     * constant without a null check.
     */
    interface EventTypeProperty {
        val alertsName: String
        val typeName: String
    }
}
