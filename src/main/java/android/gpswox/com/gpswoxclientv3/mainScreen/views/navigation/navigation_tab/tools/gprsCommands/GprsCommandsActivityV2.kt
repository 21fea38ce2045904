/*
 * Lists the GPRS commands of one device and lets the user pick another device, send a command or
 * open its sensors. The device from the launch intent is written into
 * viewModel.selectedDeviceEvent, and each value of that event puts the device name on screen and
 * asks the view model for that device's commands. Fetched commands fill GprsCommandsAdapter, whose
 * hold-to-fire callback calls viewModel.fireCommand, and a successful send shows a toast. A device
 * picked in ObjectListActivity goes into the same event, so the name and command list are
 * refreshed the same way.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.tools.gprsCommands

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.gpswox.com.gpswoxclientv3.base.BaseActivity
import android.gpswox.com.gpswoxclientv3.mainScreen.objctlist.ObjectListActivity
import android.gpswox.com.gpswoxclientv3.models.devices.Device
import android.gpswox.com.gpswoxclientv3.utils.Constant
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.activity.viewModels
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.dalpcorp.ubicar.wox1.R
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton

class GprsCommandsActivityV2 : BaseActivity() {

    val viewModel: GprsCommandsViewModelV2 by viewModels()
    /**
     * The lambda reads viewModel only when a command fires, so building the adapter at
     * construction never touches the view model before onCreate.
     */
    val adapter = GprsCommandsAdapter(fireCommandEvent = { viewModel.fireCommand(it) })
    /**
     * Lazy because the intent is not available while the activity is being constructed;
     * Constant.getDevice is first called in onCreate.
     */
    private val argDevice by lazy { Constant.getDevice(intent) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gprs_commands_v2)
        supportActionBar?.title = getString(R.string.commands)
        val rvCommands = findViewById<RecyclerView>(com.smartgpsclient.guardiangpschile.R.id.rvCommands)

        rvCommands.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        rvCommands.adapter = adapter
        rvCommands.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))

        findViewById<View>(com.smartgpsclient.guardiangpschile.R.id.viewObjectSelect).setOnClickListener {
            // RQ_OBJECT_SELECT is the request code checked in onActivityResult.
            startActivityForResult(ObjectListActivity.getInstanceForResult(this), ObjectListActivity.RQ_OBJECT_SELECT)
        }
        findViewById<ExtendedFloatingActionButton>(com.smartgpsclient.guardiangpschile.R.id.btnSensor).setOnClickListener {
            // The device shown: the launch intent's, or the one picked later through the object
            // list.
            startActivity(SensorsActivity.getIntentByDevice(this, viewModel.selectedDeviceEvent.value))
        }

        // The value is set before observing, yet handleSelectedDevice still runs for it, since a
        // LiveData observer receives the latest value once the activity becomes active.
        viewModel.selectedDeviceEvent.value = argDevice
        viewModel.selectedDeviceEvent.observe(this, ::handleSelectedDevice)
        viewModel.fetchGprsCommandsEvent.observe(this, { handleSimpleResult(it) { commands -> adapter.setItems(commands) } })
        viewModel.fireGprsCommandEvent.observe(this, { handleSimpleResult(it) { makeToast(getString(R.string.success)) } })
    }

    /**
     * Runs for the initial device and for every later pick. fetchDeviceCommands takes no argument,
     * so which device it uses is up to the view model.
     */
    private fun handleSelectedDevice(device: Device) {
        findViewById<TextView>(com.smartgpsclient.guardiangpschile.R.id.tvObjectName).text = device.name
        viewModel.fetchDeviceCommands()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled pick, or a result for any other request code, leaves the selected device
        // unchanged.
        if (resultCode == Activity.RESULT_OK && requestCode == ObjectListActivity.RQ_OBJECT_SELECT) {
            viewModel.selectedDeviceEvent.value = Constant.getDevice(data)
        }
    }

    companion object {
        /**
         * Builds the launch intent with the device stored by Constant.putDevice, which argDevice
         * later reads back with Constant.getDevice.
         */
        fun getInstance(context: Context, device: Device): Intent {
            val intent = Intent(context, GprsCommandsActivityV2::class.java)
            Constant.putDevice(intent, device)
            return intent
        }
    }
}
