/*
 * Shows a history route as rows of drives and stops. The owner passes Trip objects through
 * setData. Each row shows its status label, its start–end period and its details, and a tap passes
 * that Trip to click. A status equal to ObjectHistoryListAdapter.STATUS_DRIVE is labelled as a
 * drive, and any other status is labelled as a stop.
 */
package android.gpswox.com.gpswoxclientv3.utils.adapters

import android.content.Context
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.object_history.list.ObjectHistoryListAdapter
import android.gpswox.com.gpswoxclientv3.models.history.Trip
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dalpcorp.ubicar.wox1.R

/** The route's drives and stops in order; context gives the texts in the app's language. */
class HistoryTimelineAdapter(private val click: (Trip) -> Unit, private val context: Context) :
    RecyclerView.Adapter<HistoryTimelineAdapter.ViewHolder>() {
    private var items: List<Trip> = emptyList()

    /**
     * Replaces the list reference and redraws every row, because no per-item diff is computed.
     */
    fun setData(list: List<Trip>) {
        items = list
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_history_timeline, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) = holder.bind(items[position])

    override fun getItemCount(): Int = items.size

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The listener is set again on each bind because recycled holders show a different Trip
         * each time.
         */
        fun bind(trip: Trip) {
            itemView.setOnClickListener { click(trip) }
            val drive = trip.status == ObjectHistoryListAdapter.STATUS_DRIVE
            itemView.findViewById<TextView>(R.id.tvTimelineStatus).text =
                context.getString(if (drive) R.string.history_drive else R.string.history_stop)
            // A missing end time leaves the period as, for example, "08:10 - ".
            itemView.findViewById<TextView>(R.id.tvTimelinePeriod).text = "${trip.startDateTime.orEmpty()} - ${trip.endDateTime.orEmpty()}"
            // Distance is a Double, so a 25 min drive of 12.0 shows "25 min, 12.0 km", while stops
            // show only their time.
            itemView.findViewById<TextView>(R.id.tvTimelineDetails).text = if (drive) "${trip.time}, ${trip.distance} km" else trip.time
        }
    }
}
