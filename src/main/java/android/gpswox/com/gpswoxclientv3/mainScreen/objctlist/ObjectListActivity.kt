/*
 * Shows the user's devices in a list that can be searched. onCreate sets up the list, asks
 * ObjectListViewModel for devices and observes mDeviceList. Each Result then drives the loading
 * state, an error toast or the adapter's contents. Text typed in the search box filters the
 * adapter. A tap on a device either returns it to the caller, when the screen was opened through
 * getInstanceForResult, or opens HistoryActivity for it.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.objctlist

import android.content.Context
import android.content.Intent
import android.gpswox.com.gpswoxclientv3.base.BaseActivity
import android.gpswox.com.gpswoxclientv3.base.Result
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.object_history.HistoryActivity
import android.gpswox.com.gpswoxclientv3.models.devices.Device
import android.gpswox.com.gpswoxclientv3.utils.Constant
import android.gpswox.com.gpswoxclientv3.utils.adapters.ObjectListAdapter
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem

import androidx.activity.viewModels
import androidx.appcompat.widget.AppCompatEditText
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.dalpcorp.ubicar.wox1.R
import com.google.gson.Gson
import com.hovrcarpool.hovrandroid.base.BaseRecyclerAdapter

class ObjectListActivity : BaseActivity() {

    companion object {
        /**
         * Keys for the extras put on the HistoryActivity intent below.
         */
        const val IMAGE_URL = "imageURL"
        const val OBJECT_ID = "objectId"
        const val LAT = "lat"
        const val LNG = "lng"
        const val RQ_DASHBOARD = 2000
        const val RQ_SHARE_LOCATION = 4000
        const val RQ_HISTORY = 1000
        const val RQ_OBJECT_SELECT = 3000


        /**
         * Sets the forActivityResult flag. With it, a tap returns the device through setResult
         * instead of opening its history.
         */
        fun getInstanceForResult(context: Context): Intent {
            return Intent(context, ObjectListActivity::class.java).putExtra("forActivityResult", true)
        }
    }

    private val mViewModel: ObjectListViewModel by viewModels()

    private val adapter = ObjectListAdapter()
    /**
     * Defaults to false, so a plain start of this activity opens history on tap.
     */
    private val openForResult: Boolean by lazy {
        intent.getBooleanExtra("forActivityResult", false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_object_list)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.object_list)

        initRecyclerView()

        mViewModel.getDeviceList()

        mViewModel.mDeviceList.observe(this, ::observeDeviceList)


        val edtSearch = findViewById<AppCompatEditText>(com.smartgpsclient.guardiangpschile.R.id.edSearch)
        edtSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Runs the adapter's filter on every text change, so each keystroke filters the
                // list again.
                adapter.filter.filter(s)
            }

            override fun afterTextChanged(s: Editable?) {

            }

        })
    }

    private fun initRecyclerView() {
        findViewById<RecyclerView>(com.smartgpsclient.guardiangpschile.R.id.rvObjectList).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(com.smartgpsclient.guardiangpschile.R.id.rvObjectList).adapter = adapter

        adapter.setFilterConsumer {
        }


        adapter.setOnItemClickListener(object : BaseRecyclerAdapter.RecyclerClick<Device> {
            override fun onItemClick(position: Int, item: Device) {
                // Picks the mode chosen by the starting intent.
                if (openForResult) {
                    // Returns the whole device as JSON plus single fields. Protocol becomes "-"
                    // when device_data, traccar or protocol is null.
                    val returnIntent = Intent().putExtra(Constant.KEY_OBJECT_DATA, Gson().toJson(item))
                        .putExtra(OBJECT_ID, item.id)
                        .putExtra("objectName", item.name)
                        .putExtra("latitude", item.lat)
                        .putExtra("longitude", item.lng)
                        .putExtra("imageUrl", item.imageURL)
                        .putExtra("protocol", item.device_data?.traccar?.protocol ?: "-")

                    // The result is set before finish so the caller receives RESULT_OK with this
                    // intent.
                    setResult(RESULT_OK, returnIntent)
                    finish()
                } else {
                    // Passes the device both as JSON and as separate id, image and position
                    // extras.
                    startActivity(
                        Intent(applicationContext, HistoryActivity::class.java)
                            .putExtra(Constant.KEY_OBJECT_DATA, Gson().toJson(item))
                            .putExtra(OBJECT_ID, item.id)
                            .putExtra(IMAGE_URL, item.imageURL)
                            .putExtra(LAT, item.lat)
                            .putExtra(LNG, item.lng)
                    )
                }
            }
        })
    }


    private fun observeDeviceList(result: Result<List<Device>>) {

        // The loading view is hidden for every result and shown again only for Loading. For
        // example, Loading then Success shows it, then hides it and fills the list.
        hideLoading()

        when (result) {
            is Result.Failure -> makeToast(result.message.message)
            is Result.Loading -> showLoading()
            is Result.Success -> adapter.addAll(result.data)
        }

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The Up arrow enabled in onCreate closes this screen; super is still called and its
            // return value is passed on.
            android.R.id.home -> {
                finish()
            }
        }

        return super.onOptionsItemSelected(item)
    }
}
