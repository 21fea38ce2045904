/*
 * Shows the sensors of one device, passed in through the intent, as name and value rows. Rather
 * than reading sensors from the passed device, it fetches the full device list, flattens its
 * groups and takes the sensors of the device with the same id, so the values are those of that
 * fetch.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.tools.gprsCommands

import android.content.Context
import android.content.Intent
import android.gpswox.com.gpswoxclientv3.base.BaseActivity
import android.gpswox.com.gpswoxclientv3.base.toResult
import android.gpswox.com.gpswoxclientv3.models.devices.Device
import android.gpswox.com.gpswoxclientv3.models.devices.DevicesCallResult
import android.gpswox.com.gpswoxclientv3.models.devices.Sensor
import android.gpswox.com.gpswoxclientv3.utils.Constant
import android.gpswox.com.gpswoxclientv3.utils.networking.NetworkingManager
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import com.dalpcorp.ubicar.wox1.R
import com.hovrcarpool.hovrandroid.base.BaseRecyclerAdapter
import kotlinx.android.synthetic.main.activity_sensors.*
import kotlinx.android.synthetic.main.item_sensor.view.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/** The device's sensors with their current values, as the server reports them. */
class SensorsActivity : BaseActivity() {

    private val adapter = object : BaseRecyclerAdapter<Sensor>() {
        override fun getContentLayoutResId() = R.layout.item_sensor

        override fun populateItem(itemView: View, item: Sensor, position: Int) {
            itemView.tvSensorName.text = item.name
            itemView.tvSensorValue.text = item.value
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sensors)
        // The device may be null; the title then falls back to the generic sensors text, and no
        // sensors will match.
        val device = Constant.getDevice(intent)
        supportActionBar?.title = device?.name ?: getString(R.string.sensors)
        rvSensors.layoutManager = LinearLayoutManager(this)
        rvSensors.adapter = adapter
        rvSensors.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))

        showLoading()
        NetworkingManager().getDevices().enqueue(object : Callback<List<DevicesCallResult>> {
            override fun onResponse(call: Call<List<DevicesCallResult>>, response: Response<List<DevicesCallResult>>) {
                handleSimpleResult(response.toResult()) { groups ->
                    adapter.addAll(groups.flatMap { it.items }.firstOrNull { it.id == device?.id }?.sensors.orEmpty())
                }
            }

            override fun onFailure(call: Call<List<DevicesCallResult>>, t: Throwable) {
                // A failed call hides the loading view and shows the error in a toast.
                hideLoading()
                makeToast(t.localizedMessage)
            }
        })
    }

    companion object {
        /**
         * Builds the intent this activity reads: Constant.putDevice here pairs with
         * Constant.getDevice in onCreate.
         */
        fun getIntentByDevice(context: Context, device: Device?): Intent {
            val intent = Intent(context, SensorsActivity::class.java)
            Constant.putDevice(intent, device)
            return intent
        }
    }
}
