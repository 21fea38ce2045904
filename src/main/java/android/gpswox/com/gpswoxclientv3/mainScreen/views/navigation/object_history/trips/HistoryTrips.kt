/*
 * Lists the trips held by the activity-scoped HistoryViewModel and opens TripInfoDialog for the
 * tapped one. The adapter is created first, then the trip LiveData is observed, so every emitted
 * list goes straight into it.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.object_history.trips

import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.object_history.HistoryViewModel
import android.gpswox.com.gpswoxclientv3.models.history.Trip
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.RecyclerView
import com.dalpcorp.ubicar.wox1.R

class HistoryTrips : Fragment(R.layout.fragment_history_trips) {

    lateinit var adapter: HistoryTripAdapter
    private val mSharedViewModel: HistoryViewModel by activityViewModels()

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        adapter = HistoryTripAdapter(requireContext())
        view!!.findViewById<RecyclerView>(com.smartgpsclient.guardiangpschile.R.id.rvTrips).adapter = adapter

        mSharedViewModel.mTripList.observe(viewLifecycleOwner) {
            showTrips(it)
        }

        // mSelectedTrip is set before the dialog is shown because the dialog reads that shared
        // value to build both its list and its map.
        adapter.onItemClick = {
            mSharedViewModel.mSelectedTrip.value = it.item
            TripInfoDialog().show(childFragmentManager, "TripInfo")
        }
    }

    private fun showTrips(data: ArrayList<Trip>?) {
        // A null trip list is ignored and leaves the adapter unchanged.
        data?.let { adapter.addAll(it) }
    }
}
