/*
 * Lists notification events in a RecyclerView, each row showing a description and icon chosen by
 * NotificationHelper plus the event time, with taps passed to the constructor's listener. Updates
 * go through ListAdapter.submitList, which diffs the new list against the old one on a background
 * thread using DIFF_CALLBACK.
 */
package android.gpswox.com.gpswoxclientv3.utils.adapters

import android.content.Context
import android.gpswox.com.gpswoxclientv3.models.notifications.Event
import android.gpswox.com.gpswoxclientv3.utils.helpers.NotificationHelper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.annotation.NonNull
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import com.dalpcorp.ubicar.wox1.R

import kotlinx.android.synthetic.main.item_notification.view.*

class NotificationsAdapter(private val listener: (Event) -> Unit) :
    ListAdapter<Event, NotificationsAdapter.ViewHolder>(DIFF_CALLBACK) {

    companion object {
        val DIFF_CALLBACK: DiffUtil.ItemCallback<Event> = object : DiffUtil.ItemCallback<Event>() {
            // Events are keyed only by their time string, so two events with equal times count as
            // the same row.
            override fun areItemsTheSame(oldItem: Event, newItem: Event): Boolean =
                    oldItem.time == newItem.time

            // Uses Event's equals, so any difference it detects causes a rebind.
            override fun areContentsTheSame(oldItem: Event, newItem: Event): Boolean =
                    oldItem == newItem
        }
    }

    @NonNull
    override fun onCreateViewHolder(@NonNull parent: ViewGroup, viewType: Int): NotificationsAdapter.ViewHolder {

        return ViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.item_notification, parent, false)
        )
    }

    override fun onBindViewHolder(@NonNull holder: NotificationsAdapter.ViewHolder, position: Int) {
        val currentItem = getItem(position)
        holder.bindData(currentItem, listener)
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        fun bindData(event: Event, listener: (Event) -> Unit) {

            // The click listener captures this event and is replaced on each bind for recycled
            // rows.
            itemView.setOnClickListener { listener(event) }
            itemView.tvNotificationTitle.text = getCorrectEventName(itemView.context, event)
            itemView.tvNotificationDate.text = getCorrectEventTime(event)
            itemView.ivNotifIcon.setImageResource(NotificationHelper.getRightDrawable(event))
        }

        private fun getCorrectEventName(context: Context, event: Event): CharSequence {
            return NotificationHelper.getNotificationDescription(context, event)
        }

        /**
         * Returns the stored time string unchanged; a null time leaves the date text empty.
         */
        private fun getCorrectEventTime(event: Event): String? {
            return event.time
        }
    }
}
