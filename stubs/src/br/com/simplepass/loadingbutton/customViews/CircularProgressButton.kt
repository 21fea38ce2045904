// Stand-in for the loading-button library's CircularProgressButton: a Button that shows a spinning circle
// instead of its text from startAnimation() until revertAnimation { }.
package br.com.simplepass.loadingbutton.customViews

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton

class CircularProgressButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatButton(context, attrs) {

    private var savedText: CharSequence? = null
    private var angle = 0f
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 3 * resources.displayMetrics.density
    }

    fun startAnimation() {
        if (savedText != null) return
        savedText = text
        text = ""
    }

    fun revertAnimation(onAnimationEndListener: () -> Unit = {}) {
        savedText?.let { text = it }
        savedText = null
        // Here the listener runs at once, while the library calls it only after its revert
        // animation has ended.
        onAnimationEndListener()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (savedText == null) return
        val r = height / 4f
        paint.color = currentTextColor
        canvas.drawArc(width / 2f - r, height / 2f - r, width / 2f + r, height / 2f + r, angle, 270f, false, paint)
        angle = (angle + 8) % 360
        postInvalidateOnAnimation()
    }
}
