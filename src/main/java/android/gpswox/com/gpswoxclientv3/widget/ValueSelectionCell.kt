/*
 * A compound view that shows a title label above a value text. The layout is inflated into this
 * FrameLayout once, at construction. Each setter looks up its text view by id on every call and
 * changes that view's text, color or typeface style.
 */
package android.gpswox.com.gpswoxclientv3.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.dalpcorp.ubicar.wox1.R

class ValueSelectionCell : FrameLayout {
    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
            context,
            attrs,
            defStyleAttr
    ) {
        inflate(context, R.layout.cell_key_value_selection, this)
    }

    fun setSubTitle(value: String) {
        findViewById<TextView>(R.id.tvObjectName).text = value
    }

    fun setTitle(value: String) {
        findViewById<TextView>(R.id.lblObject).text = value
    }

    /**
     * This takes a color resource id, not a packed color int, and resolves it against the view's
     * context.
     */
    fun setTitleColor(color: Int) {
        findViewById<TextView>(R.id.lblObject).setTextColor(ContextCompat.getColor(context, color))
    }
    fun setTitleTypeFaceStyle(style: Int){
        // Passing null keeps the view's current font family and applies only the style, such as
        // bold or italic.
        findViewById<TextView>(R.id.lblObject).setTypeface(null, style)
    }
    fun setSubTitleTypeFaceStyle(style: Int){
        findViewById<TextView>(R.id.tvObjectName).setTypeface(null, style)
    }

}
