/*
 * Moves a device between screens. putDevice stores it as JSON under KEY_OBJECT_DATA, and getDevice
 * parses it back, giving null when the intent or extra is missing. Gson skips the transient icon
 * bitmap.
 */
package android.gpswox.com.gpswoxclientv3.utils

import android.content.Intent
import android.gpswox.com.gpswoxclientv3.models.devices.Device
import com.google.gson.Gson

/** Passes a device between screens as a JSON extra. */
object Constant {
    const val KEY_OBJECT_DATA = "objectData"

    fun getDevice(intent: Intent?): Device? =
        intent?.getStringExtra(KEY_OBJECT_DATA)?.let { Gson().fromJson(it, Device::class.java) }

    fun putDevice(intent: Intent, device: Device?) {
        intent.putExtra(KEY_OBJECT_DATA, Gson().toJson(device))
    }
}
