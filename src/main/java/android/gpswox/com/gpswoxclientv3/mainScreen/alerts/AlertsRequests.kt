package android.gpswox.com.gpswoxclientv3.mainScreen.alerts

import android.gpswox.com.gpswoxclientv3.base.Result
import android.gpswox.com.gpswoxclientv3.mainScreen.alerts.AlertsViewModel.CustomEventType
import android.gpswox.com.gpswoxclientv3.mainScreen.alerts.add_alert.AddAlertFragment
import android.gpswox.com.gpswoxclientv3.models.SuccessResponse
import android.gpswox.com.gpswoxclientv3.models.alerts.Alert
import android.gpswox.com.gpswoxclientv3.utils.networking.NetworkingHelper
import android.gpswox.com.gpswoxclientv3.utils.networking.NetworkingManager
import androidx.lifecycle.MutableLiveData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/** Posts the call's outcome into target; a failure carries errorCode (-1 when no event type is concerned). */
open class ResultCallback<T>(
    private val target: MutableLiveData<in Result<T>>,
    private val errorCode: Int = -1
) : Callback<T> {
    override fun onFailure(call: Call<T>, t: Throwable) {
        target.value = Result.failure<T>(t, errorCode)
    }

    override fun onResponse(call: Call<T>, response: Response<T>) {
        val body = response.body()
        target.value = if (response.isSuccessful && body != null) Result.success(body) else response.failure(errorCode)
    }
}

/** The failure a refused response stands for: the server's message, else the HTTP reason. */
fun <T> Response<*>.failure(errorCode: Int = -1): Result<T> = Result.failure(
    Throwable(NetworkingHelper.getRightErrorMessage(errorBody()?.let { NetworkingHelper.handleErrorBody(it) } ?: message())),
    errorCode
)

class AlertsCallback(viewModel: AlertsViewModel) : ResultCallback<List<Alert>>(viewModel.mAlerts)

class DestroyAlertCallback(viewModel: AlertsViewModel) :
    ResultCallback<SuccessResponse>(viewModel.mDeleteAlertResponse)

class AddGeofenceAlertCallback(viewModel: AlertsViewModel) :
    ResultCallback<SuccessResponse>(viewModel.mAddAlertGeofenceResponse)

/**
 * Creates the alert of eventType for the devices; custom types first get their event ids from
 * getEvent. The outcome goes to mAddCustomAlertResponse, a failure with the type's ordinal.
 */
suspend fun addAlertRequest(
    eventType: CustomEventType,
    viewModel: AlertsViewModel,
    deviceIdList: List<Int>,
    speed: Int?,
    offlineDuration: Int?,
    period: Int?,
    distance: Int?
) {
    viewModel.mAddCustomAlertResponse.value = Result.loading()
    val ids = if (eventType.typeName == AddAlertFragment.TYPE_CUSTOM) withContext(Dispatchers.IO) {
        runCatching { viewModel.getEvent(eventType) }.getOrDefault(listOf(-1, -1))
    } else emptyList()
    // -1: a request failed; a first id of 0: the power cut event could not be made
    if (ids.isNotEmpty() && ids[0] <= 0) {
        viewModel.mAddCustomAlertResponse.value =
            Result.failure(Throwable("Something went wrong try again"), eventType.ordinal)
        return
    }
    NetworkingManager().addAlert(
        eventType.alertsName, eventType.typeName, deviceIdList, ids.filter { it != 0 },
        speed, offlineDuration, distance, period
    ).enqueue(ResultCallback<SuccessResponse>(viewModel.mAddCustomAlertResponse, eventType.ordinal))
}
