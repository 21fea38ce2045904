/*
 * Receives the task priority list for the add-task flow and passes its items to the repository's
 * view model. Transport failures, null bodies and unsuccessful responses are each turned into a
 * global error text, so the view model gets either priorities or an error for each request.
 */
package com.aldevio.android.Tasks.addTask

import android.gpswox.com.gpswoxclientv3.models.tasks.responses.GetTaskPrioritiesResponse
import android.gpswox.com.gpswoxclientv3.utils.networking.NetworkingHelper
import com.dalpcorp.ubicar.wox1.R
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class TaskPrioritiesCallback (private val repository: AddTaskRepository) : Callback<GetTaskPrioritiesResponse> {
    /**
     * Transport errors such as a lost connection land here; the exception's localized message is
     * used when it has one.
     */
    override fun onFailure(call: Call<GetTaskPrioritiesResponse>, t: Throwable) {
        repository.viewModel.setGlobalError(t.localizedMessage ?: repository.app.getString(
            R.string.errorHappened
        ))
    }

    override fun onResponse(
        call: Call<GetTaskPrioritiesResponse>,
        response: Response<GetTaskPrioritiesResponse>
    ) {
        if (response.isSuccessful) {
            response.body()?.let {
                // Only the items of the response are handed on. A null body leads to the HTTP
                // status message being reported as the error.
                repository.viewModel.setTaskPriorities(it.items)
            } ?: repository.viewModel.setGlobalError(response.message())
        } else {
            if (response.errorBody() != null){
                repository.viewModel.setGlobalError(NetworkingHelper.handleErrorBody(response.errorBody()!!))
            } else
                repository.viewModel.setGlobalError(repository.app.getString(
                    R.string.errorHappened
                ))
        }
    }
}
