/*
 * Lists the events of the device selected in the activity-wide view model. Each value of the
 * selected device calls fetchDeviceEvents with its id, and each events list that comes back is
 * submitted to the adapter. A tapped event is stored as the selected event, which MapFragment
 * observes, and the bottom sheet of MainMapActivity is closed.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.views.deviceEvents

import android.gpswox.com.gpswoxclientv3.mainScreen.views.MainMapActivity
import android.gpswox.com.gpswoxclientv3.mainScreen.viewsModels.MainFragmentsSharedViewModel
import android.gpswox.com.gpswoxclientv3.utils.adapters.NotificationsAdapter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import com.dalpcorp.ubicar.wox1.R
import kotlinx.android.synthetic.main.fragment_device_events.*

/** The selected device's events; a tap shows the event on the map. */
class DeviceEventsFragment : Fragment() {

    companion object {
        fun newInstance() = DeviceEventsFragment()
    }

    // Scoped to the activity, so the map and the other panels see the same selection.
    private val sharedViewModel: MainFragmentsSharedViewModel by activityViewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_device_events, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // This fragment must be hosted by MainMapActivity, because the tap handler casts to it.
        val adapter = NotificationsAdapter { event ->
            sharedViewModel.setSelectedEvent(event)
            (requireActivity() as MainMapActivity).closeBottomSheet()
        }
        rvDeviceEvents.layoutManager = LinearLayoutManager(requireContext())
        rvDeviceEvents.adapter = adapter
        // Each value fetches again, even a repeated one for the same device; a null selection
        // leaves the list as it is.
        sharedViewModel.observeSelectedDevice().observe(viewLifecycleOwner, Observer { device ->
            device?.let { sharedViewModel.fetchDeviceEvents(it.id) }
        })
        sharedViewModel.observeDeviceEvents().observe(viewLifecycleOwner, Observer { adapter.submitList(it) })
    }
}
