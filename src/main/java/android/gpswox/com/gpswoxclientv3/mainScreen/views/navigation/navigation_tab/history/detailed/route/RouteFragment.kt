/*
 * Shows a history's timeline items in a vertical list, fed from a view model shared with the host
 * activity. The view is inflated and the adapter built in onCreateView, while the LiveData
 * observer is attached later in onActivityCreated, so the adapter already exists when the first
 * list arrives. Tapping a row stores that item in the shared view model and then navigates to the
 * history map fragment with ARG_SELECTED_ROUTE set to true.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.history.detailed.route

import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.history.detailed.HistoryDetailsViewModel
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.object_history.map.ObjectHistoryMap
import android.gpswox.com.gpswoxclientv3.utils.adapters.HistoryTimelineAdapter
import android.gpswox.com.gpswoxclientv3.utils.helpers.LanguageHelper
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.dalpcorp.ubicar.wox1.R

import kotlinx.android.synthetic.main.fragment_route.view.*

class RouteFragment : Fragment() {
    lateinit var adapter: HistoryTimelineAdapter
    // Scoped to the activity through activityViewModels, so other fragments of the same activity
    // that use it get this same instance.
    val sharedViewModel: HistoryDetailsViewModel by activityViewModels()
    private lateinit var rootView: View

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_route, container, false)
        initRc()
        return rootView
    }

    private fun initRc() {
        adapter = HistoryTimelineAdapter({
            // The selection is stored before navigating, so it is already set in the shared view
            // model when the map destination opens.
            sharedViewModel.selectedRouteItem(it)
            findNavController().navigate(R.id.historyMapFragment, bundleOf(ObjectHistoryMap.ARG_SELECTED_ROUTE to true))
        }, LanguageHelper.changeLang(context))
        rootView.rcHistoryTimeline.layoutManager =
                LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        rootView.rcHistoryTimeline.adapter = adapter
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setObservers()
    }

    private fun setObservers() {
        // Tied to viewLifecycleOwner, so updates stop when this view is destroyed and never reach
        // a stale rootView.
        sharedViewModel.observeItemsForTimeline().observe(viewLifecycleOwner, Observer { list ->
            if (list.isEmpty()) {
                rootView.tvNoEventsInThis.visibility = View.VISIBLE
            } else {
                rootView.tvNoEventsInThis.visibility = View.GONE
            }
            adapter.setData(list)
        })
    }
}
