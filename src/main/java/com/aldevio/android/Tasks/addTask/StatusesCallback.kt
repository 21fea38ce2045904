/*
 * Receives the task status list and hands its items to the view model. Any failure becomes a
 * single global error text, taken from the exception, the HTTP status message, the parsed error
 * body or a generic string, depending on how the request failed.
 */
package com.aldevio.android.Tasks.addTask

import android.gpswox.com.gpswoxclientv3.models.tasks.responses.GetTaskStatusesResponse
import android.gpswox.com.gpswoxclientv3.utils.networking.NetworkingHelper
import com.dalpcorp.ubicar.wox1.R
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class StatusesCallback(private val repository: AddTaskRepository) : Callback<GetTaskStatusesResponse> {
    override fun onFailure(call: Call<GetTaskStatusesResponse>, t: Throwable) {
        repository.viewModel.setGlobalError(t.localizedMessage ?: repository.app.getString(
            R.string.errorHappened
        ))
    }

    override fun onResponse(
        call: Call<GetTaskStatusesResponse>,
        response: Response<GetTaskStatusesResponse>
    ) {
        if (response.isSuccessful) {
            // Only the response's items go to the view model. A null body on a successful response
            // reports response.message(), which is the HTTP status text.
            response.body()?.let {
                repository.viewModel.setTaskStatuses(it.items)
            } ?: repository.viewModel.setGlobalError(response.message())
        } else {
            // A server-supplied error body is turned into text by NetworkingHelper; without one,
            // the generic error string is shown.
            if (response.errorBody() != null){
                repository.viewModel.setGlobalError(NetworkingHelper.handleErrorBody(response.errorBody()!!))
            } else
            repository.viewModel.setGlobalError(repository.app.getString(
                R.string.errorHappened
            ))
        }
    }
}
