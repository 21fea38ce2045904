/*
 * Binds history points to list rows, drawing each one as a step on a coloured timeline. Each row
 * shows its index, speed, time and address. When an address is missing or "-", it is looked up
 * from the coordinates in a coroutine and written back into the item, and the row is then redrawn.
 * The status that ObjectHistoryList copies onto each point picks the row's marker, line, badge
 * letter and colour, and a badge appears only where the status changes from the previous row.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.object_history.list

import android.gpswox.com.gpswoxclientv3.models.history.ItemX
import android.view.View

import androidx.core.content.ContextCompat

import com.dalpcorp.ubicar.wox1.R
import com.hovrcarpool.hovrandroid.base.BaseRecyclerAdapter
import com.vts.flitrack.vts.extra.LocationUtility

import kotlinx.android.synthetic.main.item_object_history.view.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ObjectHistoryListAdapter : BaseRecyclerAdapter<ItemX>() {
    /**
     * Status codes compared with ItemX.status: start and end draw their own markers, while every
     * other code draws the continuing line.
     */
    companion object {
        const val STATUS_DRIVE = 1
        const val STATUS_STOP = 2
        const val STATUS_START = 3
        const val STATUS_END = 4
        const val STATUS_EVENT = 5
    }

    override fun getContentLayoutResId(): Int = R.layout.item_object_history

    override fun populateItem(itemView: View, item: ItemX, position: Int) {

        // Rows are numbered from 1, not from the zero-based adapter position.
        itemView.tvNumber.text = "${position + 1}"

        itemView.tvSpeed.text = "${item.speed} km/h"

        itemView.tvDateTime.text = item.time

        // Cleared before any lookup, so a recycled row never shows the previous item's address
        // while the new one resolves.
        itemView.tvLocation.text = ""

        try {
            if (item.location.isNullOrBlank() || item.location == "-") {
                // Resolve the address from the coordinates in the background, then refresh the row
                GlobalScope.launch {
                    val address = withContext(Dispatchers.IO) {
                        item.position?.let {
                            LocationUtility.getLocationFromGoogleUsingLatLng(context, it.latitude, it.longitude, "")
                        }
                    }
                    withContext(Dispatchers.Main) {
                        if (!address.isNullOrBlank()) {
                            item.location = address
                            notifyItemChanged(position)
                        }
                    }
                }
            } else {
                itemView.tvLocation.text = item.location
            }
        } catch (ex: Exception) {
            itemView.tvLocation.text = "-"
        }

        itemView.tvEventStatus.text = getNameBasedOnStatus(item.status)

        // Every marker is reset first because row views are recycled and would otherwise keep the
        // visibility set for an earlier item.
        itemView.groupStart.visibility = View.INVISIBLE
        itemView.groupEnd.visibility = View.INVISIBLE
        itemView.lineContinue.visibility = View.INVISIBLE

        when (item.status) {
            STATUS_START -> {
                itemView.groupStart.visibility = View.VISIBLE
            }
            STATUS_END -> {
                itemView.groupEnd.visibility = View.VISIBLE
            }
            else -> {
                itemView.lineContinue.visibility = View.VISIBLE
            }
        }

        val color = ContextCompat.getColor(context, getColorBasedOnStatus(item.status))
        itemView.tvEventStatus.background.setTint(color)
        itemView.lineContinue.setBackgroundColor(color)

        // The badge is hidden when the status repeats the previous row's, and it is always hidden
        // on start and end rows. For example, statuses 3,1,1,2,4 show badges only on the second
        // and fourth rows.
        if ((position > 0 && item.status == getItemAtPosition(position - 1).status) || item.status == STATUS_START || item.status == STATUS_END) {
            itemView.tvEventStatus.visibility = View.INVISIBLE
        }else {
            itemView.tvEventStatus.visibility = View.VISIBLE
        }

    }

    /**
     * Start, end and unknown codes map to an empty label.
     */
    private fun getNameBasedOnStatus(status: Int) = when (status) {
        STATUS_DRIVE -> {
            "D"
        }
        STATUS_STOP -> {
            "P"
        }
        STATUS_EVENT -> {
            "E"
        }
        else -> {
            ""
        }
    }

    /**
     * Drive is green, stop is red, and every other status, including start, end and event, uses
     * the accent colour.
     */
    private fun getColorBasedOnStatus(status: Int) = when (status) {
        STATUS_DRIVE -> {
            R.color.material_green500
        }
        STATUS_STOP -> {
            R.color.material_red500
        }
        else -> {
            R.color.colorAccent
        }
    }

}
