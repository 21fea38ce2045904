/*
 * Fetches a device's location history for a time window and turns it into trips for display.
 * getHistory publishes Loading on mHistoryData, clears mTripList, builds the query from
 * fromDateTime and toDateTime and enqueues a Retrofit call. On success it publishes the response
 * and calls generateTrips, which fills mTripList; observeItemsForTimeline and selectedRouteItem
 * read from that list. Set mSelectedDevice before getHistory, because its id becomes the device_id
 * parameter.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.object_history

import android.gpswox.com.gpswoxclientv3.base.Result
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.object_history.list.ObjectHistoryListAdapter
import android.gpswox.com.gpswoxclientv3.models.devices.Device
import android.gpswox.com.gpswoxclientv3.models.history.HistoryResponse
import android.gpswox.com.gpswoxclientv3.models.history.ItemX
import android.gpswox.com.gpswoxclientv3.models.history.Trip
import android.gpswox.com.gpswoxclientv3.utils.networking.NetworkingManager
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.launch
import retrofit2.Call
import retrofit2.Response

class HistoryViewModel : ViewModel() {
    var mSelectedDevice: Device? = null
    val mHistoryData = MutableLiveData<Result<HistoryResponse>>()
    val mSelectedDate = MutableLiveData<String>()
    val mTripList = MutableLiveData<ArrayList<Trip>?>()
    var fromTimeMillis: Long = 0
    var toTimeMillis: Long = 0
    val mSelectedTrip = MutableLiveData<ArrayList<ItemX>?>()

    /**
     * The default window runs from local midnight today up to the moment the ViewModel is created.
     */
    init {
        val calendar: Calendar = Calendar.getInstance()
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        fromTimeMillis = calendar.timeInMillis
        toTimeMillis = Calendar.getInstance().timeInMillis
    }

    fun getHistory(selectedDate: String?, fromDateTime: Long, toDateTime: Long) {
        viewModelScope.launch {
            mHistoryData.value = Result.Loading()
            // Clearing the trips at once lets observers drop the previous trips while the new
            // request loads.
            mTripList.value = ArrayList()
            // Both formats use the device locale and the default time zone, so a time of 9:05 in
            // the morning is sent as from_time "09:05".
            val dateFormat: DateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            val timeFormat: DateFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
            val params = HashMap<String, String>()
            params["device_id"] = mSelectedDevice?.id.toString()
            params["from_date"] = dateFormat.format(fromDateTime)
            params["from_time"] = timeFormat.format(fromDateTime)
            params["to_date"] = dateFormat.format(toDateTime)
            params["to_time"] = timeFormat.format(toDateTime)
            // With no label given, one is built from the query, in the form "from_date from_time -
            // to_date to_time".
            if (selectedDate.isNullOrEmpty()) {
                mSelectedDate.value =
                    "${params["from_date"]} ${params["from_time"]} - ${params["to_date"]} ${params["to_time"]}"
            } else {
                mSelectedDate.value = selectedDate
            }
            // Retrofit on Android runs these callbacks on the main thread, which is why they can
            // assign LiveData.value directly.
            NetworkingManager().getDeviceHistory(params).enqueue(object :
                retrofit2.Callback<HistoryResponse> {
                override fun onFailure(call: Call<HistoryResponse>, t: Throwable) {
                    mHistoryData.value =
                        Result.failure(Throwable(message = "Something went wrong try again"))
                }

                override fun onResponse(
                    call: Call<HistoryResponse>,
                    response: Response<HistoryResponse>?
                ) {
                    Log.e("DeviceList", response.toString())
                    // A successful response with a null body sets neither success nor failure, so
                    // mHistoryData stays Loading.
                    if (response != null && response.isSuccessful) {
                        response.body()?.let {
                            mHistoryData.value = Result.success(it)
                            generateTrips(it)
                        }
                    } else {
                        mHistoryData.value = Result.failure(Throwable(message = response?.message()))
                    }
                }
            })
        }
    }

    /**
     * Each non-null group becomes one Trip, except groups whose status is start, end or event. For
     * example, groups [start, drive, stop, end] give two trips.
     */
    fun generateTrips(response: HistoryResponse) {
        val tripList = ArrayList<Trip>()
        for (group in response.items) {

            group ?: continue
            if (group.status == ObjectHistoryListAdapter.STATUS_START || group.status == ObjectHistoryListAdapter.STATUS_END || group.status == ObjectHistoryListAdapter.STATUS_EVENT)
                continue
            // Every point takes its group's status.
            group.items.forEach { it.status = group.status }

            val trip = Trip(group.status)
            // The trip holds the group's own list, so the status values written just above are
            // visible through it. The cast throws if the list is not an ArrayList.
            trip.item = group.items as ArrayList<ItemX>
            trip.time = group.time ?: ""
            trip.distance = group.distance
            trip.topSpeed = group.topSpeed
            trip.avgSpeed = group.averageSpeed
            // Start data comes from the first point and end data from the last, so a one-point
            // group has the same start and end.
            if (group.items.size > 0) {
                group.items.firstOrNull()?.let {
                    trip.startPosition = it.position
                    trip.startDateTime = it.time
                    trip.startLocation = it.location.orEmpty()
                }
                group.items.lastOrNull()?.let {
                    trip.endPosition = it.position
                    trip.endDateTime = it.time
                    trip.endLocation = it.location.orEmpty()
                }
            }
            tripList.add(trip)
        }
        // The list is published even when empty, which replaces any earlier trips.
        mTripList.value = tripList
    }

    /**
     * A null trip list reaches observers as an empty list.
     */
    fun observeItemsForTimeline(): LiveData<List<Trip>> = Transformations.map(mTripList) { it.orEmpty() }

    fun selectedRouteItem(trip: Trip) {
        mSelectedTrip.value = trip.item
    }
}
