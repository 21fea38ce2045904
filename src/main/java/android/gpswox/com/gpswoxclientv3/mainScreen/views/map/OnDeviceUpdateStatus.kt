/*
 * A LiveData observer that refreshes the map markers after a device update. It re-pushes the
 * current marker list only when that list contains the updated device's id.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.views.map

import android.gpswox.com.gpswoxclientv3.mainScreen.viewsModels.MainFragmentsSharedViewModel
import android.gpswox.com.gpswoxclientv3.models.devices.Device

import androidx.lifecycle.Observer

class OnDeviceUpdateStatus(val mapFragment: MapFragment) : Observer<Device> {
    override fun onChanged(updatedDevice: Device?) {
        val sharedViewModel: MainFragmentsSharedViewModel = mapFragment.sharedViewModel

        // Null before any marker list exists, in which case nothing happens.
        val list = sharedViewModel.observeDevicesListForMarkers().value

        updatedDevice?.let {
            list?.let {
                // Only refresh the markers when the updated device is among them
                if (it.firstOrNull { device -> device.id == updatedDevice.id } == null) {
                    return
                }

                // Re-submits the list just read, unchanged, so the markers observers run again.
                sharedViewModel.setDevicesMarkersList(list)
            }
        }

    }
}
