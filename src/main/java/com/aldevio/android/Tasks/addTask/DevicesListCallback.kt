/*
 * A Retrofit callback for the device list request in the add-task flow. Every outcome is reported
 * to the repository's view model, either as a flat device list or as one global error text.
 */
package com.aldevio.android.Tasks.addTask

import android.gpswox.com.gpswoxclientv3.models.devices.DevicesCallResult
import android.gpswox.com.gpswoxclientv3.utils.networking.NetworkingHelper
import com.dalpcorp.ubicar.wox1.R
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DevicesListCallback(private val repository: AddTaskRepository) : Callback<List<DevicesCallResult>> {
    /**
     * This handles transport failures; the exception's localized message is shown when it has one,
     * and the generic error string otherwise.
     */
    override fun onFailure(call: Call<List<DevicesCallResult>>, t: Throwable) {
        repository.viewModel.setGlobalError(t.localizedMessage ?: repository.app.getString(
            R.string.errorHappened))
    }

    override fun onResponse(
        call: Call<List<DevicesCallResult>>,
        response: Response<List<DevicesCallResult>>
    ) {
        if (response.isSuccessful) {
            // Each result holds a group of devices in its items. Mapping and then flattening
            // merges all groups into one list; for example, results with 2 and 3 items give 5
            // devices. A null body reports the HTTP status message instead.
            response.body()?.map { it.items }?.flatten()?.let { repository.viewModel.setDevicesList(it)} ?: repository.viewModel.setGlobalError(response.message())
        } else {
            // The server's error body is turned into text; without one the generic error is shown.
            if (response.errorBody() != null){
                repository.viewModel.setGlobalError(NetworkingHelper.handleErrorBody(response.errorBody()!!))
            } else
            repository.viewModel.setGlobalError(repository.app.getString(
                R.string.errorHappened))
        }
    }
}
