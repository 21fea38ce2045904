/*
 * Writes each non-empty observed string into the login screen's username field.
 */
package android.aldevio.com.gpswoxclientv3.login.views

import android.gpswox.com.gpswoxclientv3.login.views.LoginActivity
import android.widget.EditText
import androidx.lifecycle.Observer
import com.dalpcorp.ubicar.wox1.R

class UsernameObserver(val activity: LoginActivity) : Observer<String>{
    override fun onChanged(s: String) {
        // Skipping empty values leaves whatever the field already holds.
        if(s.isNotEmpty()) activity.findViewById<EditText>(R.id.etUsername).setText(s)
    }
}
