package android.gpswox.com.gpswoxclientv3.utils.helpers

import android.content.Context
import android.gpswox.com.gpswoxclientv3.models.devices.Device
import androidx.core.content.ContextCompat
import com.dalpcorp.ubicar.wox1.R

object OthersHelpers {
    /** Green when online, orange when parked with the engine off ("ack"), red otherwise. */
    fun getDeviceStatusColor(context: Context, device: Device): Int = ContextCompat.getColor(context, when (device.online) {
        "online" -> R.color.material_green500
        "ack" -> R.color.material_orange600
        else -> R.color.material_red500
    })
}
