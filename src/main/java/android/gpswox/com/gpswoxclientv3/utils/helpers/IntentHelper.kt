package android.gpswox.com.gpswoxclientv3.utils.helpers

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import com.dalpcorp.ubicar.wox1.R

class IntentHelper {
    /** Opens url in an app that shows links; says so when there is none. */
    fun openLink(activity: Activity, url: String) {
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(activity, activity.getString(R.string.no_app_for_link), Toast.LENGTH_LONG).show()
        }
    }
}
