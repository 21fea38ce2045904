package android.gpswox.com.gpswoxclientv3.utils.custom_props

import android.content.Context
import android.util.AttributeSet
import android.widget.ListView

/** A ListView that scrolls inside a bottom sheet: as a nested scrolling child the sheet only drags once the list is at its top. */
class BottomSheetListView(context: Context, attrs: AttributeSet?) : ListView(context, attrs) {
    init {
        isNestedScrollingEnabled = true
    }
}
