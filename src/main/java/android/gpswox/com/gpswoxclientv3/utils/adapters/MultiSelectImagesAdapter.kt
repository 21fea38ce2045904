/*
 * Shows selectable images in a RecyclerView, highlighting selected ones and passing taps to the
 * caller. The caller owns selection state: a tap only invokes the listener, and a row changes look
 * only after a list with updated isSelected flags goes through submitList, which ListAdapter diffs
 * against the previous list.
 */
package android.gpswox.com.gpswoxclientv3.utils.adapters

import android.gpswox.com.gpswoxclientv3.models.SelectableTypeImage
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.annotation.NonNull
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import com.dalpcorp.ubicar.wox1.R

import kotlinx.android.synthetic.main.item_selectable_image_small.view.*

class MultiSelectImagesAdapter(private val listener: (SelectableTypeImage) -> Unit)
    : ListAdapter<SelectableTypeImage, MultiSelectImagesAdapter.ViewHolder>(DIFF_CALLBACK) {

    companion object {
        val DIFF_CALLBACK: DiffUtil.ItemCallback<SelectableTypeImage> = object : DiffUtil.ItemCallback<SelectableTypeImage>() {
            // Rows are matched by drawable resource id, so two entries sharing an imageId count as
            // the same row.
            override fun areItemsTheSame(oldItem: SelectableTypeImage, newItem: SelectableTypeImage): Boolean =
                    oldItem.imageId == newItem.imageId

            // A selection toggle or rename rebinds the row, while other fields are ignored when
            // diffing.
            override fun areContentsTheSame(oldItem: SelectableTypeImage, newItem: SelectableTypeImage): Boolean =
                    oldItem.isSelected == newItem.isSelected && oldItem.name == newItem.name
        }
    }

    // Submit a copy so the differ always receives a new list instance
    override fun submitList(list: MutableList<SelectableTypeImage>?) {
        // ListAdapter ignores a list that is the same instance it already holds, so resubmitting a
        // mutated list would not refresh without this copy; null clears the list.
        super.submitList(list?.let { ArrayList(it) })
    }

    @NonNull
    override fun onCreateViewHolder(@NonNull parent: ViewGroup, viewType: Int): ViewHolder {

        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_selectable_image_small, parent, false))
    }

    override fun onBindViewHolder(@NonNull holder: ViewHolder, position: Int) {
        val currentItem = getItem(position)
        holder.bindData(currentItem, listener)
    }

    inner class ViewHolder(view: View): RecyclerView.ViewHolder(view) {

        fun bindData(selectableTypeImage: SelectableTypeImage, listener: (SelectableTypeImage) -> Unit) {

            // The listener is reset on every bind so a recycled holder reports the item it now
            // shows.
            itemView.llRoot_s.setOnClickListener { listener(selectableTypeImage) }

            // Both branches set background and alpha (selected: blue border at 1.0, unselected:
            // transparent at 0.6) so no state leaks from a recycled row.
            if(selectableTypeImage.isSelected){
                itemView.llChildContainer_s.background = ContextCompat.getDrawable(itemView.context, R.drawable.ll_border_blue)
                itemView.llChildContainer_s.alpha = 1f
            } else {
                itemView.llChildContainer_s.setBackgroundColor(Color.TRANSPARENT)
                itemView.llChildContainer_s.alpha = 0.6f
            }

            itemView.tvImageName_s.text = selectableTypeImage.name
            itemView.ivImage_s.setImageResource(selectableTypeImage.imageId)
        }
    }
}
