package android.gpswox.com.gpswoxclientv3.utils.adapters

import android.gpswox.com.gpswoxclientv3.models.SelectableTypeImage

/** The image list with its selection as given; a tap reports the item (the owner of the list selects it). */
fun SelectableImageAdapter(items: List<SelectableTypeImage>, click: (SelectableTypeImage) -> Unit) =
    MultiSelectImagesAdapter(click).apply { submitList(items.toMutableList()) }
