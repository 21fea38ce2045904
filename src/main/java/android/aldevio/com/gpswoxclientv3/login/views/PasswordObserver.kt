/*
 * Pushes each non-empty observed string into the login screen's password field.
 */
package android.aldevio.com.gpswoxclientv3.login.views

import android.gpswox.com.gpswoxclientv3.login.views.LoginActivity
import android.widget.EditText
import androidx.lifecycle.Observer
import com.dalpcorp.ubicar.wox1.R

class PasswordObserver(val activity: LoginActivity) : Observer<String> {
    override fun onChanged(s: String) {
        // Empty emissions are ignored, so existing text stays.
        if(s.isNotEmpty()) activity.findViewById<EditText>(R.id.etPassword).setText(s)
    }
}
