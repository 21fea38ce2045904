/*
 * Binds each Device into an item_object row via BaseRecyclerAdapter, filling name, stop duration,
 * time, address and a status color from OthersHelpers. The icon is first loaded by Glide from the
 * server base URL plus the device icon path, then VehicleImageRepo is given the same ImageView.
 * Finally LocationUtility refreshes the address from the coordinates.
 */
package android.gpswox.com.gpswoxclientv3.utils.adapters

import android.gpswox.com.gpswoxclientv3.base.VehicleImageRepo
import android.gpswox.com.gpswoxclientv3.models.devices.Device
import android.gpswox.com.gpswoxclientv3.utils.helpers.OthersHelpers
import android.gpswox.com.gpswoxclientv3.utils.networking.NetworkingManager
import android.view.View

import com.bumptech.glide.Glide
import com.dalpcorp.ubicar.wox1.R
import com.hovrcarpool.hovrandroid.base.BaseRecyclerAdapter
import com.vts.flitrack.vts.extra.LocationUtility

import kotlinx.android.synthetic.main.item_object.view.*

import net.alexandroid.shpref.ShPref

import org.jetbrains.anko.backgroundColor

class ObjectListAdapter : BaseRecyclerAdapter<Device>() {

    private val vehicleImageRepo = VehicleImageRepo(NetworkingManager())

    override fun populateItem(itemView: View, item: Device, position: Int) {

        itemView.tvObjectName.text = item.name
        // A missing stop duration shows as "0s".
        itemView.tvStopDuration.text = item.stop_duration ?: "0s"
        itemView.tvDateTime.text = item.time
        itemView.tvAddress.text = item.address
        itemView.viewStatusColor.backgroundColor = OthersHelpers.getDeviceStatusColor(context, item)

        // Builds the icon URL by removing "/api/" from the stored base_app_url and appending "/"
        // plus the icon path, saves it on the device as imageURL, and falls back to
        // ic_location_pin on error.
        Glide.with(context)
                .asBitmap()
                .load((ShPref.getString("base_app_url")?.replace("/api/", "") + "/" + item.device_data?.icon?.path).also { item.imageURL = it })
                .dontTransform()
                .override(28, 28)
                .error(R.drawable.ic_location_pin)
                .into(itemView.imgObject)

        vehicleImageRepo.setImage(itemView.imgObject, item, true)

        try{
            LocationUtility.setLocationBaseOnLatLng(context, item.lat, item.lng, "${item.address}", itemView.tvAddress)
        } catch (ex: Exception) {
            itemView.tvAddress.text = item.address
        }

    }

    override fun getContentLayoutResId(): Int = R.layout.item_object

}
