/*
 * Shows device commands as rows with a hold-to-fire button. Pressing the button starts a
 * TOTAL_TIME countdown that fills the row's progress bar. Releasing or cancelling the touch first
 * resets the row and sends nothing. Letting the countdown finish calls fireCommandEvent with that
 * row's command and then resets the row. Timers are kept per row view in countdownTimers, so
 * resetCommand stops only the row it is given. Icons and colors are chosen from the command's type
 * string.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.tools.gprsCommands

import android.content.res.ColorStateList
import android.gpswox.com.gpswoxclientv3.models.commands.gprsCommands.deviceCommands.DeviceCommandsResponse
import android.os.CountDownTimer
import android.view.MotionEvent
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat

import com.dalpcorp.ubicar.wox1.R
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.hovrcarpool.hovrandroid.base.BaseRecyclerAdapter

class GprsCommandsAdapter(val fireCommandEvent: (DeviceCommandsResponse) -> Unit) :
    BaseRecyclerAdapter<DeviceCommandsResponse>() {

    override fun getContentLayoutResId() = R.layout.item_gprs_command
    /**
     * Each row's running timer; resetCommand cancels only the timer of the row it is given.
     */
    private val countdownTimers = HashMap<View?, CountDownTimer>()

    private fun startCommand(view: View?, item: DeviceCommandsResponse) {
        view?.findViewById<ProgressBar>(com.smartgpsclient.guardiangpschile.R.id.pbFireCommand)?.apply {
            visibility = View.VISIBLE
            // Holding the button for TOTAL_TIME fires the command
            countdownTimers[view] = object : CountDownTimer(TOTAL_TIME, 10L) {
                override fun onTick(millisUntilFinished: Long) {
                    // Progress is the elapsed time in milliseconds, with a tick every 10 ms; for
                    // example, with 900 ms left, progress is 1500 - 900 = 600, which is 40% of the
                    // bar.
                    this@apply.progress = (TOTAL_TIME - millisUntilFinished).toInt()
                }

                // The row is reset after firing so the bar is hidden and the finished timer is
                // dropped from the map.
                override fun onFinish() {
                    fireCommandEvent(item)
                    resetCommand(view)
                }
            }.start()
        }
    }

    internal fun resetCommand(view: View?) {
        // The remove result is null when the row has no timer, for example on ACTION_UP after the
        // countdown already finished, so cancel is then skipped.
        countdownTimers.remove(view)?.cancel()
        view?.findViewById<ProgressBar>(com.smartgpsclient.guardiangpschile.R.id.pbFireCommand)?.visibility = View.INVISIBLE
        view?.findViewById<ProgressBar>(com.smartgpsclient.guardiangpschile.R.id.pbFireCommand)?.progress = 0
    }

    /**
     * Only the exact strings "engineStop" and "engineResume" get their own icon; a null or any
     * other type falls through to the arrow. The two color functions below follow the same
     * three-way rule.
     */
    private fun getImageByType(type: String?) = if (type == "engineStop") R.drawable.ic_baseline_lock_24
        else if (type == "engineResume") R.drawable.ic_baseline_lock_open_24
        else R.drawable.ic_baseline_arrow_forward_24

    private fun getColorByType(type: String?) = if (type == "engineStop") R.color.material_red900
        else if (type == "engineResume") R.color.material_green900
        else R.color.material_orange600

    private fun getProgressColorByType(type: String?) = if (type == "engineStop") R.color.material_red600
        else if (type == "engineResume") R.color.material_green600
        else R.color.material_orange900

    override fun populateItem(itemView: View, item: DeviceCommandsResponse, position: Int) {
        val fabFireCommand = itemView.findViewById<FloatingActionButton>(com.smartgpsclient.guardiangpschile.R.id.fabFireCommand)
        val pbFireCommand = itemView.findViewById<ProgressBar>(com.smartgpsclient.guardiangpschile.R.id.pbFireCommand)
        itemView.findViewById<TextView>(com.smartgpsclient.guardiangpschile.R.id.tvCommandName).text = item.title
        fabFireCommand.setImageResource(getImageByType(item.type))
        fabFireCommand.backgroundTintList =
            ColorStateList.valueOf(ContextCompat.getColor(itemView.context, getColorByType(item.type)))
        // The bar's maximum equals TOTAL_TIME, so the elapsed milliseconds set in onTick fill it
        // exactly when the countdown ends.
        pbFireCommand.max = TOTAL_TIME.toInt()
        DrawableCompat.setTint(
            pbFireCommand.progressDrawable,
            ContextCompat.getColor(itemView.context, getProgressColorByType(item.type))
        )

        // Returning true consumes ACTION_DOWN, which Android requires before it delivers the later
        // ACTION_UP or ACTION_CANCEL of the same gesture to this view.
        fabFireCommand.setOnTouchListener { view, event ->
            when (event.actionMasked) {
                // itemView is passed rather than the touched button, so the timer key and the
                // progress bar found belong to the whole row.
                MotionEvent.ACTION_DOWN -> startCommand(itemView, item)
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> resetCommand(itemView)
            }
            return@setOnTouchListener true
        }
    }

    companion object {
        /**
         * The hold duration in milliseconds, also used as the progress bar maximum.
         */
        const val TOTAL_TIME = 1500L
    }
}
