/*
 * Lets the user pick a device and a from/to date-time range, collecting them in one serializable
 * DeviceHistoryData that the search button passes to HistoryActivity. On create, devices are read
 * from the local database in the background, the exit and search buttons are wired, and the range
 * is preset to today from 00:00 to 23:59. A date pick goes through a date dialog and then a time
 * dialog before setDate formats the result and stores it in both the search object and the label.
 * Choosing a device shows the search button.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.history.select

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.gpswox.com.gpswoxclientv3.base.BaseActivity
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.object_history.HistoryActivity
import android.gpswox.com.gpswoxclientv3.models.devices.Device
import android.gpswox.com.gpswoxclientv3.models.history.SearchModel
import android.gpswox.com.gpswoxclientv3.utils.database.AppDatabase
import android.os.Bundle

import com.dalpcorp.ubicar.wox1.R

import ir.mirrajabi.searchdialog.SimpleSearchDialogCompat
import ir.mirrajabi.searchdialog.core.SearchResultListener

import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import kotlinx.android.synthetic.main.activity_history_select.*

import org.jetbrains.anko.doAsync

class HistorySelectActivity : BaseActivity() {
    val appDatabase by lazy { AppDatabase.getInstance(this) }
    private val dateFormatDate = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
    private val dateFormatFull = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
    private val dateFormatTime = SimpleDateFormat("HH:mm", Locale.getDefault())
    /**
     * Holds the current choices; it is changed in place by setSelectedDevice and setDate, and the
     * same object is handed on at search time.
     */
    val finalSearchObject : DeviceHistoryData = DeviceHistoryData()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_history_select)
        prepareDevicesSelect()
        setNavigation()
        presetDate()
    }

    private fun prepareDevicesSelect() {
        // The device list is read from the database off the main thread; the selector's views are
        // set on the main thread.
        doAsync {
            val devices = appDatabase.deviceDao().getAll()
            runOnUiThread { prepareDeviceSelector(devices) }
        }
    }

    /**
     * Each device is wrapped in a SearchModel for the search dialog. The click listener is
     * attached only once the list has loaded, so before that, tapping the selector does nothing
     * here.
     */
    fun prepareDeviceSelector(deviceList: List<Device>) {
        val items = arrayListOf<SearchModel>()
        for (device in deviceList) {
            items.add(SearchModel(device))
        }

        cvBtnSelectDevice.setOnClickListener {
            SimpleSearchDialogCompat<SearchModel>(this, getString(R.string.devices),
                    getString(R.string.device_name), null, items,
                    SearchResultListener { dialog, item, position ->
                        setSelectedDevice(item.device)
                        dialog.dismiss()
                    }).show()
        }
    }

    fun setSelectedDevice(device: Device) {
        fabSearch.show()
        finalSearchObject.device_id = device.id
        tvSelectedDeviceName.text = device.name
    }

    companion object {
        const val TO_DATE = 1
        const val FROM_DATE = 2
    }

    /**
     * One Calendar is changed twice, which works because setDate formats it at once, capturing the
     * 00:00 start before it is moved to 23:59. Seconds are not reset, but none of the formats show
     * them.
     */
    private fun presetDate() {
        val calNow = Calendar.getInstance()
        calNow.set(Calendar.HOUR_OF_DAY, 0)
        calNow.set(Calendar.MINUTE, 0)
        setDate(FROM_DATE, calNow)
        calNow.set(Calendar.HOUR_OF_DAY, 23)
        calNow.set(Calendar.MINUTE, 59)
        setDate(TO_DATE, calNow)
        setDatePickListeners()
    }

    private fun setDatePickListeners() {
        cvBtnSelectDateFrom.setOnClickListener { showDateTimePicker(FROM_DATE) }
        cvBtnSelectDateTo.setOnClickListener { showDateTimePicker(TO_DATE) }
    }


    fun showDateTimePicker(type: Int) {
        val currentDate: Calendar = Calendar.getInstance(Locale.getDefault())

        // After a date is chosen, a time dialog opens at the current hour and minute; the false
        // argument selects 12-hour mode rather than 24-hour.
        val datePickerDialog = DatePickerDialog(
            this,
            { _, year, monthOfYear, dayOfMonth ->
                //On date set create TIME dialog
                val now = Calendar.getInstance()
                TimePickerDialog(this,
                    { _, hour, minute ->
                        //On time set
                        val pickedDateTime = Calendar.getInstance()
                        // monthOfYear comes from the DatePicker and is zero-based, which matches
                        // what Calendar.set expects.
                        pickedDateTime.set(year, monthOfYear, dayOfMonth, hour, minute)
                        setDate(type, pickedDateTime)
                    },
                    now.get(Calendar.HOUR_OF_DAY),
                    now.get(Calendar.MINUTE),
                    false
                ).show()
            }, currentDate.get(Calendar.YEAR), currentDate.get(Calendar.MONTH),
            currentDate.get(Calendar.DAY_OF_MONTH)
        )
        // Only dates from 30 days ago up to today can be picked; the time dialog itself sets no
        // limit.
        datePickerDialog.datePicker.maxDate = currentDate.timeInMillis
        datePickerDialog.datePicker.minDate =
            Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -30) }.time.time
        datePickerDialog.show()
    }

    // Date type 1 is To, Date type 2 is from
    fun setDate(type: Int, dateTime: Calendar) {
        // The date part is formatted as yyyy-MM-dd and the time part as HH:mm, so 9:05 pm is
        // stored as 21:05 even though the time dialog shows 12-hour time.
        val selectedDate = dateFormatDate.format(dateTime.time)
        val selectedTime = dateFormatTime.format(dateTime.time)

        // A type other than TO_DATE or FROM_DATE leaves both the object and the labels unchanged.
        if (type == TO_DATE) {
            finalSearchObject.to_date = selectedDate
            finalSearchObject.to_time = selectedTime
            tvSelectedDateToValue.text = dateFormatFull.format(dateTime.time)
        } else if (type == FROM_DATE) {
            finalSearchObject.from_date = selectedDate
            finalSearchObject.from_time = selectedTime
            tvSelectedDateFromValue.text = dateFormatFull.format(dateTime.time)
        }
    }

    //Navigation
    private fun setNavigation() {
        fabExit.setOnClickListener { finish() }
        // Passes the object as it stands when tapped, with the latest device and dates.
        fabSearch.setOnClickListener { HistoryActivity.start(this, finalSearchObject) }
    }

    /**
     * Serializable, so it can be put into an Intent or Bundle; until set, the id is 0 and the
     * strings are empty.
     */
    class DeviceHistoryData : Serializable {
        var device_id : Int = 0
        var from_date : String = ""
        var to_date : String = ""
        var from_time : String = ""
        var to_time : String = ""
    }
}
