/*
 * Drives AlertsActivity against the TrackingServer started by StandIn. Each test signs in, picks a
 * device through ObjectListActivity, flips alert switches, then checks both the dialogs and toasts
 * shown and the records left in the server's store. Frames are paused in setUp, so settle and ok
 * move the looper clock themselves while waiting. Stopping StandIn partway through a test makes
 * the following requests fail, which is how the failure paths are reached.
 */
package android.gpswox.com.gpswoxclientv3.alerts

import android.app.*
import android.gpswox.com.gpswoxclientv3.*
import android.gpswox.com.gpswoxclientv3.mainScreen.alerts.AlertsActivity
import android.gpswox.com.gpswoxclientv3.mainScreen.objctlist.ObjectListActivity
import android.gpswox.com.gpswoxclientv3.utils.adapters.ObjectListAdapter
import android.gpswox.com.gpswoxclientv3.widget.LoadingDialog
import android.location.*
import android.os.Looper
import android.view.*
import android.widget.*
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.dalpcorp.ubicar.wox1.R
import com.google.android.gms.maps.*
import org.junit.*
import org.junit.Assert.assertEquals
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*
import org.robolectric.shadows.*
import trackingserver.TrackingServer
import java.time.Duration
import java.util.Locale
import kotlin.math.roundToInt

/** waitFor with the frame clock moving: a layout asked for while frames are paused holds every callback back. */
fun settle(done: () -> Boolean) = waitFor { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); done() }

fun dialog(): Dialog = ShadowDialog.getLatestDialog()
fun Dialog.set(id: Int, text: String) = findViewById<EditText>(id).setText(text)
fun Dialog.click(id: Int) = findViewById<View>(id).performClick()

/** Answers the object list that [screen] opened for a result with the device named [name]. */
fun pickDevice(screen: Activity, name: String) {
    // The screen starts the list for a result, and Robolectric does not launch it. So the list is
    // built here from that intent, and its result is handed back to the screen at the end.
    val pick = shadowOf(screen).nextStartedActivityForResult
    val list = Robolectric.buildActivity(ObjectListActivity::class.java, pick.intent).setup().get()
    val rv = list.findViewById<RecyclerView>(R.id.rvObjectList)
    val adapter = rv.adapter as ObjectListAdapter
    settle { adapter.itemCount > 0 }
    // first throws if no row carries that name, which fails the test.
    val at = (0 until adapter.itemCount).first { adapter.getItemAtPosition(it).name == name }
    // The row's view holder exists only once the list has been laid out, and that needs frames to
    // run.
    settle { rv.findViewHolderForAdapterPosition(at) != null }
    rv.findViewHolderForAdapterPosition(at)!!.itemView.performClick()
    shadowOf(screen).receiveResult(pick.intent, shadowOf(list).resultCode, shadowOf(list).resultIntent)
}

/** The host's geocoder, knowing one place. */
@Implements(Geocoder::class)
class PlazaGeocoder {
    /**
     * Replaces Geocoder.getFromLocationName in tests that name this shadow: "Plaza Central" gives
     * one address at -20, -70, and any other name gives none.
     */
    @Implementation
    fun getFromLocationName(name: String, max: Int, a: Double, b: Double, c: Double, d: Double) =
        if (name == "Plaza Central") listOf(Address(Locale.US).apply { latitude = -20.0; longitude = -70.0 }) else emptyList()
}

@RunWith(RobolectricTestRunner::class)
class AlertsTest {
    private lateinit var a: AlertsActivity
    private val store get() = TrackingServer.store
    /**
     * Returns the alerts in the store whose name equals the argument. Callers use single(), so a
     * duplicate alert fails the test.
     */
    private fun named(name: String) = store.t("alerts").filter { it["name"].asString == name }
    private fun <T : View> v(id: Int): T = a.findViewById(id)
    private fun sw(id: Int) = v<SwitchCompat>(id)
    private fun text(id: Int) = v<TextView>(id).text.toString()
    private fun click(id: Int) = v<View>(id).performClick()
    private fun str(id: Int) = a.getString(id)

    /**
     * Frames are paused first, then the server starts and the app signs in, so every screen built
     * later talks to that server.
     */
    @Before fun setUp() { pauseFrames(); StandIn.start(); StandIn.signIn() }
    @After fun tearDown() = StandIn.stop()

    /**
     * Waits for the ignition switch to become enabled, which the tests take as a sign that the
     * device's alerts have loaded.
     */
    private fun open(device: String) {
        a = Robolectric.buildActivity(AlertsActivity::class.java).setup().get()
        click(R.id.viewObjectSelect)
        pickDevice(a, device)
        settle { sw(R.id.swIgnAlert).isEnabled }
    }

    /** Closes the OK dialog once the alert list is back; gives its message. */
    private fun ok(): String {
        // Only a showing dialog that holds btnOk counts, and the newest one wins if several were
        // shown.
        val shown = { ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it.findViewById<View>(R.id.btnOk) != null } }
        // Also waits for every LoadingDialog to close, so the message belongs to the finished
        // request.
        settle { shown() != null && ShadowDialog.getShownDialogs().none { it is LoadingDialog && it.isShowing } }
        val button = shown()!!.findViewById<View>(R.id.btnOk)
        // The message is read from the first child of the button's parent before the click
        // dismisses the dialog.
        return ((button.parent as ViewGroup).getChildAt(0) as TextView).text.toString().also { button.performClick() }
    }

    private fun on(id: Int): String { sw(id).isChecked = true; return ok() }

    @Test
    fun customEventAlertsFindOrMakeTheirEvents() {
        open("Truck 01")
        assertEquals(listOf("Success", "Success"), listOf(on(R.id.swIgnAlert), on(R.id.swPowerCut)))
        sw(R.id.swPowerCut).isChecked = false
        assertEquals(str(R.string.alert_deleted), ok())
        on(R.id.swPowerCut)
        // the second time the power cut event is found, not made again
        assertEquals(listOf("Puerta abierta", "Motor encendido", "Motor Apagado", "Bateria Desconectada"), store.t("custom_events").map { it["message"].asString })
        // The Ignition alert is expected to hold events 2 and 3, and Battery Violated to hold
        // event 4. Each alert must exist exactly once, as single() requires.
        assertEquals("[2,3] [4]", listOf("Ignition", "Battery Violated").joinToString(" ") { "${named(it).single()["events"]}" })
        // The switch's tag is expected to equal the id the server gave the Ignition alert.
        assertEquals(named("Ignition").single()["id"].asInt, sw(R.id.swIgnAlert).tag)
        // From here the server is unreachable, so the saves that follow fail.
        StandIn.stop()
        sw(R.id.swMotion).isChecked = true
        // A failed save turns the switch back off, and the screen shows its generic error toast.
        settle { !sw(R.id.swMotion).isChecked }
        assertEquals("Something went wrong try again", lastToast())
        // a failed save leaves no alert behind the switch, so turning it off deletes nothing
        sw(R.id.swOffline).isChecked = true
        dialog().set(R.id.etInput, "80"); dialog().click(R.id.btnPositive)
        settle { lastToast() != "Something went wrong try again" }
        sw(R.id.swOffline).isChecked = false
        assertEquals(false, sw(R.id.swOffline).isChecked)
    }

    @Test
    fun pickedObjectsAlertsAndValueAlerts() {
        open("Van 02")
        assertEquals("Van 02", text(R.id.tvObjectName))
        // Van 02 is expected to start with its geofence and speed alerts on, and its offline and
        // ignition alerts off.
        assertEquals(listOf(true, true, false, false), listOf(R.id.swGeofence, R.id.swSpeed, R.id.swOffline, R.id.swIgnAlert).map { sw(it).isChecked })
        sw(R.id.swSpeed).isChecked = false
        assertEquals(str(R.string.alert_deleted), ok())
        // Both value alerts go through the same dialog flow: an empty input is refused, then 80 is
        // saved into the alert field named after the alert's type.
        for ((id, type) in listOf(R.id.swSpeed to "overspeed", R.id.swOffline to "offline_duration")) {
            sw(id).isChecked = true
            dialog().click(R.id.btnPositive)
            // After the refusal the switch is unchecked again, so it is checked once more before
            // 80 is entered.
            assertEquals(listOf(str(R.string.invalid_value), false), listOf(lastToast(), sw(id).isChecked))
            sw(id).isChecked = true
            dialog().set(R.id.etInput, "80"); dialog().click(R.id.btnPositive); ok()
            assertEquals(80, store.t("alerts").last { it["type"].asString == type }[type].asInt)
        }
        sw(R.id.swDistance).isChecked = true
        val d = dialog()
        // A distance without a period is refused, and the same dialog d is filled in again
        // afterwards.
        d.set(R.id.etDistance, "5"); d.click(R.id.btnPositive)
        assertEquals(str(R.string.invalid_value), lastToast())
        d.set(R.id.etPeriod, "10"); d.click(R.id.btnPositive); ok()
        // The single Distance alert is expected to store distance 5 and period 10.
        assertEquals("5 10", named("Distance").single().let { "${it["distance"]} ${it["period"]}" })
    }

    @Test
    fun geofenceThatIsNotSavedIsReported() {
        open("Truck 01")
        sw(R.id.swGeofence).isChecked = true
        // The geofence editor counts as ready once its radius label shows the 200 m starting
        // value.
        settle { a.findViewById<View>(R.id.tvRadius) != null && text(R.id.tvRadius) == "200 m" }
        // Saves from the menu under the given name, waits for this activity's loading dialog to
        // close, and returns the latest toast.
        fun save(name: String): String? {
            shadowOf(a).clickMenuItem(R.id.menuSave)
            dialog().set(R.id.etInput, name); dialog().click(R.id.btnPositive)
            settle { ShadowDialog.getShownDialogs().none { it is LoadingDialog && it.isShowing && it.ownerActivity == a } }
            return lastToast()
        }
        // the server refuses a blank name, then cannot be reached: each failure is told and the screen stays
        assertEquals("The name field is required.", save(" "))
        StandIn.stop()
        // With the server stopped, the toast carries the connection error text, so only its prefix
        // is checked.
        assertEquals(true, save("Depot")!!.startsWith("Failed to connect"))
        assertEquals(true, a.findViewById<View>(R.id.tvRadius) != null)
    }

    /**
     * PlazaGeocoder replaces address lookup, so the search results are known in advance.
     */
    @Test
    @Config(shadows = [PlazaGeocoder::class])
    fun geofenceIsDrawnAndSaved() {
        open("Truck 01")
        sw(R.id.swGeofence).isChecked = true
        settle { a.findViewById<View>(R.id.tvRadius) != null && text(R.id.tvRadius) == "200 m" }
        // Each minus tap steps the radius by 10 m, so 200 becomes 190.
        click(R.id.imgRadiusMinus)
        assertEquals("190 m", text(R.id.tvRadius))
        v<SeekBar>(R.id.seekRadius).progress = 1500
        assertEquals("1.5 km", text(R.id.tvRadius))
        // With the radius at 0, the save is refused with the draw_geofence toast.
        v<SeekBar>(R.id.seekRadius).progress = 0
        shadowOf(a).clickMenuItem(R.id.menuSave)
        assertEquals(str(R.string.draw_geofence), lastToast())
        // One plus tap from 0 gives the 10 m radius that is checked in the store at the end.
        click(R.id.imgRadiusPlus)
        click(R.id.viewTypeSelect)
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        assertEquals(str(R.string.geofence_out), text(R.id.tvGeofenceType))
        var map: GoogleMap? = null
        // The geofence screen is the primary fragment of the alertsNav host. Its map fragment
        // hands over the GoogleMap so the camera position can be checked.
        val geofence = a.supportFragmentManager.findFragmentById(R.id.alertsNav)!!.childFragmentManager.primaryNavigationFragment!!
        (geofence.childFragmentManager.findFragmentById(R.id.mapContainer) as SupportMapFragment).getMapAsync { map = it }
        // Atlantis finds nothing, and Plaza Central resolves to -20, -70 through PlazaGeocoder.
        for (place in listOf("Atlantis", "Plaza Central")) { v<EditText>(R.id.edAddress).setText(place); click(R.id.imgSearch) }
        // Passes once the not-found toast has shown and the camera latitude rounds to -20.
        settle { lastToast() == str(R.string.location_not_available) && map?.cameraPosition?.target?.latitude?.roundToInt() == -20 }
        shadowOf(a).clickMenuItem(R.id.menuSave)
        dialog().click(R.id.btnPositive)
        assertEquals(str(R.string.invalid_value), lastToast())
        dialog().set(R.id.etInput, "Depot"); dialog().click(R.id.btnPositive)
        // A successful save brings the alerts list back with the geofence switch checked; the ?.
        // covers the moment when the view is absent.
        settle { a.findViewById<SwitchCompat>(R.id.swGeofence)?.isChecked == true }
        val fence = store.t("geofences").last()
        // The stored geofence should have the name Depot, its centre at the searched place, and
        // the 10 m radius from the plus tap.
        assertEquals("Depot {\"lat\":-20.0,\"lng\":-70.0} 10.0", "${fence["name"].asString} ${fence["center"].asString} ${fence["radius"].asString}")
        val alert = named("Alerta cerca virtual1").single()
        // The expected alert has type geofence_out, covers device 1, and points at the new
        // geofence's id.
        assertEquals("geofence_out [1] [${fence["id"]}]", "${alert["type"].asString} ${alert["devices"]} ${alert["geofences"]}")
    }
}
