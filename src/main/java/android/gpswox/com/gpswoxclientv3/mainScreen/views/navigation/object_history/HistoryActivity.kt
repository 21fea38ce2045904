/*
 * Shows a tracked device's history for a chosen time range, either in history mode with day tabs,
 * bottom navigation and an editable time label, or in dashboard mode where one dashboard fragment
 * is shown and the bar subtitle follows the view model's selected-date label. The range lives in
 * HistoryViewModel as fromTimeMillis and toTimeMillis; tabs, time pickers and the preset menu all
 * write those two fields first and then call getHistoryData, which relabels tvTime and asks the
 * view model to load. The history result is observed only to show or hide the loading indicator.
 * The pickers run in pairs: the start pick is held in a temporary field and committed together
 * with the end pick.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.object_history

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.gpswox.com.gpswoxclientv3.base.BaseActivity
import android.gpswox.com.gpswoxclientv3.base.Result
import android.gpswox.com.gpswoxclientv3.base.endOfDayMillis
import android.gpswox.com.gpswoxclientv3.base.getTimeFromMillis
import android.gpswox.com.gpswoxclientv3.base.startOfDayMillis
import android.gpswox.com.gpswoxclientv3.models.devices.Device
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.history.select.HistorySelectActivity
import android.gpswox.com.gpswoxclientv3.utils.Constant
import android.gpswox.com.gpswoxclientv3.utils.database.AppDatabase
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View

import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import androidx.navigation.findNavController
import androidx.navigation.ui.setupWithNavController

import com.dalpcorp.ubicar.wox1.R
import com.github.florent37.singledateandtimepicker.dialog.SingleDateAndTimePickerDialog
import com.google.android.material.tabs.TabLayout
import com.google.android.material.timepicker.MaterialTimePicker
import com.google.android.material.timepicker.TimeFormat

import kotlinx.android.synthetic.main.activity_object_history.*

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class HistoryActivity : BaseActivity(), TabLayout.OnTabSelectedListener {

    /**
     * Read lazily from the launch intent through Constant; it may be null, and then the title is
     * null too.
     */
    private val argDevice: Device? by lazy { Constant.getDevice(intent) }
    private val argCalledFrom: String? by lazy { intent?.getStringExtra(ARG_CALLED_FROM) }
    private val mViewModel: HistoryViewModel by viewModels()
    /**
     * Holds the start picked in the first step of a picker pair until the end is confirmed, so a
     * cancelled second step leaves the view model's range unchanged.
     */
    private var tempFromDateTime: Long = 0
    private var tempToDateTime: Long = 0

    // Start and end millis of the day shown by each date tab, in tab order
    private val tabData: ArrayList<Pair<Long, Long>> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_object_history)

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        mViewModel.mSelectedDevice = argDevice
        // A missing extra reads as 0, so only positive values replace the view model's range;
        // otherwise the view model's current values stay.
        intent.getLongExtra(ARG_FROM, 0).takeIf { it > 0 }?.let { mViewModel.fromTimeMillis = it }
        intent.getLongExtra(ARG_TO, 0).takeIf { it > 0 }?.let { mViewModel.toTimeMillis = it }

        val navController = findNavController(R.id.objectHistoryNavHost)

        // Any other value, including a missing extra, falls into dashboard mode.
        if (argCalledFrom == ARG_VALUE_HISTORY) {
            bottomNavObjectHistory.setupWithNavController(navController)
            setupDateTab()
        } else {
            // The nav host's start destination is popped so the dashboard fragment becomes the
            // only entry, and the history-only widgets are hidden.
            navController.popBackStack()
            navController.navigate(R.id.objecDashboardFragment)
            bottomNavObjectHistory.visibility = View.GONE
            tbDateSlider.visibility = View.GONE
            tvTime.visibility = View.GONE

            mViewModel.mSelectedDate.observe(this, {
                supportActionBar?.subtitle = it
            })
        }

        // The first load uses whatever range the view model already holds, with its label, or
        // today's on the first start.
        getHistoryData(mViewModel.mSelectedDate.value ?: getString(R.string.today))

        supportActionBar?.title = argDevice?.name

        // Success and Failure both just hide the indicator; the data itself is not read here.
        mViewModel.mHistoryData.observe(this, {
            when (it) {
                is Result.Loading<*> -> {
                    showLoading()
                }
                is Result.Success<*> -> {
                    hideLoading()
                }
                is Result.Failure<*> -> {
                    hideLoading()
                }
            }
        })
    }

    /**
     * Builds 31 tabs: today, from midnight to the current moment, then the 30 days before it, each
     * from its start to its end. The same Calendar is stepped back one day per loop, so for i = 0
     * it is yesterday, which gets a fixed label instead of the "dd.MMM" date. tabData index i
     * always matches tab position i.
     */
    private fun setupDateTab() {

        val today = Calendar.getInstance()
        today.timeInMillis = today.startOfDayMillis()
        val todayStart = today.timeInMillis
        val now = Calendar.getInstance().timeInMillis

        tabData.add(Pair(todayStart, now))

        tbDateSlider.addTab(tbDateSlider.newTab().setText(getString(R.string.today)))

        for (i in 0 until 30) {
            today.add(Calendar.DAY_OF_YEAR, -1)
            var date = SimpleDateFormat("dd.MMM", Locale.getDefault()).format(today.timeInMillis)
            val dayStart = today.startOfDayMillis()
            val dayEnd = today.endOfDayMillis()

            tabData.add(Pair(dayStart, dayEnd))

            if (i == 0) {
                date = getString(R.string.yesterday)
            }
            tbDateSlider.addTab(tbDateSlider.newTab().setText(date))
        }

        // Added after all tabs exist, so the tab layout's automatic selection of the first tab
        // does not fire onTabSelected and start a second load on top of the one in onCreate.
        tbDateSlider.addOnTabSelectedListener(this)

        // A tap starts the time-only picker pair, which keeps each end's date and changes only its
        // hour and minute.
        tvTime.setOnClickListener { openDateTimePicker(FROM_DATE_TIME) }
    }

    /**
     * Returning true shows the bar menu in both modes, but only dashboard mode inflates items into
     * it.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {

        if (argCalledFrom == ARG_VALUE_DASHBOARD) {
            menuInflater.inflate(R.menu.menu_dashbaord, menu)
        }

        return true
    }

    /**
     * Every item except Up opens the preset list, so new menu items would also open it unless
     * handled here.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        if (item.itemId == android.R.id.home) {
            finish()
        } else {
            openDateSelectionList()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onTabSelected(tab: TabLayout.Tab?) {
        // Reads the layout's selected position rather than the tab argument; both give the same
        // index into tabData.
        mViewModel.fromTimeMillis = tabData[tbDateSlider.selectedTabPosition].first
        mViewModel.toTimeMillis = tabData[tbDateSlider.selectedTabPosition].second

        // An empty label is passed for tab picks, unlike the named presets.
        getHistoryData("")
    }

    override fun onTabUnselected(tab: TabLayout.Tab?) {
    }

    override fun onTabReselected(tab: TabLayout.Tab?) {
    }


    /**
     * Time-only variant: the date part of the current from or to value is kept, and only its hour
     * and minute are replaced. For example, with yesterday's tab selected, picking 08:30 as the
     * start gives yesterday at 08:30, and the seconds and milliseconds of the old value stay as
     * they were.
     */
    private fun openDateTimePicker(type: Int) {

        val title = getString(if (type == FROM_DATE_TIME) R.string.from_date_time else R.string.to_date_time)

        val time = Calendar.getInstance()
        time.timeInMillis = if (type == FROM_DATE_TIME) mViewModel.fromTimeMillis else mViewModel.toTimeMillis

        val picker =
            MaterialTimePicker.Builder().apply {
                setHour(time.get(Calendar.HOUR_OF_DAY))
                setTitleText(title)
                setTimeFormat(TimeFormat.CLOCK_24H)
                setMinute(time.get(Calendar.MINUTE))
            }.build()

        picker.addOnPositiveButtonClickListener {

            val hour = picker.hour
            val minute = picker.minute

            when (type) {
                FROM_DATE_TIME -> {
                    val calendar = Calendar.getInstance()
                    calendar.timeInMillis = mViewModel.fromTimeMillis
                    calendar.set(Calendar.HOUR_OF_DAY, hour)
                    calendar.set(Calendar.MINUTE, minute)
                    tempFromDateTime = calendar.timeInMillis

                    // Confirming the start chains straight into the end picker; nothing is loaded
                    // yet.
                    openDateTimePicker(TO_DATE_TIME)
                }
                TO_DATE_TIME -> {
                    val calendar = Calendar.getInstance()
                    calendar.timeInMillis = mViewModel.toTimeMillis
                    calendar.set(Calendar.HOUR_OF_DAY, hour)
                    calendar.set(Calendar.MINUTE, minute)
                    tempToDateTime = calendar.timeInMillis

                    // Both ends are committed together only here, so the load always sees a
                    // matched pair.
                    mViewModel.fromTimeMillis = tempFromDateTime
                    mViewModel.toTimeMillis = tempToDateTime

                    getHistoryData("")
                }
            }
        }

        picker.show(supportFragmentManager, "TimePicker")
    }

    /**
     * Date-and-time variant used by the Custom preset. The start may be no earlier than 30 days
     * before now, and the end no earlier than the start just picked. Both are capped at the
     * current moment, and the dialog opens on selectedDateTime.
     */
    private fun openDateTimePicker(type: Int, selectedDateTime: Long) {

        val title = getString(if (type == FROM_DATE_TIME) R.string.from_date_time else R.string.to_date_time)

        val minDate = Calendar.getInstance()
        minDate.add(Calendar.DAY_OF_YEAR, -30)
        var date = minDate.timeInMillis

        if (type == TO_DATE_TIME) {
            date = tempFromDateTime
        }

        SingleDateAndTimePickerDialog.Builder(this)
            .title(title)
            .displayAmPm(false)
            .maxDateRange(Date())
            .minDateRange(Date(date))
            .defaultDate(Date(selectedDateTime))
            .mainColor(ContextCompat.getColor(this, R.color.colorAccent))
            .listener {
                when (type) {
                    FROM_DATE_TIME -> {
                        tempFromDateTime = it.time
                        // The end dialog opens on the current end of the range, and
                        // tempFromDateTime, set just above, becomes its minimum.
                        openDateTimePicker(TO_DATE_TIME, mViewModel.toTimeMillis)
                    }
                    TO_DATE_TIME -> {
                        tempToDateTime = it.time
                        mViewModel.fromTimeMillis = tempFromDateTime
                        mViewModel.toTimeMillis = tempToDateTime
                        getHistoryData("")

                    }
                }
            }
            .display()
    }

    /**
     * The position of each entry must match the CUSTOM, TODAY, YESTERDAY and LAST_SEVEN_DAY
     * constants, because `which` is compared against them.
     */
    private fun openDateSelectionList() {

        val builder = AlertDialog.Builder(this)

        builder.setItems(
            arrayOf(
                getString(R.string.custom),
                getString(R.string.today),
                getString(R.string.yesterday),
                getString(R.string.last_seven_days)
            )
        ) { _, which ->
            when (which) {
                CUSTOM -> {
                    openDateTimePicker(FROM_DATE_TIME, mViewModel.fromTimeMillis)
                }
                TODAY -> {

                    val fromDate = Calendar.getInstance()
                    // Hour, minute and second are zeroed, but the milliseconds of the current
                    // moment remain.
                    fromDate.set(Calendar.HOUR_OF_DAY, 0)
                    fromDate.set(Calendar.MINUTE, 0)
                    fromDate.set(Calendar.SECOND, 0)
                    mViewModel.fromTimeMillis = fromDate.timeInMillis

                    val toDate = Calendar.getInstance()
                    mViewModel.toTimeMillis = toDate.timeInMillis

                    getHistoryData(getString(R.string.today))
                }
                YESTERDAY -> {

                    val fromDate = Calendar.getInstance()
                    fromDate.add(Calendar.DAY_OF_YEAR, -1)
                    fromDate.set(Calendar.HOUR_OF_DAY, 0)
                    fromDate.set(Calendar.MINUTE, 0)
                    fromDate.set(Calendar.SECOND, 0)
                    mViewModel.fromTimeMillis = fromDate.timeInMillis

                    // fromTimeMillis is stored before the same Calendar is moved to 23:59:59.
                    fromDate.set(Calendar.HOUR_OF_DAY, 23)
                    fromDate.set(Calendar.MINUTE, 59)
                    fromDate.set(Calendar.SECOND, 59)
                    mViewModel.toTimeMillis = fromDate.timeInMillis

                    getHistoryData(getString(R.string.yesterday))
                }
                LAST_SEVEN_DAY -> {

                    val fromDate = Calendar.getInstance()
                    // The start is 00:00 seven days back and the end is now, so the range covers
                    // the seven previous days plus today so far.
                    fromDate.add(Calendar.DAY_OF_YEAR, -7)
                    fromDate.set(Calendar.HOUR_OF_DAY, 0)
                    fromDate.set(Calendar.MINUTE, 0)
                    fromDate.set(Calendar.SECOND, 0)
                    mViewModel.fromTimeMillis = fromDate.timeInMillis

                    val toDate = Calendar.getInstance()
                    mViewModel.toTimeMillis = toDate.timeInMillis

                    getHistoryData(getString(R.string.last_seven_days))
                }
            }
        }
        builder.create().show()
    }

    /**
     * The label is passed through to the view model unchanged; presets send their names and tab or
     * picker selections send an empty string.
     */
    private fun getHistoryData(selectedDateLabel: String) {

        Log.e(
            "FROM DATE TIME : ",
            SimpleDateFormat("dd-MM-yyyy hh:mm:a", Locale.getDefault()).format(
                mViewModel.fromTimeMillis
            )
        )
        Log.e(
            "TO DATE TIME : ",
            SimpleDateFormat("dd-MM-yyyy hh:mm:a", Locale.getDefault()).format(
                mViewModel.toTimeMillis
            )
        )

        // Both ends are shown through getTimeFromMillis, so a range spanning several days shows
        // only the two clock times.
        tvTime.text = "${getTimeFromMillis(mViewModel.fromTimeMillis)} - ${getTimeFromMillis(mViewModel.toTimeMillis)}"

        mViewModel.getHistory(selectedDateLabel, mViewModel.fromTimeMillis, mViewModel.toTimeMillis)
    }

    companion object {
        private const val ARG_CALLED_FROM = "calledFrom"
        private const val ARG_VALUE_DASHBOARD = "dashboard"
        private const val ARG_VALUE_HISTORY = "history"
        private const val ARG_FROM = "fromTimeMillis"
        private const val ARG_TO = "toTimeMillis"

        /**
         * These tell the pickers which step of the pair is running.
         */
        const val FROM_DATE_TIME = 0
        const val TO_DATE_TIME = 1

        const val CUSTOM = 0
        const val TODAY = 1
        const val YESTERDAY = 2
        const val LAST_SEVEN_DAY = 3

        /**
         * Builds a dashboard-mode launch; no range extras are set, so the view model's range is
         * left as it is.
         */
        fun getInstanceForDashboard(context: Context, device: Device): Intent {
            val intent = Intent(context, HistoryActivity::class.java)
            Constant.putDevice(intent, device)
            intent.putExtra(ARG_CALLED_FROM, ARG_VALUE_DASHBOARD)
            return intent
        }

        fun getInstanceForHistory(context: Context, device: Device): Intent {
            val intent = Intent(context, HistoryActivity::class.java)
            Constant.putDevice(intent, device)
            intent.putExtra(ARG_CALLED_FROM, ARG_VALUE_HISTORY)
            return intent
        }

        // Opens history mode for the picked device and range; the device comes from AppDatabase.
        fun start(context: Context, data: HistorySelectActivity.DeviceHistoryData) {
            // The date and time fields are joined with a space and must fit this pattern, for
            // example a year-month-day date followed by 08:30; a string that does not fit makes
            // parse throw.
            val format = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
            // All stored devices are read on the calling thread. If none has the requested id, the
            // method returns and nothing is started.
            val device = AppDatabase.getInstance(context).deviceDao().getAll().firstOrNull { it.id == data.device_id } ?: return
            context.startActivity(getInstanceForHistory(context, device)
                .putExtra(ARG_FROM, format.parse("${data.from_date} ${data.from_time}")!!.time)
                .putExtra(ARG_TO, format.parse("${data.to_date} ${data.to_time}")!!.time))
        }
    }
}
