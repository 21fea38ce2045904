/*
 * Holds one drive or stop of a route: its ItemX points, distance and speeds, time span, and start
 * and end positions and addresses for display.
 */
package android.gpswox.com.gpswoxclientv3.models.history

import com.google.android.gms.maps.model.LatLng

class Trip(val status: Int) {
    var item: ArrayList<ItemX> = arrayListOf()
    var time: String = ""
    var distance: Double = 0.0
    var topSpeed: Int = 0
    var avgSpeed: Int = 0
    var startPosition: LatLng? = null
    var endPosition: LatLng? = null
    var startDateTime: String? = null
    var endDateTime: String? = null
    var startLocation: String = ""
    var endLocation: String = ""
}
