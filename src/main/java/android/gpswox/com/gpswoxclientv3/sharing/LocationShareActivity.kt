/*
 * Lets the user pick a device and a sharing duration, then requests a share link and passes its
 * URL to the system share sheet. The device comes from the launching intent or from
 * ObjectListActivity through onActivityResult, and the duration comes from chips built in
 * setUpChipItems. Both choices are written into the view model's events, whose observers refresh
 * the on-screen cells. The share button checks both choices before calling callGetSharableLink,
 * and the response event is routed to handleGetSharedLinkResponse.
 */
package android.gpswox.com.gpswoxclientv3.sharing

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.gpswox.com.gpswoxclientv3.base.BaseActivity
import android.gpswox.com.gpswoxclientv3.mainScreen.objctlist.ObjectListActivity
import android.gpswox.com.gpswoxclientv3.models.devices.Device
import android.gpswox.com.gpswoxclientv3.models.sharing.ShareLinkResponse
import android.gpswox.com.gpswoxclientv3.utils.Constant
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View

import androidx.activity.viewModels

import com.dalpcorp.ubicar.wox1.R
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup

import kotlinx.android.synthetic.main.activity_location_share.*

class LocationShareActivity : BaseActivity() {

    private val viewModel: LocationShareViewModel by viewModels()

    companion object {
        // Builds the launch intent and stores the device with Constant.putDevice, so onCreate can
        // read it back with Constant.getDevice.
        fun getInstance(context: Context, device: Device): Intent {
            val intent = Intent(context, LocationShareActivity::class.java)

            Constant.putDevice(intent, device)

            return intent
        }
    }

    // Source of the duration chips in display order, where -1 marks a permanent share.
    private val durationMinuteList: ArrayList<Int> = arrayListOf(
            -1, 1, 2, 3, 5, 6, 7, 8, 9, 10, 15, 30, 60, 120, 180
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_location_share)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.lbl_share_location)

        // Check Intent device Extras and update the device Event
        Constant.getDevice(intent)?.let {
            // Keeping a preselected device in the view model lets handleShareButtonClick accept it
            // without the picker being opened.
            viewModel.selectedDeviceEvent.value = it
        }

        cellDeviceSelection.setOnClickListener {
            // The request code must match the check in onActivityResult.
            startActivityForResult(ObjectListActivity.getInstanceForResult(this), ObjectListActivity.RQ_SHARE_LOCATION)
        }

        btnShareLink.setOnClickListener {
            handleShareButtonClick()
        }

        viewModel.selectedDeviceEvent.observe(this) {
            updateDeviceSelectionCell(it)
        }

        viewModel.selectedDurationEvent.observe(this) {
            updateDurationSelectionCell(it)
        }

        // Each result is passed to handleSimpleResult together with a reference to
        // handleGetSharedLinkResponse.
        viewModel.getSharedResponseEvent.observe(this) {
            handleSimpleResult(it, ::handleGetSharedLinkResponse)
        }

        setUpChipItems()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The up arrow closes the screen, and every item still goes on to the base class.
            android.R.id.home -> finish()
        }
        return super.onOptionsItemSelected(item)
    }

    private fun handleShareButtonClick() {
        when {
            // A link needs a device and a duration.
            viewModel.selectedDeviceEvent.value == null -> makeToast(getString(R.string.please_select_object))
            // This checks the chip group rather than selectedDurationEvent; the two agree because
            // the chip listener is the only place in this activity that writes the duration event.
            chipGroupDuration.checkedChipId == ChipGroup.NO_ID -> {
                // Duration not selected
                makeToast(getString(R.string.share_duration_selection))
            }
            else -> {
                // All filters good call api
                viewModel.callGetSharableLink()
            }
        }
    }


    // Updates the duration cell with value received as param
    private fun updateDurationSelectionCell(duration: Int) {
        // For example, 30 gives the share_duration string followed by " - 30 min", and -1 gives it
        // followed by " - Permanente".
        val title = getString(R.string.share_duration) + " - " + toDisplayDuration(duration)
        lblDuration.text = title
    }

    private fun setUpChipItems() {
        // The listener is registered before the chips are added. checkedId is the checked chip's
        // view id, and its tag holds the minutes set below.
        chipGroupDuration.setOnCheckedChangeListener { chipGroup, checkedId ->
            (chipGroup.findViewById<View>(checkedId) as? Chip)?.let {
                // The Int cast depends on every chip having been tagged with its minutes in the
                // loop below.
                viewModel.selectedDurationEvent.value = it.tag as Int
            }
        }

        durationMinuteList.forEach {

            // attachToRoot is false, so the chip joins the group only once, through addView.
            val chip = LayoutInflater.from(this).inflate(R.layout.item_share_link_duration, chipGroupDuration, false) as Chip
            chip.text = toDisplayDuration(it)
            chip.tag = it
            chipGroupDuration.addView(chip)

        }
    }

    // Wraps the returned URL in a plain-text ACTION_SEND intent and opens an untitled chooser, so
    // the user picks the app to share it through.
    fun handleGetSharedLinkResponse(model: ShareLinkResponse) {
        val sendIntent = Intent()
        sendIntent.action = Intent.ACTION_SEND
        sendIntent.type = "text/plain"
        sendIntent.putExtra(Intent.EXTRA_TEXT, model.url)

        startActivity(Intent.createChooser(sendIntent, null))
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when {
            // Only RESULT_OK from the device picker replaces the selection, so a cancelled pick
            // keeps the previous device.
            requestCode == ObjectListActivity.RQ_SHARE_LOCATION -> {
                if (resultCode == Activity.RESULT_OK) {
                    viewModel.selectedDeviceEvent.value = Constant.getDevice(data)
                }
            }
        }
    }

    // Gives the same labels as the adapter's function of this name: -1 gives "Permanente" and 15
    // gives "15 min".
    fun toDisplayDuration(duration: Int) =
            if (duration == -1) "Permanente" else "$duration min"

    private fun updateDeviceSelectionCell(device: Device) {
        // A device with no name shows an empty subtitle instead of null.
        cellDeviceSelection.setSubTitle(device.name.orEmpty())
    }


}
