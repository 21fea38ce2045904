package android.gpswox.com.gpswoxclientv3.utils

import android.graphics.Bitmap

object MarkerImageConstant {
    /** Route marker images by route status (1 drive, 2 stop, 3 start, 4 end, 5 event). */
    val mapMarkerImages = HashMap<Int, Bitmap>()
}
