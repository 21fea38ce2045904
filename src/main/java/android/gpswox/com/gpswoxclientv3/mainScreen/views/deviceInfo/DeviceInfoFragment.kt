/*
 * Fills four text views from each value of the selected device in the activity-wide view model. A
 * null selection leaves the last shown values in place.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.views.deviceInfo

import android.gpswox.com.gpswoxclientv3.mainScreen.viewsModels.MainFragmentsSharedViewModel
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import com.dalpcorp.ubicar.wox1.R
import kotlinx.android.synthetic.main.fragment_device_info.*

/** The selected device's name, address, speed and last time, kept current by the devices updater. */
class DeviceInfoFragment : Fragment() {

    companion object {
        fun newInstance() = DeviceInfoFragment()
    }

    private val sharedViewModel: MainFragmentsSharedViewModel by activityViewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_device_info, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Observed with viewLifecycleOwner, so the synthetic view references are used only while
        // the view exists.
        sharedViewModel.observeSelectedDevice().observe(viewLifecycleOwner, Observer { device ->
            device ?: return@Observer
            tvDeviceName.text = device.name
            tvDeviceAddress.text = device.address
            // Speed is formatted by the device_speed_format resource, so its unit and decimals
            // come from there.
            tvDeviceSpeed.text = getString(R.string.device_speed_format, device.speed)
            tvDeviceTime.text = device.time
        })
    }
}
