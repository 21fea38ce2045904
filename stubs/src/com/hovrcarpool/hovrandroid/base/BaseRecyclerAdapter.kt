// Stand-in for an outside BaseRecyclerAdapter: a RecyclerView adapter over a list that inflates
// getContentLayoutResId() per row, binds it through populateItem, reports row taps and filters by text.
package com.hovrcarpool.hovrandroid.base

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import androidx.recyclerview.widget.RecyclerView
import com.google.maps.android.clustering.ClusterItem

abstract class BaseRecyclerAdapter<T> : RecyclerView.Adapter<BaseRecyclerAdapter.ViewHolder>(), Filterable {

    interface RecyclerClick<T> {
        fun onItemClick(position: Int, item: T)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    lateinit var context: Context
    private val allItems = ArrayList<T>()
    private var items: List<T> = allItems
    private var query: CharSequence = ""
    private var clickListener: RecyclerClick<T>? = null
    private var filterConsumer: ((List<T>) -> Unit)? = null

    abstract fun getContentLayoutResId(): Int

    abstract fun populateItem(itemView: View, item: T, position: Int)

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        context = recyclerView.context
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(parent.context).inflate(getContentLayoutResId(), parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        populateItem(holder.itemView, items[position], position)
        holder.itemView.setOnClickListener {
            val at = holder.bindingAdapterPosition
            if (at != RecyclerView.NO_POSITION) clickListener?.onItemClick(at, items[at])
        }
    }

    override fun getItemCount() = items.size

    fun getItemAtPosition(position: Int): T = items[position]

    fun addAll(list: List<T>) {
        allItems.addAll(list)
        items = matching(query)
        notifyDataSetChanged()
    }

    fun setItems(list: List<T>) {
        allItems.clear()
        addAll(list)
    }

    fun clear() {
        allItems.clear()
        items = allItems
        notifyDataSetChanged()
    }

    fun setOnItemClickListener(listener: RecyclerClick<T>) {
        clickListener = listener
    }

    /** [consumer] gets the rows shown after each filtering. */
    fun setFilterConsumer(consumer: (List<T>) -> Unit) {
        filterConsumer = consumer
    }

    // A map item (a device) is matched on its title, anything else on its text form.
    private fun matching(text: CharSequence): List<T> =
        if (text.isEmpty()) allItems else allItems.filter { ((it as? ClusterItem)?.title ?: it.toString()).contains(text, true) }

    override fun getFilter() = object : Filter() {
        override fun performFiltering(constraint: CharSequence?) = FilterResults().apply {
            values = matching(constraint ?: "").toList()
        }

        @Suppress("UNCHECKED_CAST")
        override fun publishResults(constraint: CharSequence?, results: FilterResults) {
            query = constraint ?: ""
            items = results.values as List<T>
            notifyDataSetChanged()
            filterConsumer?.invoke(items)
        }
    }
}
