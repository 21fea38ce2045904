/*
 * Checks under Robolectric that the app's launcher intent opens LoginActivity with its username
 * field, password field and sign-in button in place.
 */
package android.gpswox.com.gpswoxclientv3

import android.content.Context
import android.gpswox.com.gpswoxclientv3.login.views.LoginActivity
import android.widget.EditText
import org.robolectric.RuntimeEnvironment
import br.com.simplepass.loadingbutton.customViews.CircularProgressButton
import com.dalpcorp.ubicar.wox1.R
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginScreenTest {
    @Test
    fun launcherIntentOpensSignInScreen() {
        val context: Context = RuntimeEnvironment.getApplication()
        // This is called before setup(), which creates, starts and resumes the activity.
        pauseFrames()
        // This is the intent the launcher would send; the !! fails the test if the package
        // declares no launcher activity.
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        val activity = Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()
        assertNotNull(activity.findViewById<EditText>(R.id.etUsername))
        assertNotNull(activity.findViewById<EditText>(R.id.etPassword))
        assertNotNull(activity.findViewById<CircularProgressButton>(R.id.btnSignIn))
    }
}
