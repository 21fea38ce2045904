/*
 * Shows the device group titles from the shared view model in a plain list. A tap narrows the
 * devices list to that group and asks the main screen to open the devices page.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.devices_groups.views

import android.gpswox.com.gpswoxclientv3.mainScreen.viewsModels.MainFragmentsSharedViewModel
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import com.dalpcorp.ubicar.wox1.R
import kotlinx.android.synthetic.main.fragment_devices_groups.*

/** The device groups; a tap lists that group's devices. */
class DevicesGroupsFragment : Fragment() {

    companion object {
        fun newInstance() = DevicesGroupsFragment()
    }

    private val sharedViewModel: MainFragmentsSharedViewModel by activityViewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_devices_groups, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val adapter = ArrayAdapter<String>(requireContext(), android.R.layout.simple_list_item_1)
        lvDevicesGroups.adapter = adapter
        // The row position indexes the view model's current group list, which is in the same order
        // as the titles; with no list loaded, null is passed and all devices stay shown.
        lvDevicesGroups.setOnItemClickListener { _, _, position, _ ->
            sharedViewModel.showGroupDevices(sharedViewModel.observeDevicesGroups().value?.get(position))
        }
        sharedViewModel.observeDevicesGroups().observe(viewLifecycleOwner, Observer { groups ->
            adapter.clear()
            adapter.addAll(groups.map { it.title })
        })
    }
}
