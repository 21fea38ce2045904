/*
 * Shows a fixed list of sharing durations, in minutes, as RecyclerView rows. Each row shows its
 * label from toDisplayDuration, and a tap passes its minutes to itemClickListener. The value -1
 * stands for a permanent share and is shown as "Permanente", while any other value reads as "N
 * min".
 */
package android.gpswox.com.gpswoxclientv3.sharing

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.dalpcorp.ubicar.wox1.R

class DurationListAdapter(
        private val itemClickListener: (Int) -> Unit,
) : RecyclerView.Adapter<DurationListAdapter.DurationListItemViewHolder>() {

    private val durationMinuteList: ArrayList<Int> = arrayListOf(
            -1, 1, 2, 3, 5, 6, 7, 8, 9, 10, 15, 30, 60, 120, 180
    )

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DurationListItemViewHolder =
            DurationListItemViewHolder(LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_share_link_duration, parent, false))

    override fun onBindViewHolder(holder: DurationListItemViewHolder, position: Int) {
        // The position indexes the fixed list directly, so getItemCount must keep returning that
        // list's size.
        val minutes = durationMinuteList[position]
        (holder.itemView as TextView).text = toDisplayDuration(minutes)
        // The listener is set again on every bind, so a recycled row reports its new minutes
        // rather than the ones from its earlier position.
        holder.itemView.setOnClickListener {
            itemClickListener(minutes)
        }
    }

    override fun getItemCount(): Int = durationMinuteList.size

    fun toDisplayDuration(duration: Int) =
            if (duration == -1) "Permanente" else "$duration min"

    class DurationListItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
