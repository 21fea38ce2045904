/*
 * Keeps the login form's state: the typed email and password, the language and server lists, and
 * the sign-in answer from the repository. connectUser stores the credentials first and then starts
 * the request. The answer arrives later through getUserInfo, not as a return value.
 */
package android.gpswox.com.gpswoxclientv3.login.viewModels

import android.app.Application
import android.gpswox.com.gpswoxclientv3.login.repository.LoginScreenRepository
import android.gpswox.com.gpswoxclientv3.login.repository.remote.ConnectUserCallback
import android.gpswox.com.gpswoxclientv3.models.AppLanguage
import android.gpswox.com.gpswoxclientv3.models.login.LoginResponse
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.dalpcorp.ubicar.wox1.R
import net.alexandroid.shpref.ShPref

class LoginViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = LoginScreenRepository(application)
    /**
     * Filled in init with the saved email when remember-me is on; otherwise it starts with no
     * value.
     */
    private val userEmail = MutableLiveData<String>()
    private val userPassword = MutableLiveData<String>()

    init {
        // The email comes back only when the remember-me flag is set and ConnectUserCallback saved
        // an email after a successful sign-in.
        if (ShPref.getBoolean("user_remember_me_status")) {
            ShPref.getString(ConnectUserCallback.USER_EMAIL_KEY)?.let { userEmail.value = it }
        }
    }

    /** "branded" builds sign in to their own server only; others let the user pick one. */
    fun getAppFlavor(): String = getApplication<Application>().getString(R.string.app_flavor)

    /**
     * Three fixed languages, each a display name with the code that onLanguageChanged stores.
     */
    fun getSimpleCountryList(): List<AppLanguage> =
        listOf(AppLanguage("English", "en"), AppLanguage("Español", "es"), AppLanguage("Português", "pt"))

    fun getDisplayedServerList(): List<String> = getApplication<Application>().resources.getStringArray(R.array.displayed_servers).toList()

    /** Same order as the displayed list; the last entry, "custom", asks for an address. */
    fun getActualServerList(): List<String> = getApplication<Application>().resources.getStringArray(R.array.actual_servers).toList()

    fun setUserEmail(email: String) {
        userEmail.value = email
    }

    fun setUserPassword(password: String) {
        userPassword.value = password
    }

    fun getUserEmail(): LiveData<String> = userEmail

    fun getUserPassword(): LiveData<String> = userPassword

    fun getUserInfo(): LiveData<LoginResponse> = repository.userInfo

    /** The credentials are kept so a failed attempt can be retried with them. */
    fun connectUser(username: String, password: String) {
        userEmail.value = username
        userPassword.value = password
        repository.connectUser(username, password)
    }
}
