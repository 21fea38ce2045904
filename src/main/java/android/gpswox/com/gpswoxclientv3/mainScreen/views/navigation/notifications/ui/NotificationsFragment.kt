/*
 * Lists the events held by the shared main-screen view model and reports a tapped event as the
 * selected one, for whichever screen observes it. The list is requested again every time this view
 * is created.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.notifications.ui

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
import kotlinx.android.synthetic.main.fragment_notifications.*

/** All devices' events, in the notifications drawer; a tap selects the event. */
class NotificationsFragment : Fragment() {

    companion object {
        fun newInstance() = NotificationsFragment()
    }

    private val sharedViewModel: MainFragmentsSharedViewModel by activityViewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_notifications, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val adapter = NotificationsAdapter { sharedViewModel.setSelectedEvent(it) }
        rvNotifications.layoutManager = LinearLayoutManager(requireContext())
        rvNotifications.adapter = adapter
        // The observer is attached before the fetch, so it receives this request's list; a list
        // from an earlier fetch is shown right away.
        sharedViewModel.observeEvents().observe(viewLifecycleOwner, Observer { adapter.submitList(it) })
        sharedViewModel.fetchEvents()
    }
}
