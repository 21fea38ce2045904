/*
 * Renders a list of Trip records as a vertical timeline in a RecyclerView, with a driving row or a
 * stop row chosen from each record's status. addAll swaps in the whole list and redraws it.
 * getItemViewType maps each status to a row type, onCreateViewHolder inflates the matching layout,
 * and onBindViewHolder fills it and sends row taps to onItemClick. Both holders hide the connector
 * above the first row and below the last, so the timeline line ends at the outer rows.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.object_history.trips

import android.content.Context
import android.gpswox.com.gpswoxclientv3.base.BaseViewHolder
import android.gpswox.com.gpswoxclientv3.base.setVisibility
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.object_history.list.ObjectHistoryListAdapter
import android.gpswox.com.gpswoxclientv3.models.history.Trip
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import com.dalpcorp.ubicar.wox1.R
import com.smartgpsclient.guardiangpschile.R as GuardianR

import java.text.SimpleDateFormat
import java.util.Locale

class HistoryTripAdapter(private val context: Context): RecyclerView.Adapter<BaseViewHolder<*>>() {

    /**
     * Replaced as a whole by addAll, and every position lookup in this adapter indexes into it.
     */
    var listOfTrips = arrayListOf<Trip>()
    /**
     * Receives the tapped row's Trip, and while it is null taps do nothing.
     */
    var onItemClick : ((Trip)-> Unit)? = null

    companion object {
        /**
         * These codes only link getItemViewType to onCreateViewHolder: STATUS_DRIVE becomes 1 and
         * inflates item_history_trip, while STATUS_STOP becomes 0 and inflates item_history_stop.
         */
        private const val TYPE_TRIP = 1
        private const val TYPE_STOP = 0
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<*> {
        return when (viewType) {
            TYPE_STOP -> StopViewHolder(LayoutInflater.from(context).inflate(R.layout.item_history_stop, parent, false))
            TYPE_TRIP -> TripViewHolder(LayoutInflater.from(context).inflate(R.layout.item_history_trip, parent, false))
            else -> throw IllegalArgumentException("Invalid view type")
        }
    }

    override fun onBindViewHolder(holder: BaseViewHolder<*>, position: Int) {
        // The listener is set again on every bind, so a recycled row does not keep the click
        // target of the item it showed before.
        holder.itemView.setOnClickListener { onItemClick?.invoke(listOfTrips[position]) }

        when(holder){
            is TripViewHolder -> holder.bind(listOfTrips[position])
            is StopViewHolder -> holder.bind(listOfTrips[position])
            else -> throw IllegalArgumentException()
        }

    }

    override fun getItemCount() = listOfTrips.size

    /**
     * Any status other than the two list-adapter constants throws, so the list may hold only
     * driving and stop records.
     */
    override fun getItemViewType(position: Int): Int {
        return when (listOfTrips[position].status) {
            ObjectHistoryListAdapter.STATUS_DRIVE -> TYPE_TRIP
            ObjectHistoryListAdapter.STATUS_STOP -> TYPE_STOP
            else -> throw IllegalArgumentException("Invalid type of data $position")
        }
    }


    inner class TripViewHolder(itemView: View) : BaseViewHolder<Trip>(itemView){

        /**
         * Holds the trip most recently bound to this holder, and nothing in this file reads it.
         */
        var item : Trip? = null

        override fun bind(trip: Trip) {
            item = trip
            // setVisibility gets false only for the top line of the first row and the bottom line
            // of the last row. With three trips, row 0 drops its top line and row 2 drops its
            // bottom line, and a single trip drops both.
            itemView.findViewById<View>(GuardianR.id.lineTop).setVisibility(adapterPosition != 0)
            itemView.findViewById<View>(GuardianR.id.lineBottom).setVisibility(adapterPosition != listOfTrips.size-1)
            itemView.findViewById<TextView>(GuardianR.id.tvDuration).text = trip.time

            itemView.findViewById<AppCompatTextView>(GuardianR.id.tvDistance).text = "${trip.distance} km"

            // The start and end stamps are parsed with the pattern dd-MM-yyyy HH:mm:s and shown
            // again as a dd.MM date label and an HH:mm time label, so the seconds are not shown.
            // If parse returns null, those labels keep their previous text.
            val df = SimpleDateFormat("dd-MM-yyyy HH:mm:s", Locale.ENGLISH)
            val startDate = df.parse(trip.startDateTime)
            startDate?.let {
                val timeFormat = SimpleDateFormat("HH:mm",Locale.ENGLISH)
                val time = timeFormat.format(it)

                val dateFormat = SimpleDateFormat("dd.MM",Locale.ENGLISH)
                val date = dateFormat.format(it)

                itemView.findViewById<AppCompatTextView>(GuardianR.id.tvStartDate).text = date
                itemView.findViewById<AppCompatTextView>(GuardianR.id.tvStartTime).text = time
            }
            val dfEnd = SimpleDateFormat("dd-MM-yyyy HH:mm:s", Locale.ENGLISH)
            val dateEnd = dfEnd.parse(trip.endDateTime)
            dateEnd?.let {
                val timeFormat = SimpleDateFormat("HH:mm",Locale.ENGLISH)
                val time = timeFormat.format(it)

                val dateFormat = SimpleDateFormat("dd.MM",Locale.ENGLISH)
                val date = dateFormat.format(it)

                itemView.findViewById<AppCompatTextView>(GuardianR.id.tvEndDate).text = date
                itemView.findViewById<AppCompatTextView>(GuardianR.id.tvEndTime).text = time
            }

            try {
                // A blank address or the literal "-" shows "-", and any exception raised while
                // checking falls back to the same placeholder.
                if(trip.startLocation.isNotBlank() && trip.startLocation != "-"){
                    itemView.findViewById<TextView>(GuardianR.id.tvStartLocation).text = trip.startLocation
                }else{
                    // No usable address; show a placeholder
                    itemView.findViewById<TextView>(GuardianR.id.tvStartLocation).text = "-"
                }

            } catch (e: Exception) {
                itemView.findViewById<TextView>(GuardianR.id.tvStartLocation).text = "-"
            }

            try {
                if(trip.endLocation.isNotBlank() && trip.endLocation != "-"){
                    itemView.findViewById<AppCompatTextView>(GuardianR.id.tvEndLocation).text = trip.endLocation
                }else{
                    // No usable address; show a placeholder
                    itemView.findViewById<AppCompatTextView>(GuardianR.id.tvEndLocation).text = "-"
                }

            } catch (e: Exception) {
                itemView.findViewById<AppCompatTextView>(GuardianR.id.tvEndLocation).text = "-"
            }
        }
    }


    inner class StopViewHolder(itemView: View) : BaseViewHolder<Trip>(itemView) {
        override fun bind(trip: Trip) {
            // Uses the same first and last row rule as the trip row, applied to the stop layout's
            // own connector views.
            itemView.findViewById<View>(GuardianR.id.lineTopStop).setVisibility(adapterPosition != 0)
            itemView.findViewById<View>(GuardianR.id.lineBottomStop).setVisibility(adapterPosition != listOfTrips.size-1)
            itemView.findViewById<TextView>(GuardianR.id.tvDuration).text = trip.time

            try {
                // A stop has one place, taken from startLocation, with the same fallback as trip
                // rows for a blank value or "-".
                if(trip.startLocation.isNotBlank() && trip.startLocation != "-"){
                    itemView.findViewById<TextView>(GuardianR.id.tvStopLocation).text = trip.startLocation
                }else{
                    // No usable address; show a placeholder
                    itemView.findViewById<TextView>(GuardianR.id.tvStopLocation).text = "-"
                }

            } catch (e: Exception) {
                itemView.findViewById<TextView>(GuardianR.id.tvStopLocation).text = "-"
            }
        }
    }

    /**
     * Keeps the caller's list object itself rather than a copy, then notifyDataSetChanged rebinds
     * every visible row.
     */
    fun addAll(data: ArrayList<Trip>) {
        listOfTrips = data
        notifyDataSetChanged()
    }
}
