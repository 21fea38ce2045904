/*
 * Handles the response to a save-task request. A successful body is passed to the view model as
 * the saved object. Network failures, empty bodies and error responses all end up as one global
 * error message.
 */
package com.aldevio.android.Tasks.addTask

import android.gpswox.com.gpswoxclientv3.models.tasks.TaskData
import android.gpswox.com.gpswoxclientv3.utils.networking.NetworkingHelper
import com.dalpcorp.ubicar.wox1.R
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SaveTaskCallback (private val repository: AddTaskRepository) : Callback<TaskData> {
    /**
     * When the exception has no localized message, the generic error string is used instead.
     */
    override fun onFailure(call: Call<TaskData>, t: Throwable) {
        repository.viewModel.setGlobalError(t.localizedMessage ?: repository.app.getString(
            R.string.errorHappened))
    }

    override fun onResponse(call: Call<TaskData>, response: Response<TaskData>) {
        if (response.isSuccessful) {
            // A successful response with a null body falls through to the elvis branch and reports
            // the HTTP status message.
            response.body()?.let {
                repository.viewModel.setSaveObject(it)
            } ?: repository.viewModel.setGlobalError(response.message())
        } else {
            if (response.errorBody() != null){
                repository.viewModel.setGlobalError(NetworkingHelper.handleErrorBody(response.errorBody()!!))
            } else
            repository.viewModel.setGlobalError(repository.app.getString(
                R.string.errorHappened))
        }
    }
}
