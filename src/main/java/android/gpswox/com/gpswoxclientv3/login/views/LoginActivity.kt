/*
 * Runs the login screen. On creation it hooks LiveData observers onto LoginViewModel, clears the
 * stored API hash, and then either hides server choice for the "branded" flavor or fills a server
 * spinner. Signing in first checks internet reachability in a background AsyncTask. It then turns
 * selectedServer into a base URL ending in "api/", saves that under "base_app_url", rebuilds
 * Retrofit and asks the view model to connect. The response observer sends status 1 to the main
 * map screen, status -99 to one plain-http retry, and other statuses to a toast. selectedServer
 * and urlPrefix are set in onCreate, and the click handlers rely on them.
 */
package android.gpswox.com.gpswoxclientv3.login.views

import android.content.Intent
import android.aldevio.com.gpswoxclientv3.login.views.PasswordObserver
import android.aldevio.com.gpswoxclientv3.login.views.UsernameObserver
import android.gpswox.com.gpswoxclientv3.base.BaseActivity
import android.gpswox.com.gpswoxclientv3.base.MainApplication
import android.gpswox.com.gpswoxclientv3.login.viewModels.LoginViewModel
import android.gpswox.com.gpswoxclientv3.mainScreen.views.MainMapActivity
import android.gpswox.com.gpswoxclientv3.models.AppLanguage
import android.gpswox.com.gpswoxclientv3.models.login.LoginResponse
import android.gpswox.com.gpswoxclientv3.models.login.Permissions
import android.gpswox.com.gpswoxclientv3.utils.adapters.LanguageSelectAdapter
import android.gpswox.com.gpswoxclientv3.utils.custom_props.BottomSheetListView
import android.gpswox.com.gpswoxclientv3.utils.custom_props.SameSelectionSpinner
import android.gpswox.com.gpswoxclientv3.utils.helpers.DialogsHelper
import android.gpswox.com.gpswoxclientv3.utils.helpers.IntentHelper
import android.gpswox.com.gpswoxclientv3.utils.networking.NetworkingHelper
import android.gpswox.com.gpswoxclientv3.utils.networking.NetworkingManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import br.com.simplepass.loadingbutton.customViews.CircularProgressButton

import com.dalpcorp.ubicar.wox1.R
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson

import java.net.HttpURLConnection
import java.net.URL
import java.util.Random

import kotlinx.android.synthetic.main.activity_login_with_road.*

import net.alexandroid.shpref.ShPref

import org.jetbrains.anko.startActivity

class LoginActivity : BaseActivity() {
    private lateinit var btnSignIn: CircularProgressButton
    private lateinit var mActivity: LoginActivity
    /**
     * Sum of the road view height and the top car height, measured after layout in animateVehicle.
     */
    private var roadHeight = 0

    /**
     * Created lazily on first access, which happens inside onCreate when the observers are
     * registered, and scoped to this activity.
     */
    val mViewModel by lazy { ViewModelProviders.of(this).get(LoginViewModel::class.java) }

    /**
     * Holds the raw spinner entry until sign-in normalizes it with getWithRightPrefix; it is first
     * set by enableServerSelect or disableButtonsAndServerSelect.
     */
    lateinit var selectedServer: String

    private lateinit var appFlavor: String
    /**
     * Scheme that getWithRightPrefix puts in front of server entries that have none; it must be
     * set before that method runs.
     */
    lateinit var urlPrefix: String
    lateinit var displayedServersList: List<String>
    /**
     * Matches displayedServersList by position: the spinner shows the displayed text and the
     * listener reads this list at the same index.
     */
    lateinit var actualServerList: List<String>
    private var apiHash: String? = null

    /**
     * Counts plain-http fallback retries; the login observer retries only while this is still 0.
     */
    var connectionAttempts = 0

    lateinit var appLanguagesList: List<AppLanguage>

    companion object {
        // mInstance is fetched once when the class loads, while httpsEnabled is assigned again on
        // each onCreate.
        val mInstance: MainApplication = MainApplication().mMainApplicationInstance()
        var httpsEnabled = false
        val TAG: String = LoginActivity::class.java.simpleName
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login_with_road)
        mActivity = this
        observeUserLoginResponse()
        setViewObservers()
        // Clears any stored API hash so an old one is not left behind during login;
        // navigateToMainScreen writes the new hash.
        ShPref.put("user_hash_key_api", "")

        NetworkingManager()
        appFlavor = mViewModel.getAppFlavor()
        // Only the resource values "on" and "1" turn https on; any other value, such as "off",
        // leaves it false.
        httpsEnabled = (getString(R.string.https_on) == "on" ||
                getString(R.string.https_on) == "1")

        appLanguagesList = mViewModel.getSimpleCountryList()

        // The branded flavor gets a fixed server from resources; every other flavor value lets the
        // user pick.
        when(appFlavor){
            "branded" ->  { disableButtonsAndServerSelect() }
            else -> { enableServerSelect() }
        }

        // hideSignInLoading uses this button, so it must be found before any sign-in result
        // arrives.
        btnSignIn = findViewById(R.id.btnSignIn)

        animateVehicle()
    }

    private fun animateVehicle() {
        val carTop = findViewById<ImageView>(R.id.ivCarTop)
        val carBottom = findViewById<ImageView>(R.id.ivCarBottom)
        val viewRoad = findViewById<View>(R.id.viewRoad)
        // Posted so the heights are read after layout, when they are no longer zero.
        viewRoad.post {
            roadHeight = viewRoad.height + carTop.height
            // The bottom car moves up and the top car moves down by the same distance; for
            // example, a 600 px road and an 80 px car give -680 and +680.
            slideToTop(carBottom, - roadHeight)
            slideToTop(carTop, roadHeight)
        }
    }

    // Restarts itself when finished, so the car keeps moving with a random duration
    fun slideToTop(view: View, height: Int) {
        // Moves the view vertically from its own position by height pixels, with no fill-after, so
        // it snaps back before each restart.
        val animate = TranslateAnimation(0f, 0f, 0f, height.toFloat())

        // nextInt(5000) gives 0 to 4999, so each pass lasts between 5000 and 9999 ms.
        animate.duration = (5000 + Random().nextInt(5000)).toLong()
        view.startAnimation(animate)
        animate.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}
            override fun onAnimationRepeat(animation: Animation) {}
            override fun onAnimationEnd(animation: Animation) {
                // The restart happens through the callback rather than the call stack, and each
                // pass builds a new animation with a new random duration.
                slideToTop(view, height)
            }
        })
    }

    override fun onStart() {
        super.onStart()
        val serverSelectSpinner: SameSelectionSpinner = findViewById(R.id.serverSelectSpinner)
        // Set in onStart, after onCreate has filled the adapter; in the branded flavor the
        // spinner's container is hidden.
        serverSelectSpinner.onItemSelectedListener =
                ServerSpinnerSelectionListener(this)
    }

    /**
     * Normalizes and saves the server only when no URL is stored yet. The save and the Retrofit
     * rebuild both happen inside getWithRightPrefix, so once a URL exists the whole call is
     * skipped.
     */
    fun setIfServerNotSelected(selectedServer: String) {
        val savedServer = ShPref.getString("base_app_url", "")
        if (savedServer == ""){
            ShPref.put("base_app_url", getWithRightPrefix(selectedServer))
        }
    }

    fun onLanguageClick(v: View) {
        openLanguageSelectBottomDialog()
    }

    fun onManualClick(v: View) {
        val link = getString(R.string.manual_link)
        IntentHelper().openLink(this, link)
    }

    fun onDemoClick(v: View) {
        // Normalizes, stores and rebuilds Retrofit for the fixed demo address, then connects with
        // fixed credentials. This skips the reachability check and field validation.
        selectedServer = getWithRightPrefix("https://demo.tracking.example/")
        mViewModel.connectUser("demo@tracking.example", "DEMO_PASSWORD")
    }

    fun onSupportClick(v: View) {
        // startActivity throws when no app can handle the link, and the catch turns that into a
        // toast.
        try {
            startActivity(Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://wa.me/15550100000")))
        } catch (e: Exception) {
            Toast.makeText(this, "Please make you have the latest version of WhatsApp " +
                    "installed from the Google Play Store ", Toast.LENGTH_LONG).show()
        }
    }

    fun onSignInClick(v: View) {
        // Every result either reverts the button here in onPostExecute or reaches the login
        // observer, which reverts it first.
        btnSignIn.startAnimation()
        CheckInternetConnection().execute()
    }

    /**
     * Inner so it can reach activity state; onPostExecute runs on the main thread, which makes the
     * view and Toast calls there valid.
     */
    private inner class CheckInternetConnection : AsyncTask<String, Void, Boolean>() {
        override fun onPreExecute() {
            super.onPreExecute()
        }

        override fun doInBackground(vararg params: String?): Boolean {
            try {
                // Checks a fixed public URL with a 60-second connect timeout. Only a 200 reply
                // counts as online; redirects, other codes and exceptions all give false.
                val connection = URL("http://www.google.com").openConnection() as HttpURLConnection
                connection.connectTimeout = 60000
                connection.connect()
                val responseCode = connection.responseCode
                connection.disconnect()
                if (responseCode == 200) {
                    return true
                }
            } catch (e: Exception) {
                e.printStackTrace()
                return false
            }
            return false
        }

        override fun onPostExecute(result: Boolean) {
            super.onPostExecute(result)
            if (!result) {
                hideSignInLoading()

                Toast.makeText(this@LoginActivity.applicationContext,
                        "Please make sure you are connected to the internet.",
                        Toast.LENGTH_LONG).show()
            }
            else {
                selectedServer = getWithRightPrefix(selectedServer)

                if (fieldsValidationStatus()){
                    val username = etUsername.text.toString()
                    val password = etPassword.text.toString()

                    // Credentials go into the view model before connecting, because the -99 retry
                    // reads them back from there.
                    mViewModel.setUserEmail(username)
                    mViewModel.setUserPassword(password)
                    mViewModel.connectUser(username, password)
                }
                else hideSignInLoading()
            }
        }
    }

    private fun fieldsValidationStatus(): Boolean {
        // The username is trimmed, so one made only of spaces is rejected; the password is not
        // trimmed, so only an empty one fails.
        if (etUsername.text.toString().trim() == ""){
            notifyUserAboutIssue(getString(R.string.empty_username))

            return false
        }

        if (etPassword.text.length == 0){
            notifyUserAboutIssue(getString(R.string.invalid_password))

            return false
        }

        return true
    }

    private fun setViewObservers() {
        mViewModel.getUserEmail().observe(this, UsernameObserver(this))
        mViewModel.getUserPassword().observe(this, PasswordObserver(this))
    }

    private fun observeUserLoginResponse() {
        mViewModel.getUserInfo().observe(this, object: Observer<LoginResponse> {
            override fun onChanged(response: LoginResponse) {
                hideSignInLoading()

                when (response.status) {
                    1 -> {
                        // An empty hash with status 1 is rewritten to -401 so that
                        // notifyUserAboutConnectionProblem shows the API-key message.
                        if (response.user_api_hash != "") {
                            loginUserToMainContent(response.user_api_hash)
                            savePermissions(response.permissions)
                        } else {
                            response.status = -401
                            notifyUserAboutConnectionProblem(response)
                        }
                    }
                    -99 -> {
                        // On the first connection failure retry once, never moving an https server to plain http
                        if (connectionAttempts == 0 && !mActivity.selectedServer.startsWith("https")) {
                            // changePrefixToHttp also stores the http URL and rebuilds Retrofit,
                            // so the retry on the next line goes to the new address.
                            selectedServer = changePrefixToHttp(mActivity.selectedServer)
                            mViewModel.connectUser(mViewModel.getUserEmail().value!!, mViewModel.getUserPassword().value!!)
                            connectionAttempts++
                        } else {
                            notifyUserAboutConnectionProblem(response)
                        }
                    }
                    else -> {
                        Toast.makeText(mActivity, response.message.toString(),
                                Toast.LENGTH_LONG).show()
                    }
                }
            }
        })
    }

    fun savePermissions(permissions: Permissions) {
        // Both permission parts are stored as JSON strings under their own keys.
        ShPref.put("key_checklist_template", Gson().toJson(permissions.checklistTemplate))
        ShPref.put("key_checklist_qr_code", Gson().toJson(permissions.checklistQrCode))
    }

    fun loginUserToMainContent(user_api_hash: String) {
        apiHash = user_api_hash
        navigateToMainScreen()
    }

    private fun navigateToMainScreen() {
        // The hash is saved before finishing, so the next screen can read it from preferences.
        ShPref.put("user_hash_key_api", apiHash)

        val rememberMeCheckbox = findViewById<CheckBox>(R.id.cbRememberMe)
        ShPref.put("user_remember_me_status", rememberMeCheckbox.isChecked)
        // Finishing first keeps the login screen off the back stack once the map screen opens.
        finish()
        startActivity<MainMapActivity>()
    }

    private fun saveAndRecreateServer(selectedServerFinal: String) {
        // Every URL change in this class goes through here, which keeps the stored base URL and
        // the Retrofit rebuild together.
        ShPref.put("base_app_url", selectedServerFinal)

        NetworkingManager.createRetrofit()
    }

    fun notifyUserAboutConnectionProblem(loginResponse: LoginResponse?) {
        val failString = "Failure"
        // Chooses the message by status: null gives "Connection Failure", -99 adds the advice to
        // check the internet connection, -401 gives the API-key text, and any other status gives
        // only "Failure".
        val problemString = when {
            loginResponse == null -> "Connection" + " " + failString
            loginResponse.status == -99 -> "Connection" + " " + failString + ", " + "check your internet connection"
            loginResponse.status == -401 ->  "Error while getting API KEY"
            else -> failString
        }

        Toast.makeText(this, problemString, Toast.LENGTH_SHORT).show()
    }

    private fun notifyUserAboutIssue(problemString: String) {
        Toast.makeText(this, problemString, Toast.LENGTH_LONG).show()
    }

    fun changePrefixToHttp(selectedServer: String): String {
        var httpPrefixedURL: String = selectedServer

        if (httpPrefixedURL.contains("https")){
            httpPrefixedURL = httpPrefixedURL.replace("https","http")
        }

        saveAndRecreateServer(httpPrefixedURL)

        return httpPrefixedURL
    }

    private fun getWithRightPrefix(selectedServer: String): String {
        var correctURL: String = selectedServer

        if (getString(R.string.server_domain) != "off"){
            correctURL = "https://" + getString(R.string.server_domain)
        }

        if (!correctURL.startsWith("http://") && !correctURL.startsWith("https://")) {
            correctURL = urlPrefix + correctURL
        }

        if (!correctURL.endsWith("/")){
            correctURL += "/"
        }

        // Checks for "/api/" anywhere in the URL, so a path that already contains it gets no
        // second suffix.
        if(!correctURL.contains("/api/")) {
            correctURL += "api/"
        }

        saveAndRecreateServer(correctURL)

        return correctURL
    }

    private fun enableServerSelect() {
        displayedServersList = mViewModel.getDisplayedServerList()
        actualServerList = mViewModel.getActualServerList()
        urlPrefix = NetworkingHelper.getCorrectUrlPrefix(httpsEnabled)

        val spinnerArrayAdapter = ArrayAdapter(this, R.layout.spinner_item, displayedServersList)
        val serverSelectSpinner: SameSelectionSpinner = findViewById(R.id.serverSelectSpinner)
        serverSelectSpinner.adapter = spinnerArrayAdapter

        // Starts with the first actual entry; this requires the list to be non-empty.
        selectedServer = actualServerList[0]
    }

    private fun disableButtonsAndServerSelect() {

        // Set before getWithRightPrefix is called on the next lines, because that method reads
        // urlPrefix.
        urlPrefix = NetworkingHelper.getCorrectUrlPrefix(httpsEnabled)

        val ipAddress = getString(R.string.ip)
        selectedServer = getWithRightPrefix(ipAddress)

        val tvDemoButton = findViewById<TextView>(R.id.tvDemoButton)
        tvDemoButton.visibility = View.GONE

        val tvManual = findViewById<TextView>(R.id.tvManual)
        tvManual.visibility = View.GONE

        val llServer = findViewById<LinearLayout>(R.id.llServerSelectContainer)
        llServer.visibility = View.GONE

        val poweredBy = findViewById<TextView>(R.id.textView_powered_by)
        poweredBy.visibility = View.GONE

        val aldeVioView = findViewById<TextView>(R.id.textView_aldevio)
        aldeVioView.visibility = View.GONE

    }

    private fun openLanguageSelectBottomDialog() {
        val dialog = BottomSheetDialog(this)
        val view = layoutInflater.inflate(R.layout.dialog_languages_select, null)
        val adapter = LanguageSelectAdapter(layoutInflater, appLanguagesList)
        view.findViewById<BottomSheetListView>(R.id.lvLanguage).adapter = adapter
        dialog.setContentView(view)

        // The same list view carries both the adapter and the click listener, so a click position
        // matches appLanguagesList.
        view.findViewById<BottomSheetListView>(R.id.lvLanguage)
                .onItemClickListener = LanguageItemClickListener(this, dialog)

        dialog.show()
    }

    /**
     * Applies the language at position; the dismiss listener is attached before dismiss() so that
     * it fires for this dismissal.
     */
    fun updateLocale(position: Int, dialog: BottomSheetDialog) {
        mInstance.onLanguageChanged(appLanguagesList[position])
        dialog.setOnDismissListener(DialogDismissListener(this))
        dialog.dismiss()
    }

    /**
     * The input dialog is pre-filled with the current selectedServer, and its result is handled by
     * CustomServerDialogListener.
     */
    fun showCustomServerDialog() {
        DialogsHelper.showInputDialog(
                this@LoginActivity,
                getString(R.string.custom),
                getString(R.string.inputCustom), getString(R.string.continuestr),
                getString(R.string.cancel), selectedServer,
                CustomServerDialogListener(this))
    }

    private fun showSettingsDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.location_permission))
        builder.setMessage(getString(R.string.location_permission_explanation))
        // The positive button closes the dialog before opening this app's system settings page.
        builder.setPositiveButton(getString(R.string.action_settings), { dialog, which ->
            dialog.cancel()
            openSettings() })
        builder.setNegativeButton(getString(R.string.cancel), { dialog, which -> dialog.cancel() })
        builder.show()
    }

    private fun openSettings() {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        val uri = Uri.fromParts("package", packageName, null)
        intent.data = uri
        // Opens the details page for this package with request code 101.
        startActivityForResult(intent, 101)
    }

    fun hideSignInLoading() {
        // Once the revert animation finishes, the button's background is reset to the circular
        // border drawable.
        btnSignIn.revertAnimation { btnSignIn.background = ContextCompat.getDrawable(mActivity ,R.drawable.circular_border_shape) }
    }

    private inner class ServerSpinnerSelectionListener(private val mActivity: LoginActivity) : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            // Selections are ignored when server_domain is set, because getWithRightPrefix would
            // override them anyway.
            if (getString(R.string.server_domain) == "off") {
                this@LoginActivity.selectedServer = mActivity.actualServerList[position]
                setIfServerNotSelected(selectedServer)

                // The "custom" entry opens the input dialog for typing a server address, after
                // setIfServerNotSelected has already run for it.
                if (this@LoginActivity.selectedServer == "custom") {
                   showCustomServerDialog()
                }
            }
        }

        override fun onNothingSelected(parent: AdapterView<*>?) {

        }
    }
}
