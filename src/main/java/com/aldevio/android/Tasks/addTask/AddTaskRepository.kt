/*
 * Starts the network calls behind the add-task form. Each callback receives this repository, and
 * its viewModel field lets the result reach the screen.
 */
package com.aldevio.android.Tasks.addTask

import android.app.Application
import android.gpswox.com.gpswoxclientv3.models.tasks.TaskData
import android.gpswox.com.gpswoxclientv3.utils.networking.NetworkingManager

class AddTaskRepository(val app: Application, val viewModel: AddTaskViewModel) {

    /** The devices, statuses and priorities the form offers. */
    fun loadFormData() {
        // The three requests run independently, so the spinners may fill in any order.
        NetworkingManager().getDevices().enqueue(DevicesListCallback(this))
        NetworkingManager().getTaskStatuses().enqueue(StatusesCallback(this))
        NetworkingManager().getTaskPriorities().enqueue(TaskPrioritiesCallback(this))
    }

    fun saveTask(task: TaskData) {
        NetworkingManager().saveTask(task).enqueue(SaveTaskCallback(this))
    }
}
