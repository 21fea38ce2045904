/*
 * Lists the devices from the shared main-screen view model, narrowed to the chosen group when one
 * is set. A row tap selects that device, brings back the bottom navigation and closes the drawers.
 * The pencil opens the add/edit screen with the device as JSON under "edit_device_extra", and the
 * add button opens it with no device. A label above the list names the chosen group.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.devices.views

import android.content.Intent
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.devices.add_edit_device.AddEditObjectActivity
import android.gpswox.com.gpswoxclientv3.mainScreen.viewsModels.MainFragmentsSharedViewModel
import android.gpswox.com.gpswoxclientv3.models.devices.Device
import android.gpswox.com.gpswoxclientv3.utils.helpers.OthersHelpers
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dalpcorp.ubicar.wox1.R
import com.google.gson.Gson
import kotlinx.android.synthetic.main.fragment_devices.*
import kotlinx.android.synthetic.main.item_device.view.*

/** The devices (of the chosen group, if any): a tap shows one on the map, its pencil edits it, the button adds one. */
class DevicesFragment : Fragment() {

    companion object {
        fun newInstance() = DevicesFragment()
    }

    // Scoped to the activity, so this list shares the selection, group filter and device list with
    // the other main-screen fragments.
    private val sharedViewModel: MainFragmentsSharedViewModel by activityViewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_devices, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val adapter = DevicesAdapter({ device ->
            sharedViewModel.setSelectedDevice(device)
            sharedViewModel.showBottomNavigation(true)
            sharedViewModel.closeDrawers()
        }, { device ->
            startActivity(Intent(requireContext(), AddEditObjectActivity::class.java).putExtra("edit_device_extra", Gson().toJson(device)))
        })
        rvDevices.layoutManager = LinearLayoutManager(requireContext())
        rvDevices.adapter = adapter
        fabAddDevice.setOnClickListener { startActivity(Intent(requireContext(), AddEditObjectActivity::class.java)) }
        // The chosen group's name stands above its devices; tapping it shows all devices again.
        tvGroupFilter.setOnClickListener { sharedViewModel.showGroupDevices(null) }
        // The label is shown only while a group is chosen.
        sharedViewModel.observeSelectedGroup().observe(viewLifecycleOwner, Observer { group ->
            tvGroupFilter.visibility = if (group == null) View.GONE else View.VISIBLE
            tvGroupFilter.text = getString(R.string.devices_group_filter, group?.title)
        })
        // Each new list, already filtered by group in the view model, replaces the adapter's list
        // whole.
        sharedViewModel.observeDevicesList().observe(viewLifecycleOwner, Observer { adapter.devices = it })
    }

    private class DevicesAdapter(private val onClick: (Device) -> Unit, private val onEdit: (Device) -> Unit) :
        RecyclerView.Adapter<DevicesAdapter.Holder>() {

        /**
         * Setting a list redraws every row; there is no diffing, so each device refresh rebinds
         * all rows.
         */
        var devices: List<Device> = emptyList()
            set(value) {
                field = value
                notifyDataSetChanged()
            }

        class Holder(view: View) : RecyclerView.ViewHolder(view)

        override fun getItemCount() = devices.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_device, parent, false))

        /**
         * Listeners are set again on every bind so they capture the device now at this position,
         * not one from an earlier list.
         */
        override fun onBindViewHolder(holder: Holder, position: Int) {
            val device = devices[position]
            with(holder.itemView) {
                tvDeviceName.text = device.name
                tvDeviceTime.text = device.time
                viewDeviceStatus.setBackgroundColor(OthersHelpers.getDeviceStatusColor(context, device))
                setOnClickListener { onClick(device) }
                ivEditDevice.setOnClickListener { onEdit(device) }
            }
        }
    }
}
