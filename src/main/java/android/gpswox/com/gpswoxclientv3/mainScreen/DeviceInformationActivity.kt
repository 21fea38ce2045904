/*
 * Shows the device information screen from the activity_device_information layout and makes its
 * toolbar the action bar.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.dalpcorp.ubicar.wox1.R

class DeviceInformationActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_information)

        val toolBar = findViewById<Toolbar>(com.smartgpsclient.guardiangpschile.R.id.toolbar)
        // Must come after setContentView, since the toolbar is looked up in the inflated layout.
        setSupportActionBar(toolBar)
    }
}
