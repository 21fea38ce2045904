/*
 * Exercises navigation-menu tools on the main screen under Robolectric against the tracking
 * server: holding a command button, sharing a location link, saving fuel data, changing the
 * password, and the support, logout and exit entries. tap builds the main screen once per test and
 * clicks a menu row. next opens what an activity last started, and row reads a list row's texts.
 * Checks go to toasts, started intents and the server's store.
 */
package android.gpswox.com.gpswoxclientv3.tools

import android.app.Activity
import android.content.Intent
import android.gpswox.com.gpswoxclientv3.*
import android.gpswox.com.gpswoxclientv3.alerts.*
import android.gpswox.com.gpswoxclientv3.login.views.LoginActivity
import android.gpswox.com.gpswoxclientv3.mainScreen.views.MainMapActivity
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.tools.gprsCommands.*
import android.gpswox.com.gpswoxclientv3.sharing.LocationShareActivity
import android.gpswox.com.gpswoxclientv3.utils.adapters.*
import android.gpswox.com.gpswoxclientv3.utils.networking.NetworkingManager
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.dalpcorp.ubicar.wox1.R
import com.google.android.material.chip.ChipGroup
import net.alexandroid.shpref.ShPref
import org.junit.*
import org.junit.Assert.assertEquals
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import trackingserver.TrackingServer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class NavigationToolsTest {
    /**
     * This is built on a test's first tap and reused afterwards, so every menu click in one test
     * reaches the same main screen.
     */
    private lateinit var main: MainMapActivity
    /**
     * As a getter, this reads TrackingServer.store afresh on each use instead of keeping one
     * captured earlier.
     */
    private val store get() = TrackingServer.store

    @Before fun setUp() { pauseFrames(); StandIn.start(); StandIn.signIn() }
    @After fun tearDown() = StandIn.stop()

    private fun tap(item: MenuItem) {
        if (!::main.isInitialized) main = Robolectric.buildActivity(MainMapActivity::class.java).setup().get()
        val at = NavMenuAdapter {}.menuItems.indexOf(item)
        // Scrolling first gives lower menu rows a view holder. Rows off screen have none, so
        // findViewHolderForAdapterPosition would give null.
        val row = { main.findViewById<RecyclerView>(R.id.rcMenuButtons)?.run { scrollToPosition(at); findViewHolderForAdapterPosition(at) } }
        settle { row() != null }
        row()!!.itemView.performClick()
    }

    /**
     * Robolectric's nextStartedActivity takes the intent off the queue, so successive calls open
     * successive activities that from started.
     */
    private fun <T : Activity> next(from: Activity, cls: Class<T>): T =
        Robolectric.buildActivity(cls, shadowOf(from).nextStartedActivity).setup().get()

    /** The texts of [ids] in row [at] of [rv]. */
    private fun row(rv: RecyclerView, at: Int, vararg ids: Int): String {
        settle { rv.findViewHolderForAdapterPosition(at) != null }
        return ids.joinToString(" ") { rv.findViewHolderForAdapterPosition(at)!!.itemView.findViewById<TextView>(it).text }
    }

    @Test
    fun commandFiresOnlyWhenHeldItsFullTime() {
        tap(MenuItem.Commands)
        pickDevice(main, "Truck 01")
        val c = next(main, GprsCommandsActivityV2::class.java)
        val rv = c.findViewById<RecyclerView>(R.id.rvCommands)
        assertEquals("Engine stop", row(rv, 0, R.id.tvCommandName))
        fun touch(at: Int, action: Int, wait: Long) {
            // Sends one touch to that row's fire button, then advances the main looper by wait ms
            // so callbacks due by then run.
            rv.findViewHolderForAdapterPosition(at)!!.itemView.findViewById<View>(R.id.fabFireCommand).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0f, 0f, 0))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(wait))
        }
        // This is a press lasting ms, then a release followed by another second of looper time.
        fun hold(ms: Long) { touch(0, MotionEvent.ACTION_DOWN, ms); touch(0, MotionEvent.ACTION_UP, 1000L) }
        hold(1000)
        // A 1000 ms hold sends nothing while the 1600 ms hold below does, so the required time
        // lies between the two.
        assertEquals(0, store.sent.size)
        hold(1600)
        settle { lastToast() == c.getString(R.string.success) }
        assertEquals("1 engineStop", store.sent.single().let { "${it["device_id"]} ${it["type"].asString}" })
        // a second row held while the first is lifted early: only the second, held its full time, fires
        touch(0, MotionEvent.ACTION_DOWN, 100); touch(1, MotionEvent.ACTION_DOWN, 400)
        // Traced: row 0 is down for 100 + 400 = 500 ms before its release, and row 1 for 400 +
        // 1600 = 2000 ms, so only row 1's engineResume is expected.
        touch(0, MotionEvent.ACTION_UP, 1600); touch(1, MotionEvent.ACTION_UP, 0)
        settle { store.sent.size == 2 }
        assertEquals("engineResume", store.sent.last()["type"].asString)
        // Choosing another device from the commands screen should reload the list for it, checked
        // through its third row.
        c.findViewById<View>(R.id.viewObjectSelect).performClick()
        pickDevice(c, "Van 02")
        settle { row(rv, 2, R.id.tvCommandName) == "Reboot" }
        c.findViewById<View>(R.id.btnSensor).performClick()
        val sensors = next(c, SensorsActivity::class.java).findViewById<RecyclerView>(R.id.rvSensors)
        assertEquals("Temperature 4.5 °C", row(sensors, 1, R.id.tvSensorName, R.id.tvSensorValue))
    }

    @Test
    fun shareLinkNeedsDurationAndGoesToChooser() {
        // This is counted first so the later check can prove that the attempt without a device
        // added no link.
        val links = store.t("share_links").size
        tap(MenuItem.ShareLocation)
        pickDevice(main, "Van 02")
        val s = next(main, LocationShareActivity::class.java)
        val share = s.findViewById<View>(R.id.btnShareLink)
        share.performClick()
        assertEquals(s.getString(R.string.share_duration_selection), lastToast())
        // opened with no device: a duration alone makes no link
        Robolectric.buildActivity(LocationShareActivity::class.java).setup().get().run {
            findViewById<ChipGroup>(R.id.chipGroupDuration).getChildAt(10).performClick()
            findViewById<View>(R.id.btnShareLink).performClick()
        }
        assertEquals(listOf(s.getString(R.string.please_select_object), 0), listOf(lastToast(), store.t("share_links").size - links))
        // Chip 10 must be stored with expiration type duration, and chip 0 with none.
        for ((chip, type) in listOf(10 to "duration", 0 to "none")) {
            s.findViewById<ChipGroup>(R.id.chipGroupDuration).getChildAt(chip).performClick()
            share.performClick()
            var chooser: Intent? = null
            settle { shadowOf(s).nextStartedActivity?.takeIf { it.action == Intent.ACTION_CHOOSER }?.also { chooser = it } != null }
            val link = store.t("share_links").last()
            assertEquals(type, link["expiration_type"].asString)
            // Store.shareLink ends its url with the new hash, so the text handed to the chooser
            // must end with it.
            assertEquals(true, chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith(link["hash"].asString))
        }
    }

    @Test
    fun fuelIsSavedForPickedObject() {
        tap(MenuItem.Fuel)
        settle { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.edKmPerLiter) != null }
        val d = dialog()
        d.click(R.id.viewObjectSelect)
        pickDevice(main, "Van 02")
        val fields = { listOf(R.id.edKmPerLiter, R.id.edCostForLiter).map { d.findViewById<TextView>(it).text.toString() } }
        settle { fields() == listOf("9", "1050") }
        // This is a live reference to the store's device_data for device 2, so checks after the
        // save see what the server changed.
        val data = store.t("devices").first { it["id"].asInt == 2 }.getAsJsonObject("device_data")
        d.set(R.id.edKmPerLiter, "11"); d.set(R.id.edCostForLiter, ""); d.click(R.id.btnSave)
        assertEquals(main.getString(R.string.error_not_all_fields_entered), lastToast())
        // An empty cost keeps the dialog open and leaves the stored price unchanged.
        assertEquals(listOf(true, "1050"), listOf(d.isShowing, data["fuel_price"].asString))
        // Van 02 has no min_fuel_fillings/min_fuel_thefts: they are left out, and the device list still reads
        d.set(R.id.edCostForLiter, "990"); d.click(R.id.btnSave)
        settle { dialog() != d && dialog().findViewById<View>(R.id.btnOk) != null }
        // asString also reads numbers. Store.updateDevice only touches keys the form carries, so
        // fields Van 02 lacks stay absent.
        assertEquals("11 990 false", "${data["fuel_quantity"].asString} ${data["fuel_price"].asString} ${data.has("min_fuel_fillings")}")
        // The device list is fetched through NetworkingManager and counted across all groups.
        assertEquals(3, NetworkingManager().getDevices().execute().body()!!.sumOf { it.items.size })
    }

    @Test
    fun changedPasswordSignsOutAndWorksNext() {
        tap(MenuItem.ChangePassword)
        val d = dialog()
        d.click(R.id.btnSave)
        assertEquals(main.getString(R.string.error_not_all_fields_entered), lastToast())
        d.set(R.id.edNewPass, "newpass1"); d.set(R.id.edRetypePass, "newpass2"); d.click(R.id.btnSave)
        assertEquals(main.getString(R.string.password_not_match), lastToast())
        d.set(R.id.edRetypePass, "newpass1"); d.click(R.id.btnSave)
        settle { dialog().findViewById<View>(R.id.btnOk)?.isShown == true }
        dialog().click(R.id.btnOk)
        // Confirming the success dialog must lead to LoginActivity, and the new password must then
        // log in at the store.
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertEquals(1, (store.login("demo@tracking.example", "newpass1") as Map<*, *>)["status"])
    }

    @Test
    fun supportLogOutAndClearUser() {
        // With checkActivities on, Robolectric's startActivity throws when nothing resolves the
        // intent, so the support entry should answer with a toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        tap(MenuItem.Support)
        assertEquals(true, lastToast()!!.contains("WhatsApp"))
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false)
        tap(MenuItem.Support)
        assertEquals("https://wa.me/15550100000", shadowOf(main).nextStartedActivity.dataString)
        // The negative answer comes first because main must survive it; the positive answer must
        // then finish it.
        for (answer in listOf(AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE)) {
            tap(MenuItem.Logout)
            (dialog() as AlertDialog).getButton(answer).performClick()
            settle { !dialog().isShowing }
            assertEquals(answer == AlertDialog.BUTTON_POSITIVE, main.isFinishing)
        }
        tap(MenuItem.Exit)
        // Exit must clear the stored api key and open the login screen.
        assertEquals(listOf(null, LoginActivity::class.java.name), listOf(ShPref.getString("user_hash_key_api"), shadowOf(main).nextStartedActivity.component!!.className))
    }
}
