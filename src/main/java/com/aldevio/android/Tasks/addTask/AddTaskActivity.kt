/*
 * Shows a form for a new task. The view model loads devices, statuses and priorities into three
 * spinners, and the save button packs every field into a TaskData for the view model to send. The
 * screen only reacts to LiveData. The loading dialog shown on save is hidden by either the error
 * event or the saved event, and a saved event also closes the screen.
 */
package com.aldevio.android.Tasks.addTask

import android.gpswox.com.gpswoxclientv3.base.BaseActivity
import android.gpswox.com.gpswoxclientv3.models.tasks.TaskData
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Spinner
import androidx.activity.viewModels
import androidx.lifecycle.Observer
import com.dalpcorp.ubicar.wox1.R
import kotlinx.android.synthetic.main.activity_add_task.*

class AddTaskActivity : BaseActivity() {
    private val viewModel: AddTaskViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_task)
        setTitle(R.string.add_task)

        // Spinner rows keep the list order, so a selected position indexes straight back into the
        // same list when saving.
        viewModel.devices.observe(this, Observer { list -> spDevice.setTitles(list.map { it.name }) })
        viewModel.statuses.observe(this, Observer { list -> spStatus.setTitles(list.map { it.title }) })
        viewModel.priorities.observe(this, Observer { list -> spPriority.setTitles(list.map { it.title }) })
        viewModel.globalError.observe(this, Observer {
            hideLoading()
            makeToast(it)
        })
        // savedTask is a SingleLiveEvent, so an observer attached again after rotation does not
        // repeat the toast or finish the screen a second time.
        viewModel.savedTask.observe(this, Observer {
            hideLoading()
            makeToast(getString(R.string.task_saved))
            finish()
        })
        btnSave.setOnClickListener { saveTask() }
    }

    private fun Spinner.setTitles(titles: List<String?>) {
        adapter = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, titles)
    }

    private fun saveTask() {
        showLoading()
        // An id falls back to 0 when its list has not loaded or nothing is selected: a position of
        // -1 gives null from getOrNull, and the elvis turns that into 0.
        viewModel.saveTask(TaskData(
            device_id = viewModel.devices.value?.getOrNull(spDevice.selectedItemPosition)?.id ?: 0,
            title = etTitle.text.toString(),
            comment = etComment.text.toString(),
            status = viewModel.statuses.value?.getOrNull(spStatus.selectedItemPosition)?.id ?: 0,
            priority = viewModel.priorities.value?.getOrNull(spPriority.selectedItemPosition)?.id ?: 0,
            pickup_address = etPickupAddress.text.toString(),
            pickup_time_from = etPickupTimeFrom.text.toString(),
            pickup_time_to = etPickupTimeTo.text.toString(),
            delivery_address = etDeliveryAddress.text.toString(),
            delivery_time_from = etDeliveryTimeFrom.text.toString(),
            delivery_time_to = etDeliveryTimeTo.text.toString()
        ))
    }
}
