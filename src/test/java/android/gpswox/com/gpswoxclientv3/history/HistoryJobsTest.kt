package android.gpswox.com.gpswoxclientv3.history

import android.app.*
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.gpswox.com.gpswoxclientv3.*
import android.gpswox.com.gpswoxclientv3.base.Result
import android.gpswox.com.gpswoxclientv3.base.startOfDayMillis
import android.gpswox.com.gpswoxclientv3.mainScreen.objctlist.ObjectListActivity
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.history.detailed.route.RouteFragment
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.history.select.HistorySelectActivity
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.object_history.*
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.object_history.dashbaord.DashboardFragment
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.object_history.list.ObjectHistoryList
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.object_history.map.ObjectHistoryMap
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.object_history.trips.*
import android.gpswox.com.gpswoxclientv3.models.history.HistoryResponse
import android.gpswox.com.gpswoxclientv3.models.history.Trip
import android.gpswox.com.gpswoxclientv3.utils.Constant
import android.gpswox.com.gpswoxclientv3.utils.database.AppDatabase
import android.gpswox.com.gpswoxclientv3.utils.networking.NetworkingManager
import android.view.*
import android.view.View.MeasureSpec.*
import android.widget.*
import androidx.core.view.children
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.app.progresviews.ProgressWheel
import com.dalpcorp.ubicar.wox1.R
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.*
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout
import com.google.gson.*
import net.alexandroid.shpref.ShPref
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import trackingserver.*
import java.text.*
import java.util.*
import com.google.android.material.R as M

/** Object list, history, dashboard and history search, signed in as the demo user; figures are checked against the stand-in's own history of the range. */
@RunWith(RobolectricTestRunner::class)
class HistoryJobsTest {
    private val ctx get() = RuntimeEnvironment.getApplication()
    private val minute = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
    private val from = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -1); set(Calendar.HOUR_OF_DAY, 6); set(Calendar.MINUTE, 0) }

    @Before fun setUp() { pauseFrames(); StandIn.start(); StandIn.signIn() }
    @After fun tearDown() = StandIn.stop()

    @Test
    fun objectListSearchesAndHandsOnTheTappedDevice() {
        val all = devices()
        assertEquals(listOf("Truck 01", "Van 02", "Car 03"), all.map { it.name }) // the demo user's two groups
        var a = open(ObjectListActivity.getInstanceForResult(ctx))
        waitFor { names(a) == all.map { it.name } }
        a.findViewById<EditText>(R.id.edSearch).setText("car")
        waitFor { names(a) == listOf("Car 03") }
        rows(a.root, R.id.rvObjectList)[0].performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        assertEquals(all[2].id, Constant.getDevice(shadowOf(a).resultIntent)!!.id)

        a = open(Intent(ctx, ObjectListActivity::class.java))
        waitFor { names(a).isNotEmpty() }
        rows(a.root, R.id.rvObjectList)[0].performClick()
        assertEquals(all[0].id, Constant.getDevice(shadowOf(a).nextStartedActivity)!!.id)
    }

    @Test
    fun objectListWithoutDevicesToastsTheFailure() {
        TrackingServer.store.t("devices").removeIf { it.int("user_id") == 1 }
        open(ObjectListActivity.getInstanceForResult(ctx))
        waitFor { lastToast() == "Nenhum objeto encontrado" }
    }

    @Test
    fun historyShowsTheStoredPointsOfTheAskedRange() {
        val a = history(HistoryActivity.getInstanceForHistory(ctx, devices()[0]))
        assertEquals(Calendar.getInstance().startOfDayMillis() / 1000, vm(a).fromTimeMillis / 1000)
        // the figures come from yesterday, which holds data at any hour
        a.findViewById<TabLayout>(R.id.tbDateSlider).getTabAt(1)!!.select()
        loaded(a)
        assertEquals(Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -1) }.startOfDayMillis(), vm(a).fromTimeMillis)
        val h = server(a)
        val points = h.groups().flatMap { g -> g.getAsJsonArray("items").map { it.asJsonObject } }
        val times = points.map { it.s("time") }
        header(a, h)
        val rows = rows(a.root, R.id.rvObjectHistoryList).map { text(it, R.id.tvDateTime) to text(it, R.id.tvLocation) }
        assertEquals(listOf(times.first(), times.last()), listOf(rows.first().first, rows.last().first))
        val located = points.filter { it.has("location") }.associate { it.s("time") to it.s("location") }
        rows.forEach { (time, place) -> assertTrue(time in times); assertEquals(located[time] ?: place, place) }

        val map = tab<ObjectHistoryMap>(a, R.id.historyMapFragment)
        waitFor { map.mGoogleMap?.kept<Polyline>("polylines")?.isNotEmpty() == true }
        val route = points.map { LatLng(it["lat"].asDouble, it["lng"].asDouble) }
        assertEquals(route, map.mGoogleMap!!.kept<Polyline>("polylines")[0].points)
        assertEquals(listOf(route.first(), route.last()), map.mGoogleMap!!.kept<Marker>("markers").filter { it.zIndex == 5f }.map { it.position })

        val trips = h.groups().filter { it["status"].asInt in 1..2 }
        val tripsTab = tab<HistoryTrips>(a, R.id.historyTripsFragment)
        val tripRows = rows(tripsTab.requireView(), R.id.rvTrips)
        assertEquals(trips.map { it.s("time") }, tripRows.map { text(it, R.id.tvDuration) })
        val firstPoints = trips.map { it.getAsJsonArray("items")[0].asJsonObject }
        val start = firstPoints.indexOfFirst { it.has("location") } // the range may begin mid-drive
        assertEquals(firstPoints[start].s("location"),
            text(tripRows[start], if (trips[start]["status"].asInt == 1) R.id.tvStartLocation else R.id.tvStopLocation))
        // a drive row shows an afternoon start and an end past midnight on the 24-hour clock
        val drive = tripsTab.requireView().findViewById<RecyclerView>(R.id.rvTrips)
            .getChildViewHolder(tripRows[trips.indexOfFirst { it["status"].asInt == 1 }]) as HistoryTripAdapter.TripViewHolder
        drive.bind(Trip(1).apply { startDateTime = "17-12-2026 14:05:00"; endDateTime = "18-12-2026 00:10:00" })
        assertEquals(listOf("14:05", "00:10"), listOf(text(drive.itemView, R.id.tvStartTime), text(drive.itemView, R.id.tvEndTime)))
        tripRows[0].performClick()
        waitFor { (tripsTab.childFragmentManager.findFragmentByTag("TripInfo") as? TripInfoDialog)?.view != null }
        val sheet = tripsTab.childFragmentManager.findFragmentByTag("TripInfo") as TripInfoDialog
        val sheetMap = TripInfoDialog::class.java.getDeclaredField("mGoogleMap").apply { isAccessible = true }
        waitFor { sheetMap.get(sheet) != null }
        assertEquals(List(2) { trips[0].getAsJsonArray("items").size() }, listOf(sheet.requireView().findViewById<RecyclerView>(R.id.rvObjectHistoryList).adapter!!.itemCount,
            (sheetMap.get(sheet) as GoogleMap).kept<Polyline>("polylines")[0].points.size))
        sheet.dismiss()

        tab<ObjectHistoryList>(a, R.id.objectHistoryListFragment)

        // the time label: "from" typed as 00:30 in the first picker, "to" kept in the second
        a.findViewById<View>(R.id.tvTime).performClick()
        for (typed in listOf(true, false)) {
            waitFor { (a.supportFragmentManager.findFragmentByTag("TimePicker") as? DialogFragment)?.dialog?.isShowing == true }
            val dialog = (a.supportFragmentManager.findFragmentByTag("TimePicker") as DialogFragment).requireDialog()
            if (typed) {
                dialog.findViewById<View>(M.id.material_timepicker_mode_button).performClick()
                dialog.findViewById<View>(M.id.material_hour_text_input).find<EditText>()[0].setText("0")
                dialog.findViewById<View>(M.id.material_minute_text_input).find<EditText>()[0].setText("30")
            }
            dialog.findViewById<View>(M.id.material_timepicker_ok_button).performClick()
            waitFor { !dialog.isShowing }
        }
        loaded(a)
        assertTrue(text(a.root, R.id.tvTime).startsWith("00:30 - "))
        header(a, server(a))
    }

    @Test
    fun dashboardFiguresFollowTheChosenRange() {
        val a = history(HistoryActivity.getInstanceForDashboard(ctx, devices()[0]))
        figures(a, "Today")
        for ((preset, label) in listOf(HistoryActivity.YESTERDAY to "Yesterday", HistoryActivity.LAST_SEVEN_DAY to "Last 7 days", HistoryActivity.CUSTOM to null)) {
            shadowOf(a).clickMenuItem(R.id.menuDateRange)
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(preset)
            if (label != null) { figures(a, label); continue }
            // custom: "from" yesterday 06:00 in the first date-time picker, "to" kept in the second
            for (set in listOf(true, false)) {
                val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
                if (set) {
                    dialog.root.find<DatePicker>()[0].updateDate(from[Calendar.YEAR], from[Calendar.MONTH], from[Calendar.DAY_OF_MONTH])
                    dialog.root.find<TimePicker>()[0].apply { hour = 6; minute = 0 }
                }
                dialog.getButton(BUTTON_POSITIVE).performClick()
                if (set) waitFor { ShadowDialog.getLatestDialog() != dialog }
            }
            figures(a, "${minute.format(from.time)} - ${minute.format(vm(a).toTimeMillis)}")
        }
        // an answer with a group without points and no fuel figure: no route, so the camera centres on the device's pin; the cost is 0
        loaded(a)
        val h = server(a).apply { add("items", Gson().fromJson("[{status: 5, items: []}]", JsonArray::class.java)); addProperty("fuelConsumption", "") }
        vm(a).mHistoryData.value = Result.success(Gson().fromJson(h, HistoryResponse::class.java))
        val map = (current(a) as DashboardFragment).mGoogleMap!!
        val device = vm(a).mSelectedDevice!!.let { LatLng(it.lat, it.lng) }
        waitFor { map.kept<Marker>("markers").isNotEmpty() }
        assertEquals(listOf(listOf(device), device, 13.6f, "CLP 0"),
            listOf(map.kept<Marker>("markers").map { it.position }, map.cameraPosition.target, map.cameraPosition.zoom, text(a.root, R.id.tvFuel)))
    }

    @Test
    fun historySearchOpensThePickedRangeAndItsRouteTimeline() {
        val kept = devices()
        AppDatabase.getInstance(ctx).deviceDao().insertAll(kept)
        val s = Robolectric.buildActivity(HistorySelectActivity::class.java).setup().get()
        waitFor { s.findViewById<View>(R.id.cvBtnSelectDevice).hasOnClickListeners() }
        s.findViewById<View>(R.id.cvBtnSelectDevice).performClick()
        val list = ShadowDialog.getLatestDialog().root.find<ListView>()[0]
        assertEquals(kept.map { it.name }, (0 until list.count).map { list.getItemAtPosition(it) })
        list.performItemClick(null, 1, 0)

        // from: yesterday 06:00; to: the preset end of today
        s.findViewById<View>(R.id.cvBtnSelectDateFrom).performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(from[Calendar.YEAR], from[Calendar.MONTH], from[Calendar.DAY_OF_MONTH]) }.getButton(BUTTON_POSITIVE).performClick()
        waitFor { ShadowDialog.getLatestDialog() is TimePickerDialog }
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply { updateTime(6, 0) }.getButton(BUTTON_POSITIVE).performClick()
        waitFor { text(s.root, R.id.tvSelectedDateFromValue) == minute.format(from.time) }
        s.findViewById<View>(R.id.fabSearch).performClick()
        val a = history(shadowOf(s).nextStartedActivity)
        assertEquals(kept[1].id, vm(a).mSelectedDevice!!.id)
        assertEquals(minute.format(from.time), minute.format(vm(a).fromTimeMillis))
        assertTrue(minute.format(vm(a).toTimeMillis).endsWith(" 23:59"))

        val groups = server(a).groups().filter { it["status"].asInt in 1..2 }.map { g -> g.getAsJsonArray("items").map { it.asJsonObject } }
        val trips = groups.map { g -> g.map { it.s("time") } }
        val rows = rows(tab<RouteFragment>(a, R.id.routeFragment).requireView(), R.id.rcHistoryTimeline)
        assertEquals(trips.map { "${it.first()} - ${it.last()}" }, rows.map { text(it, R.id.tvTimelinePeriod) })
        rows[1].performClick()
        waitFor { current(a) is ObjectHistoryMap }
        assertEquals(trips[1], vm(a).mSelectedTrip.value!!.map { it.time })
        // the map draws the picked route alone, with its flags
        val map = current(a) as ObjectHistoryMap
        waitFor { map.mGoogleMap?.kept<Polyline>("polylines")?.isNotEmpty() == true }
        val route = groups[1].map { LatLng(it["lat"].asDouble, it["lng"].asDouble) }
        assertEquals(route, map.mGoogleMap!!.kept<Polyline>("polylines")[0].points)
        assertEquals(listOf(route.first(), route.last()), map.mGoogleMap!!.kept<Marker>("markers").filter { it.zIndex == 5f }.map { it.position })

        // a day without data empties the timeline and says so; a day with data hides that again
        val timeline = tab<RouteFragment>(a, R.id.routeFragment).requireView()
        for ((day, empty) in listOf(5 to true, 1 to false)) {
            a.findViewById<TabLayout>(R.id.tbDateSlider).getTabAt(day)!!.select()
            loaded(a)
            assertEquals(listOf(empty, empty), listOf(rows(timeline, R.id.rcHistoryTimeline).isEmpty(), timeline.findViewById<View>(R.id.tvNoEventsInThis).isShown))
        }
        // the bottom navigation's map item still draws the whole range
        val whole = tab<ObjectHistoryMap>(a, R.id.historyMapFragment)
        waitFor { whole.mGoogleMap?.kept<Polyline>("polylines")?.isNotEmpty() == true }
        assertEquals(server(a).groups().sumOf { it.getAsJsonArray("items").size() }, whole.mGoogleMap!!.kept<Polyline>("polylines")[0].points.size)
    }

    private fun devices() = NetworkingManager().getDevices().execute().body()!!.flatMap { it.items }
    private fun open(intent: Intent) = Robolectric.buildActivity(ObjectListActivity::class.java, intent).setup().get()
    private fun names(a: Activity) = rows(a.root, R.id.rvObjectList).map { text(it, R.id.tvObjectName) }
    private fun history(intent: Intent) = Robolectric.buildActivity(HistoryActivity::class.java, intent).setup().get().also { loaded(it) }
    private fun vm(a: HistoryActivity) = ViewModelProvider(a).get(HistoryViewModel::class.java)

    private fun loaded(a: HistoryActivity) {
        waitFor { vm(a).mHistoryData.value !is Result.Loading }
        assertTrue("${vm(a).mHistoryData.value}", vm(a).mHistoryData.value is Result.Success)
    }

    /** The stand-in's history of the activity's device and range, asked in whole minutes as the app asks it. */
    private fun server(a: HistoryActivity): JsonObject {
        val m = vm(a)
        val q = listOf("from" to m.fromTimeMillis, "to" to m.toTimeMillis).flatMap { (k, t) -> minute.format(t).split(" ").let { listOf("${k}_date" to it[0], "${k}_time" to it[1]) } }
            .toMap().plus("device_id" to "${m.mSelectedDevice!!.id}").mapValues { listOf(it.value) }
        val store = TrackingServer.store
        return Gson().toJsonTree(store.history(store.user(ShPref.getString("user_hash_key_api"))!!, q, "")).asJsonObject
    }

    private fun JsonObject.s(k: String) = get(k).asString
    private fun JsonObject.groups() = getAsJsonArray("items").map { it.asJsonObject }

    private fun header(a: HistoryActivity, h: JsonObject) = current(a)!!.requireView().let { v ->
        assertEquals(listOf(h.s("moveDuration"), h.s("stopDuration"), h.s("distanceSum")), listOf(text(v, R.id.tvMoveDuration), text(v, R.id.tvStopDuration), text(v, R.id.tvDistanceSum)))
    }

    /** Subtitle, distance, durations, fuel cost (the device's price × the consumption) and top speed on the wheel. */
    private fun figures(a: HistoryActivity, label: String) {
        val wheel = ProgressWheel::class.java.getDeclaredField("stepCountText").apply { isAccessible = true }
        fun shown() = a.root.let { v -> listOf(a.supportActionBar!!.subtitle.toString(), text(v, R.id.tvDistanceSum), text(v, R.id.tvMoveDuration),
            text(v, R.id.tvStopDuration), text(v, R.id.tvFuel), wheel.get(v.findViewById(R.id.wheelProgress))) }
        fun expected() = server(a).let { h ->
            val fuel = h.getAsJsonObject("device").s("fuelPrice").toDouble() * h.s("fuelConsumption").substringBefore(" ").toDouble()
            listOf(label, h.s("distanceSum"), h.s("moveDuration"), h.s("stopDuration"),
                "CLP " + DecimalFormat("#.##", DecimalFormatSymbols(Locale.US)).format(fuel), h.s("topSpeed").substringBefore(" ").toDouble().toString())
        }
        runCatching { waitFor { shown() == expected() } } // the dashboard asks again once its map is ready
        assertEquals(expected(), shown())
    }

    private inline fun <reified T : Fragment> tab(a: HistoryActivity, id: Int): T {
        a.findViewById<BottomNavigationView>(R.id.bottomNavObjectHistory).selectedItemId = id
        waitFor { (current(a) as? T)?.view != null }
        return current(a) as T
    }

    private fun current(a: HistoryActivity) = a.supportFragmentManager.findFragmentById(R.id.objectHistoryNavHost)!!.childFragmentManager.primaryNavigationFragment

    private val Activity.root: View get() = window.decorView
    private val Dialog.root: View get() = window!!.decorView
    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    private fun rows(v: View, id: Int) = v.findViewById<RecyclerView>(id).run {
        measure(makeMeasureSpec(1080, EXACTLY), makeMeasureSpec(20000, EXACTLY)); layout(0, 0, 1080, 20000); children.toList()
    }

    private inline fun <reified T : View> View.find() = all(this).filterIsInstance<T>()
    private fun all(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.children?.flatMap { all(it) }?.toList().orEmpty())

    @Suppress("UNCHECKED_CAST")
    private fun <T> GoogleMap.kept(field: String) = GoogleMap::class.java.getDeclaredField(field).apply { isAccessible = true }.get(this) as List<T>
}
