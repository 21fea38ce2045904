package android.gpswox.com.gpswoxclientv3.utils.map

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import com.dalpcorp.ubicar.wox1.R

/**
 * Herramienta para transformar cualquier recurso vectorial(XML) en imagen binaria (Bitmap) apta
 * para ser usada dentro del [Marker] además de implementar funciones para rotar los íconos
 */
object IconHelper {

    /**
     * Renders the vector tinted black, then returns it turned clockwise by course degrees; a
     * drawableId with no drawable throws NullPointerException.
     */
    fun getBitmapFromVectorDrawable(context: Context, drawableId: Int, course: Float): Bitmap {
        val drawable: Drawable? = ContextCompat.getDrawable(context, drawableId)
        drawable?.setTint(ContextCompat.getColor(context, R.color.material_black))
        val wrappedDrawable = DrawableCompat.wrap(drawable!!).mutate()

        val bitmap = Bitmap.createBitmap(
            wrappedDrawable.intrinsicWidth,
            wrappedDrawable.intrinsicHeight, Bitmap.Config.ARGB_8888
        )

        val canvas = Canvas(bitmap)
        wrappedDrawable.setBounds(0, 0, canvas.width, canvas.height)
        wrappedDrawable.draw(canvas)

        val matrix  = Matrix()
        matrix.postRotate(course)

        // Angles that are not multiples of 90 enlarge the result to the bounding box, e.g. 100x100
        // at 45 degrees becomes about 141x141.
        return  Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

}
