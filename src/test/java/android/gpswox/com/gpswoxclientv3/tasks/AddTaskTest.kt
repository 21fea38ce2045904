/*
 * Drives the add-task screen under Robolectric against the tracking server, opened either from the
 * main screen's menu or on its own. Each test signs in through StandIn first and stops it last.
 * openFromMenu returns a screen whose spinners are already filled, and the checks read the
 * server's tasks or the last toast.
 */
package android.gpswox.com.gpswoxclientv3.tasks

import android.gpswox.com.gpswoxclientv3.StandIn
import android.gpswox.com.gpswoxclientv3.lastToast
import android.gpswox.com.gpswoxclientv3.mainScreen.views.MainMapActivity
import android.gpswox.com.gpswoxclientv3.pauseFrames
import android.gpswox.com.gpswoxclientv3.utils.adapters.MenuItem
import android.gpswox.com.gpswoxclientv3.utils.adapters.NavMenuAdapter
import android.gpswox.com.gpswoxclientv3.waitFor
import androidx.recyclerview.widget.RecyclerView
import com.aldevio.android.Tasks.addTask.AddTaskActivity
import com.dalpcorp.ubicar.wox1.R
import kotlinx.android.synthetic.main.activity_add_task.*
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import net.alexandroid.shpref.ShPref
import trackingserver.TrackingServer

@RunWith(RobolectricTestRunner::class)
class AddTaskTest {
    @Before fun setUp() { pauseFrames(); StandIn.start(); StandIn.signIn() }
    @After fun tearDown() = StandIn.stop()

    /** Taps the navigation menu's add-task entry on the main screen and opens what it starts. */
    private fun openFromMenu(): AddTaskActivity {
        val main = Robolectric.buildActivity(MainMapActivity::class.java).setup().get()
        // A fresh adapter supplies the entry's position, which assumes its menuItems order matches
        // the adapter the main screen shows.
        val position = NavMenuAdapter {}.menuItems.indexOf(MenuItem.AddTask)
        // This is a lambda because the view holder exists only once the menu is laid out, so it is
        // read again after the wait.
        val entry = { main.findViewById<RecyclerView>(R.id.rcMenuButtons)?.findViewHolderForAdapterPosition(position)?.itemView }
        waitFor { entry() != null }
        entry()!!.performClick()
        val task = Robolectric.buildActivity(AddTaskActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        // all groups' devices merged, and the server's statuses and priorities
        waitFor { task.spDevice.count == 3 && task.spStatus.count == 4 && task.spPriority.count == 3 }
        return task
    }

    @Test
    fun savesTaskFromNavigationMenu() {
        val a = openFromMenu()
        a.etTitle.setText("Deliver pallets")
        a.etPickupAddress.setText("Av. Central 1450")
        a.spDevice.setSelection(2); a.spStatus.setSelection(1); a.spPriority.setSelection(2)
        a.btnSave.performClick()
        waitFor { a.isFinishing }
        val saved = TrackingServer.store.t("tasks").last()
        assertEquals(listOf("Deliver pallets", "Av. Central 1450"), listOf(saved["title"].asString, saved["pickup_address"].asString))
        // Spinner positions count from zero: positions 2, 1 and 2 are expected to save device 3,
        // status 2 and priority 3. user_id 1 is the value Store.add writes from the signed-in
        // user.
        assertEquals(listOf(3, 2, 3, 1), listOf("device_id", "status", "priority", "user_id").map { saved[it].asInt })
        assertEquals("Task saved", lastToast())
    }

    @Test
    fun refusedListsShowTheServersError() {
        // Replacing the saved key makes the server refuse the device, status and priority
        // requests.
        ShPref.put("user_hash_key_api", "expired")
        Robolectric.buildActivity(AddTaskActivity::class.java).setup()
        // devices, statuses and priorities each say why
        waitFor { ShadowToast.shownToastCount() == 3 }
        assertEquals("Unauthenticated.", lastToast())
    }

    @Test
    fun refusedOrFailedSaveShowsError() {
        val a = openFromMenu()
        // Saving with an empty title should show Store.saveTask's 422 message as the toast.
        a.btnSave.performClick()
        waitFor { lastToast() == "The title field is required." }
        // With the server stopped, the second save fails to connect, and the screen must stay
        // open.
        StandIn.stop()
        a.btnSave.performClick()
        waitFor { lastToast()!!.startsWith("Failed to connect") }
        assertEquals(false, a.isFinishing)
    }
}
