package android.gpswox.com.gpswoxclientv3.base

import android.gpswox.com.gpswoxclientv3.models.devices.Device
import android.gpswox.com.gpswoxclientv3.utils.networking.NetworkingManager
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.dalpcorp.ubicar.wox1.R
import net.alexandroid.shpref.ShPref

/** The device icons live on the server the NetworkingManager talks to. */
class VehicleImageRepo(@Suppress("UNUSED_PARAMETER") networkingManager: NetworkingManager) {

    /** Loads the device's icon; with rotate, a "rotating" icon is turned to the device's course. */
    fun setImage(imageView: ImageView, device: Device, rotate: Boolean) {
        val url = device.imageURL ?: (ShPref.getString("base_app_url")?.replace("/api/", "") + "/" + device.device_data?.icon?.path)
        Glide.with(imageView).load(url).error(R.drawable.ic_location_pin).into(imageView)
        imageView.rotation = if (rotate && device.device_data?.icon_type == "rotating") device.course?.toFloatOrNull() ?: 0f else 0f
    }
}
