/*
 * Holds the add-task form's state. On creation it asks the repository for the form's choices. The
 * repository's callbacks hand results back through the setters, which publish them as LiveData for
 * the activity.
 */
package com.aldevio.android.Tasks.addTask

import android.app.Application
import android.gpswox.com.gpswoxclientv3.models.devices.Device
import android.gpswox.com.gpswoxclientv3.models.tasks.TaskData
import android.gpswox.com.gpswoxclientv3.models.tasks.responses.TaskOption
import android.gpswox.com.gpswoxclientv3.utils.networking.NetworkingHelper
import android.gpswox.com.gpswoxclientv3.widget.SingleLiveEvent
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.dalpcorp.ubicar.wox1.R

class AddTaskViewModel(app: Application) : AndroidViewModel(app) {
    private val repository = AddTaskRepository(app, this)
    val devices = MutableLiveData<List<Device>>()
    val statuses = MutableLiveData<List<TaskOption>>()
    val priorities = MutableLiveData<List<TaskOption>>()
    /**
     * These are single events, so a save result or an error is delivered once even if the screen
     * starts observing again.
     */
    val savedTask = SingleLiveEvent<TaskData>()
    val globalError = SingleLiveEvent<String>()

    init {
        repository.loadFormData()
    }

    fun setDevicesList(list: List<Device>) {
        devices.value = list
    }

    fun setTaskStatuses(list: List<TaskOption>) {
        statuses.value = list
    }

    fun setTaskPriorities(list: List<TaskOption>) {
        priorities.value = list
    }

    fun setSaveObject(task: TaskData) {
        savedTask.value = task
    }

    fun setGlobalError(message: String?) {
        // A null message becomes the app's generic errorHappened text. Any other message goes
        // through NetworkingHelper.getRightErrorMessage first.
        globalError.value = message?.let { NetworkingHelper.getRightErrorMessage(it) }
            ?: getApplication<Application>().getString(R.string.errorHappened)
    }

    fun saveTask(task: TaskData) = repository.saveTask(task)
}
