/*
 * Wraps a device so the search dialog lists it by name, blank when unnamed.
 */
package android.gpswox.com.gpswoxclientv3.models.history

import android.gpswox.com.gpswoxclientv3.models.devices.Device
import ir.mirrajabi.searchdialog.core.Searchable

class SearchModel(val device: Device) : Searchable {
    override fun getTitle(): String = device.name.orEmpty()
}
