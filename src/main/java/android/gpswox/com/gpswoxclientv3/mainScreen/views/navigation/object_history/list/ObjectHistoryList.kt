/*
 * Shows a device's history as a list of points, reading from a HistoryViewModel shared with the
 * host activity. Each emission of the view model's history LiveData goes through observeData,
 * which toggles the loading state, rebuilds the adapter's contents from the grouped response and
 * fills the summary fields. Points are flattened out of their groups, stamped with their group's
 * status and de-duplicated before reaching ObjectHistoryListAdapter. Tapping a row hands the
 * point's coordinates to the Google Maps app in Street View mode.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.object_history.list

import android.content.Intent
import android.gpswox.com.gpswoxclientv3.base.BaseFragment
import android.gpswox.com.gpswoxclientv3.base.Result
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.object_history.HistoryViewModel
import android.gpswox.com.gpswoxclientv3.models.history.HistoryResponse
import android.gpswox.com.gpswoxclientv3.models.history.ItemX
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.LinearLayoutManager

import com.dalpcorp.ubicar.wox1.R
import com.hovrcarpool.hovrandroid.base.BaseRecyclerAdapter

import kotlinx.android.synthetic.main.fragment_object_history_list.*

class ObjectHistoryList : BaseFragment(), BaseRecyclerAdapter.RecyclerClick<ItemX> {

    // Scoped to the activity, so other screens using the same HistoryViewModel see and feed the
    // same history data.
    private val mSharedViewModel: HistoryViewModel by activityViewModels()
    private val adapter = ObjectHistoryListAdapter()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_object_history_list, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        rvObjectHistoryList.layoutManager = LinearLayoutManager(activity)
        rvObjectHistoryList.adapter = adapter
        adapter.setOnItemClickListener(this)
        // Observing with viewLifecycleOwner ties the subscription to the view, so no update
        // reaches the synthetic view references after the view is destroyed.
        mSharedViewModel.mHistoryData.observe(viewLifecycleOwner) { result ->
            observeData(result)
        }
    }

    private fun observeData(result: Result<HistoryResponse?>) {
        hideLoading()
        // Loading is hidden and the list cleared on every emission, so a Loading result shows only
        // the spinner and a Failure leaves the list empty.
        adapter.clear()
        when (result) {
            is Result.Loading -> {
                showLoading()
            }
            is Result.Success -> {
                val items = ArrayList<ItemX>()
                // The status is read from each group and written onto every point in it, mutating
                // the response's ItemX objects; the adapter labels and colours rows by that field.
                result.data?.items?.forEach { group ->
                    val status = group.status
                    group.items.forEach { point ->
                        point.status = status
                        items.add(point)
                    }
                }
                val firstItem = items.firstOrNull()
                val lastItem = items.lastOrNull()

                // The first and last points are kept as-is; only the points between them are filtered
                firstItem?.let {
                    items.remove(it)
                }

                lastItem?.let {
                    items.remove(it)
                }

                // Points without a position are dropped, then duplicates are removed keeping the
                // first occurrence. For example, points A at 10:00, A at 10:00, A at 10:01 and B
                // at 10:02 become A 10:00, A 10:01 and B 10:02 after the rawTime pass, then A
                // 10:00 and B 10:02 after the position pass.
                val filteredItems = items.filter { it.position != null }.distinctBy { it.rawTime }.distinctBy { it.position }.toCollection(ArrayList())

                // Inserting at index 0 and appending at the end puts the endpoints back around the
                // filtered middle, even if they have no position or repeat one.
                firstItem?.let {
                    filteredItems.add(0, firstItem)
                }
                lastItem?.let {
                    filteredItems.add(lastItem)
                }

                adapter.addAll(filteredItems)
                // When data is null, updateUI does nothing and the summary fields keep their
                // previous text.
                updateUI(result.data)
            }
            is Result.Failure -> {
                Toast.makeText(activity, result.message.message, Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun updateUI(data: HistoryResponse?) {
        data?.let {
            tvDeviceName.text = it.device.name
            tvMoveDuration.text = it.moveDuration
            tvStopDuration.text = it.stopDuration
            tvDistanceSum.text = it.distanceSum
        }
    }

    override fun onItemClick(position: Int, item: ItemX) {
        try {
            // Builds a google.streetview URI from the point's latitude and longitude, and
            // setPackage restricts the intent to the Google Maps app so no other app handles it.
            val gmmIntentUri = Uri.parse("google.streetview:cbll=${item.lat},${item.lng}")
            val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
            mapIntent.setPackage("com.google.android.apps.maps")
            startActivity(mapIntent)
        } catch (ex: Exception) {
            // If Google Maps is not installed, startActivity throws and the user gets this toast
            // instead of a crash.
            makeToast("GOOGLE_MAP_NOT_FOUND")
            ex.printStackTrace()
        }
    }
}
