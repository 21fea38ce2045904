package android.gpswox.com.gpswoxclientv3.main

import android.gpswox.com.gpswoxclientv3.StandIn
import android.gpswox.com.gpswoxclientv3.mainScreen.views.MainMapActivity
import android.gpswox.com.gpswoxclientv3.mainScreen.views.map.MapTypeFragment
import android.gpswox.com.gpswoxclientv3.models.devices.Device
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.devices.add_edit_device.AddEditObjectActivity
import android.gpswox.com.gpswoxclientv3.pauseFrames
import android.gpswox.com.gpswoxclientv3.utils.MarkerImageConstant
import android.gpswox.com.gpswoxclientv3.utils.database.AppDatabase
import android.gpswox.com.gpswoxclientv3.waitFor
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.dalpcorp.ubicar.wox1.R
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.Marker
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.tabs.TabLayout
import net.alexandroid.shpref.ShPref
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import trackingserver.TrackingServer
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private lateinit var activity: MainMapActivity
    private lateinit var map: GoogleMap

    @Before fun setUp() { pauseFrames(); StandIn.start() }
    @After fun tearDown() = StandIn.stop()

    private fun open(email: String = "demo@tracking.example", password: String = "DEMO_PASSWORD") {
        StandIn.signIn(email, password)
        activity = Robolectric.buildActivity(MainMapActivity::class.java).setup().get()
        frames()
        val mapFragment = activity.supportFragmentManager.findFragmentByTag("mainMap")!!.childFragmentManager
            .findFragmentById(R.id.mapContainer) as SupportMapFragment
        mapFragment.getMapAsync { map = it }
        waitFor { ::map.isInitialized && markers().isNotEmpty() }
    }

    private val canvas by lazy { activity.window.decorView.let { Canvas(Bitmap.createBitmap(it.width, it.height, Bitmap.Config.ARGB_8888)) } }
    // One frame per clock move; the drawers slide only while drawn
    private fun frames(ms: Long = 1000) = repeat((ms / 16).toInt()) {
        shadowOf(Looper.getMainLooper()).idleFor(16, TimeUnit.MILLISECONDS)
        activity.window.decorView.draw(canvas)
    }
    @Suppress("UNCHECKED_CAST")
    private fun markers() = GoogleMap::class.java.getDeclaredField("markers").apply { isAccessible = true }.get(map) as List<Marker>
    private fun <T : View> v(id: Int): T = activity.findViewById(id)
    private val drawer get() = v<DrawerLayout>(R.id.drawer)
    private fun click(id: Int) { v<View>(id).performClick(); frames() }

    @Test
    fun mapShowsDevicesAndUpdaterRefreshesThem() {
        MarkerImageConstant.mapMarkerImages.clear()
        open()
        waitFor { markers().map { it.title }.toSet() == setOf("Truck 01", "Van 02", "Car 03") && markers().all { it.icon != null } }
        assertEquals(3, AppDatabase.getInstance(activity).deviceDao().getAll().size)
        waitFor { MarkerImageConstant.mapMarkerImages.keys == setOf(1, 2, 3, 4, 5) }

        TrackingServer.store.t("devices")[0].addProperty("name", "Truck 99")
        frames(10000)
        waitFor { markers().any { it.title == "Truck 99" } }
        assertTrue(AppDatabase.getInstance(activity).deviceDao().getAll().any { it.name == "Truck 99" })
        // the rotating truck's marker turns to the device's course on each update
        frames(4000)
        val truck = markers().single { it.title == "Truck 99" }
        assertEquals((truck.tag as Device).course!!.toFloat(), truck.rotation)
    }

    @Test
    fun tappingMarkerShowsBottomNavigationAndBackUndoesLayers() {
        open("fleet@tracking.example", "fleet123")
        val mapView = activity.supportFragmentManager.findFragmentByTag("mainMap")!!.requireView()
        val bottomNav = v<BottomNavigationView>(R.id.bottom_navigation)
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
            mapView.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), it, mapView.width / 2f, mapView.height / 2f, 0))
        }
        frames()
        assertEquals(View.VISIBLE, bottomNav.visibility)

        bottomNav.selectedItemId = R.id.deviceInfoFragment
        frames()
        val sheet = BottomSheetBehavior.from(v<View>(R.id.flContainer))
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet.state)
        val info = activity.supportFragmentManager.findFragmentById(R.id.flContainer)!!.requireView()
        val d = activity.sharedViewModel.observeSelectedDevice().value!!
        assertEquals(listOf("Pickup 04", d.address, "${d.speed} km/h", d.time),
            listOf(R.id.tvDeviceName, R.id.tvDeviceAddress, R.id.tvDeviceSpeed, R.id.tvDeviceTime).map { info.findViewById<TextView>(it).text.toString() })

        bottomNav.selectedItemId = R.id.deviceEventsFragment
        frames()
        val events = activity.supportFragmentManager.findFragmentById(R.id.flContainer)!!.requireView() as RecyclerView
        waitFor { events.adapter!!.itemCount == 1 }

        bottomNav.selectedItemId = R.id.mapFragment
        frames()
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheet.state)

        bottomNav.selectedItemId = R.id.deviceInfoFragment
        click(R.id.fabNavigationDrawer)
        assertTrue(drawer.isDrawerOpen(Gravity.START))
        activity.onBackPressed(); frames()
        assertFalse(drawer.isDrawerOpen(Gravity.START))
        click(R.id.fabNotificationsDrawer)
        assertTrue(drawer.isDrawerOpen(Gravity.END))
        activity.onBackPressed(); frames()
        assertFalse(drawer.isDrawerOpen(Gravity.END))
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet.state)
        activity.onBackPressed(); frames()
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheet.state)
        activity.onBackPressed(); frames()
        // the bar's slide-out end hides it; a bar left visible would keep the next back from leaving
        assertEquals(View.INVISIBLE, bottomNav.visibility)
        assertEquals(null, activity.sharedViewModel.observeSelectedDevice().value)
        activity.onBackPressed(); frames()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun fabsToggleDrawersAndMapTypeDialogChangesMap() {
        open()
        click(R.id.fabNavigationDrawer)
        assertTrue(drawer.isDrawerOpen(Gravity.START))
        click(R.id.fabNavigationDrawer)
        assertFalse(drawer.isDrawerOpen(Gravity.START))

        click(R.id.fabMapType)
        val dialog = activity.supportFragmentManager.findFragmentByTag("map_type_dialog_fragment") as MapTypeFragment
        fun row(list: Int, i: Int) = dialog.requireView().findViewById<RecyclerView>(list).findViewHolderForAdapterPosition(i)!!.itemView.findViewById<View>(R.id.llRoot_s)
        row(R.id.rcMapType, 1).performClick(); frames()
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.mapType)
        val before = markers().size
        row(R.id.rcUtilities, 1).performClick()
        waitFor { markers().size == before + 2 }
        row(R.id.rcUtilities, 1).performClick(); frames()
        assertEquals(before, markers().size)
    }

    @Test
    fun drawersListMenuGroupsDevicesAndEvents() {
        open()
        click(R.id.fabNavigationDrawer)
        assertEquals(listOf(R.string.navigation, R.string.text_groups, R.string.devices).map(activity::getString),
            v<TabLayout>(R.id.tabLayout).let { t -> (0 until t.tabCount).map { t.getTabAt(it)!!.text.toString() } })
        assertTrue(v<RecyclerView>(R.id.rcMenuButtons).adapter!!.itemCount > 0)
        val pager = v<ViewPager>(R.id.vpNavigation)
        pager.currentItem = 1; frames()
        val groups = v<ListView>(R.id.lvDevicesGroups)
        waitFor { groups.count == 3 }
        groups.performItemClick(groups.getChildAt(2), 2, 2); frames()
        assertEquals(2, pager.currentItem)
        val devices = v<RecyclerView>(R.id.rvDevices)
        assertEquals(1, devices.adapter!!.itemCount)
        val row = devices.findViewHolderForAdapterPosition(0)!!.itemView
        row.findViewById<View>(R.id.ivEditDevice).performClick()
        val edit = shadowOf(activity).nextStartedActivity
        assertEquals(AddEditObjectActivity::class.java.name, edit.component!!.className)
        assertTrue(edit.getStringExtra("edit_device_extra")!!.contains("Car 03"))
        click(R.id.fabAddDevice)
        assertEquals(AddEditObjectActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        row.performClick(); frames()
        assertFalse(drawer.isDrawerOpen(Gravity.START))
        assertEquals(View.VISIBLE, v<View>(R.id.bottom_navigation).visibility)
        assertEquals("Car 03", activity.sharedViewModel.observeSelectedDevice().value!!.name)

        click(R.id.fabNotificationsDrawer)
        val events = v<RecyclerView>(R.id.rvNotifications)
        waitFor { events.adapter!!.itemCount == 4 }
        events.findViewHolderForAdapterPosition(0)!!.itemView.performClick(); frames()
        assertFalse(drawer.isDrawerOpen(Gravity.END))
        assertTrue(markers().any { it.title == activity.sharedViewModel.getSelectedEvent().value!!.message })
    }

    @Test
    fun pushTokenReachesServer() {
        open()
        waitFor { TrackingServer.store.pushToken("demo@tracking.example") != null }
        assertEquals(ShPref.getString("firebase_instance_token"), TrackingServer.store.pushToken("demo@tracking.example"))
    }
}
