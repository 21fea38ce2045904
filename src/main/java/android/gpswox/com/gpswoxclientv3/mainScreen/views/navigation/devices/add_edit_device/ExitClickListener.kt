/*
 * Finishes AddEditObjectActivity at once; no result is set here, unlike the save path.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.devices.add_edit_device

import android.view.View

/** Leaves the form without saving. */
class ExitClickListener(private val activity: AddEditObjectActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        activity.finish()
    }
}
