/*
 * Draws each Device on the Google Map through the clustering library's renderer: when a marker is
 * first created it gets the device's icon, title and a flat orientation, and devices whose
 * icon_type is "rotating" are also centred and turned to their course. When clusters change or an
 * item is updated, the existing marker is not recreated. Instead it is moved over 4000 ms by
 * MarkerAnimator and, for rotating icons, turned toward the new course in parallel. Each time, the
 * marker's tag is set to the Device.
 */
package android.gpswox.com.gpswoxclientv3.utils.map

import android.animation.ValueAnimator
import android.content.Context
import android.gpswox.com.gpswoxclientv3.models.devices.Device
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.maps.android.clustering.Cluster
import com.google.maps.android.clustering.ClusterManager
import com.google.maps.android.clustering.view.DefaultClusterRenderer

class MarkerObjectRender(
    context: Context?,
    googleMap: GoogleMap,
    clusterManager: ClusterManager<Device>
) : DefaultClusterRenderer<Device>(context, googleMap, clusterManager) {

    override fun onBeforeClusterItemRendered(device: Device, markerOptions: MarkerOptions) {
        super.onBeforeClusterItemRendered(device, markerOptions)
        markerOptions.icon(device.iconBitmapDescriptor)
        markerOptions.title(device.title)
        markerOptions.flat(true)

        // A null device_data or icon_type makes this false, so the marker keeps the default anchor
        // and zero rotation.
        if (device.device_data?.icon_type.equals("rotating")) {
            markerOptions.anchor( 0.5f , 0.5f)
            // Course arrives as text, so "90.5" becomes 90.5 degrees, while a null or non-numeric
            // course becomes 0.
            markerOptions.rotation(device.course?.toFloatOrNull() ?: 0.0f)
        }
    }

    public override fun onClustersChanged(clusters: Set<Cluster<Device>>?) {
        super.onClustersChanged(clusters)
        if (clusters != null) {
            for (cluster in clusters) {
                for (device in cluster.items) {
                    // Devices with no marker of their own get null here and are skipped.
                    val marker = getMarker(device)
                    if( marker !=null && device!=null){
                        // The icon is set again because the descriptor may differ from the one
                        // used when the marker was created.
                        marker.setIcon(device.iconBitmapDescriptor)
                        animateMarker(marker, device)
                    }

                }
            }
        }
    }


    /**
     * Super is not called, so every update of an existing marker goes through the animated move.
     */
    override fun onClusterItemUpdated(item: Device, marker: Marker) {
        animateMarker(marker, item)
    }

    private fun animateMarker( marker: Marker, device:Device){
        val isRotating = device.device_data?.icon_type.equals("rotating")
        MarkerAnimator.animateMarkerTo(marker, device.position, 4000, isRotating)

        if(isRotating) {
            // The animation starts at the marker's current rotation, so the icon turns smoothly
            // instead of jumping. It takes the same 4000 ms as the position animation.
            val animator = ValueAnimator.ofFloat(marker.rotation, device.course?.toFloatOrNull() ?: 0.0f)
            animator.duration = 4000
            animator.addUpdateListener {
                marker.rotation = it.animatedValue as Float
            }
            animator.start()
        }

        // The tag is replaced with the latest Device object on every animation.
        marker.tag = device
    }
}
