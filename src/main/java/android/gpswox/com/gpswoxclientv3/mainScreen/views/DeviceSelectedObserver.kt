/*
 * Applies each change of the shared bottom-navigation flag to the activity: it collapses the
 * bottom sheet first, then either slides the bottom navigation into view or leaves hiding it to
 * the activity.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.views

import android.animation.AnimatorListenerAdapter
import android.util.Log
import android.view.View
import androidx.lifecycle.Observer
import kotlinx.android.synthetic.main.activity_main_map.*

internal class DeviceSelectedObserver(private val activity: MainMapActivity) : Observer<Boolean> {
    override fun onChanged(bottomNavEnabled: Boolean?) {
        Log.e("mainAct", "device selected")
        activity.closeBottomSheet()
        if (bottomNavEnabled!!) {
            activity.bottom_navigation.visibility = View.VISIBLE
            // The empty listener replaces the one that hideBottomNav set, so the end of this slide
            // does not make the bar invisible.
            activity.bottom_navigation.animate().translationY(0f).setListener(object : AnimatorListenerAdapter() {})
        }
        else {
            activity.hideBottomNav()
        }
    }

}
