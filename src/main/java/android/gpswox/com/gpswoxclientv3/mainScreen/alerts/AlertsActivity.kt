/*
 * Opens an alerts screen for one device. getIntent writes the Device into the intent as JSON, and
 * the activity parses it back lazily. onCreate hands it to the shared AlertsViewModel and ties the
 * action bar to the alertsNav navigation host so Up moves through its fragments.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.alerts

import android.app.Activity
import android.content.Intent
import android.gpswox.com.gpswoxclientv3.base.BaseActivity
import android.gpswox.com.gpswoxclientv3.models.devices.Device
import android.gpswox.com.gpswoxclientv3.utils.Constant
import android.os.Bundle

import androidx.activity.viewModels
import androidx.appcompat.widget.Toolbar
import androidx.navigation.Navigation
import androidx.navigation.fragment.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupActionBarWithNavController

import com.dalpcorp.ubicar.wox1.R
import com.google.gson.Gson

class AlertsActivity : BaseActivity() {

    companion object {
        /**
         * A null device is written as the JSON text "null", which Gson parses back to null, so the
         * receiving screen sees no device.
         */
        fun getIntent(activity: Activity, device: Device?): Intent {
            val gson = Gson()
            val objectData = gson.toJson(device)

            return Intent(activity, AlertsActivity::class.java)
                .putExtra(Constant.KEY_OBJECT_DATA, objectData)
        }
    }

    /**
     * Lazy, so the intent is read on first use in onCreate; a missing extra becomes an empty
     * string, which Gson turns into null.
     */
    val device: Device? by lazy {
        val gson = Gson()
        val objectData = intent.getStringExtra(Constant.KEY_OBJECT_DATA) ?: ""
        gson.fromJson(objectData, Device::class.java)
    }

    private val alertsViewModel: AlertsViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_alerts)

        setSupportActionBar(findViewById<Toolbar>(com.smartgpsclient.guardiangpschile.R.id.toolbar))
        // No top-level destinations are given to the builder.
        val appBarConfig = AppBarConfiguration.Builder().build()
        val navHost = supportFragmentManager.findFragmentById(com.smartgpsclient.guardiangpschile.R.id.alertsNav)
        // The !! throws if the layout has no alertsNav fragment.
        setupActionBarWithNavController(navHost!!.findNavController(), appBarConfig)

        // The view model only gets a value when a device was parsed; otherwise selectedDeviceEvent
        // keeps what it had.
        device?.let {
            alertsViewModel.selectedDeviceEvent.value = it
        }
    }

    /**
     * Pops the navigation back stack first and falls back to the default Up handling only when
     * there is nothing to pop.
     */
    override fun onSupportNavigateUp(): Boolean {
        return Navigation.findNavController(this, R.id.alertsNav).navigateUp()
                || super.onSupportNavigateUp()
    }
}
