package android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.devices.add_edit_device

import android.app.Activity
import androidx.lifecycle.Observer
import com.dalpcorp.ubicar.wox1.R

/** The save call's end: on success the screen closes; a failure's message comes through the error LiveData. */
class CallStatusObserver(private val activity: AddEditObjectActivity) : Observer<Boolean> {
    override fun onChanged(t: Boolean?) {
        activity.hideLoading()
        if (t == true) {
            activity.makeToast(activity.getString(R.string.device_saved))
            activity.setResult(Activity.RESULT_OK)
            activity.finish()
        }
    }
}
