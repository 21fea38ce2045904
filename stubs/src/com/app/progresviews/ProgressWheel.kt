// Stand-in for the progresviews library's ProgressWheel: a ring filled clockwise by an angle (0-360) with a
// count text in its centre.
package com.app.progresviews

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

class ProgressWheel @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    private var percentage = 0
    private var stepCountText = ""
    private val density = resources.displayMetrics.density
    private val ringPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 8 * density }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER; textSize = 20 * density }

    fun setPercentage(percentage: Int) {
        this.percentage = percentage.coerceIn(0, 360)
        invalidate()
    }

    fun setStepCountText(text: String) {
        stepCountText = text
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val half = ringPaint.strokeWidth / 2
        val size = minOf(width, height) - 2 * half
        val rect = RectF((width - size) / 2, (height - size) / 2, (width + size) / 2, (height + size) / 2)
        ringPaint.color = Color.LTGRAY
        canvas.drawArc(rect, 0f, 360f, false, ringPaint)
        ringPaint.color = Color.rgb(255, 152, 0)
        canvas.drawArc(rect, -90f, percentage.toFloat(), false, ringPaint)
        canvas.drawText(stepCountText, width / 2f, height / 2f - (textPaint.ascent() + textPaint.descent()) / 2, textPaint)
    }
}
