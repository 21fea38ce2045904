/*
 * Drives the device form, AddEditObjectActivity, from MainMapActivity's devices tab against
 * TrackingServer, with frames paused and StandIn signed in before each test. openForm is the
 * shared entry point: it builds the main screen, waits for the three listed devices, and taps
 * either the add button or a row's edit icon. It then builds the form from the intent that tap
 * started. Tests fill in fields, save, and check both what the form shows and what the server's
 * store kept.
 */
package android.gpswox.com.gpswoxclientv3.devices

import android.gpswox.com.gpswoxclientv3.StandIn
import android.gpswox.com.gpswoxclientv3.lastToast
import android.gpswox.com.gpswoxclientv3.mainScreen.DeviceInformationActivity
import android.gpswox.com.gpswoxclientv3.mainScreen.views.MainMapActivity
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.devices.add_edit_device.AddEditObjectActivity
import android.gpswox.com.gpswoxclientv3.pauseFrames
import android.gpswox.com.gpswoxclientv3.waitFor
import android.os.Looper
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.dalpcorp.ubicar.wox1.R
import kotlinx.android.synthetic.main.activity_add_edit_object.*
import kotlinx.android.synthetic.main.activity_main_map.*
import kotlinx.android.synthetic.main.cell_key_value_selection.view.*
import kotlinx.android.synthetic.main.fragment_device_fuel.*
import kotlinx.android.synthetic.main.fragment_device_icons.*
import kotlinx.android.synthetic.main.fragment_devices.*
import kotlinx.android.synthetic.main.item_device.view.*
import kotlinx.android.synthetic.main.fragment_device_main.*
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
import trackingserver.str
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class DeviceFormTest {
    @Before fun setUp() { pauseFrames(); StandIn.start(); StandIn.signIn() }
    @After fun tearDown() = StandIn.stop()

    private lateinit var main: MainMapActivity
    /**
     * This is read through the main screen on each access, so it sees the list as it is after
     * updates.
     */
    private val listed get() = main.findViewById<RecyclerView>(R.id.rvDevices)

    /** Taps [tap] on the main screen's devices tab and opens the form it starts, its choices loaded. */
    private fun openForm(tap: (RecyclerView) -> Unit): AddEditObjectActivity {
        main = Robolectric.buildActivity(MainMapActivity::class.java).setup().get()
        main.vpNavigation.currentItem = 2
        // Three rows is the starting device list the tests expect from the server.
        waitFor { listed?.childCount == 3 }
        tap(listed)
        // Robolectric records the started intent without launching it, so the form is built from
        // that intent here.
        val form = Robolectric.buildActivity(AddEditObjectActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        // The form counts as loaded when the timezone cell is shown and three timezone titles have
        // arrived.
        waitFor { form.cellTimezone.isShown && form.sharedViewModel.getTimezoneTitles().size == 3 }
        return form
    }

    private fun openAddForm() = openForm { main.fabAddDevice.performClick() }

    @Test
    fun addedDeviceIsListedNext() {
        val form = openAddForm()
        // The save button appears only once both name and IMEI are filled: it is hidden with both
        // empty and with the name alone, and shown with both.
        assertFalse(form.fabSaveDevice.isOrWillBeShown)
        form.etDeviceName.setText("Bus 05")
        assertFalse(form.fabSaveDevice.isOrWillBeShown)
        form.etDeviceImei.setText("356938035643811")
        assertTrue(form.fabSaveDevice.isOrWillBeShown)
        form.bottomNavigation.selectedItemId = R.id.deviceIconsFragment
        // The icons tab lists three icons, and tapping the second is expected to save icon_id 2.
        waitFor { form.rvDeviceIcons?.childCount == 3 }
        form.rvDeviceIcons.getChildAt(1).performClick()
        form.fabSaveDevice.performClick()
        waitFor { form.isFinishing }
        assertEquals("Device saved", lastToast())
        val data = TrackingServer.store.t("devices").last().getAsJsonObject("device_data")
        assertEquals(listOf("356938035643811", "2"), listOf(data.str("imei"), data.str("icon_id")))
        // Moves the clock 10 seconds so the main screen's list makes its next update.
        shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.SECONDS) // the list's next update
        waitFor { listed.childCount == 4 }
        assertEquals("Bus 05", listed.getChildAt(3).tvDeviceName.text.toString())
    }

    /**
     * The IMEI entered is the one Truck 01 carries, so the server's refusal message appears as a
     * toast and the form stays open.
     */
    @Test
    fun usedImeiShowsServerMessageWrongColourIsRefusedExitLeaves() {
        val form = openAddForm()
        form.etDeviceName.setText("Bus 05")
        form.etDeviceImei.setText("356938035643809")
        form.fabSaveDevice.performClick()
        waitFor { lastToast() == "The imei has already been taken." }
        assertFalse(form.isFinishing)
        form.bottomNavigation.selectedItemId = R.id.deviceFuelFragment
        waitFor { form.etTailColor?.isShown == true }
        form.etTailColor.setText("#FF0000")
        // Uppercase #FF0000 is expected to be refused: the view model keeps #33cc33 and the field
        // shows an error. The lowercase value is accepted with no error.
        assertEquals("#33cc33" to true, form.sharedViewModel.getTailColor() to (form.etTailColor.error != null))
        form.etTailColor.setText("#ff0000")
        assertEquals("#ff0000" to true, form.sharedViewModel.getTailColor() to (form.etTailColor.error == null))
        form.fabExit.performClick()
        assertTrue(form.isFinishing)
    }

    @Test
    fun editedDeviceIsKeptByServer() {
        // Taps the edit icon on the first row, which is Truck 01.
        val form = openForm { it.getChildAt(0).ivEditDevice.performClick() }
        waitFor { form.etDeviceName.text.toString() == "Truck 01" }
        assertEquals("356938035643809" to "Trucks", form.etDeviceImei.text.toString() to form.cellDeviceGroup.tvObjectName.text.toString())
        form.etDeviceName.setText("Truck 01 north")
        form.fabSaveDevice.performClick()
        waitFor { form.isFinishing }
        val truck = TrackingServer.store.t("devices").first { it.str("name") == "Truck 01 north" }
        // The plate number, which the form did not change, is expected to still read KTRB-21 after
        // the renamed device is saved.
        assertEquals("KTRB-21", truck.getAsJsonObject("device_data").str("plate_number"))
    }

    @Test
    fun deviceInformationOpensWithItsToolbar() {
        val a = Robolectric.buildActivity(DeviceInformationActivity::class.java).setup().get()
        // The toolbar shows the activity's own title.
        assertEquals(a.title, a.findViewById<Toolbar>(R.id.toolbar).title)
    }
}
