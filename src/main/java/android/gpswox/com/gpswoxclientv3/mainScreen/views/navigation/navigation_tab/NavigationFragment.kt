/*
 * Builds the navigation menu as a vertical RecyclerView whose NavMenuAdapter passes each tapped
 * MenuItem to handleDrawerClick. That handler either opens a screen or dialog directly, or first
 * asks ObjectListActivity for a device. Device-based entries go through startActivityForResult
 * with a request code, and onActivityResult maps that code back to the matching screen. Password
 * changes run through the activity-scoped MainFragmentsSharedViewModel: the dialog submits, this
 * fragment observes the LiveData result, and success ends in a dialog that signs the user out
 * through clearUser.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab

import android.app.Activity
import android.content.Intent
import android.gpswox.com.gpswoxclientv3.base.BaseFragment
import android.gpswox.com.gpswoxclientv3.base.Result
import android.gpswox.com.gpswoxclientv3.login.views.LoginActivity
import android.gpswox.com.gpswoxclientv3.mainScreen.alerts.AlertsActivity
import android.gpswox.com.gpswoxclientv3.mainScreen.objctlist.ObjectListActivity
import android.gpswox.com.gpswoxclientv3.mainScreen.views.map.FuelCostDialogFragment
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.tools.gprsCommands.GprsCommandsActivityV2
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.object_history.HistoryActivity
import android.gpswox.com.gpswoxclientv3.mainScreen.viewsModels.MainFragmentsSharedViewModel
import android.gpswox.com.gpswoxclientv3.sharing.LocationShareActivity
import android.gpswox.com.gpswoxclientv3.utils.Constant
import android.gpswox.com.gpswoxclientv3.utils.adapters.MenuItem
import android.gpswox.com.gpswoxclientv3.utils.adapters.NavMenuAdapter
import android.gpswox.com.gpswoxclientv3.utils.networking.FreeRequestCallers
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.aldevio.android.Tasks.addTask.AddTaskActivity
import com.dalpcorp.ubicar.wox1.R
import com.google.firebase.iid.FirebaseInstanceId

import java.io.IOException

import net.alexandroid.shpref.ShPref

class NavigationFragment : BaseFragment() {

    companion object {
        @JvmStatic
        fun newInstance() = NavigationFragment()
    }

    /**
     * Stays null until prepareRc runs from onCreateView.
     */
    var adapter: NavMenuAdapter? = null
    /**
     * Set in onCreateView; prepareRc dereferences it with !!, so it must run only after inflation.
     */
    private var rootView : View? = null
    /**
     * Kept as a field so observeChangePasswordResponse and the success dialog can dismiss it; each
     * openChangePasswordDialog call replaces it.
     */
    private var dialogChangePassword : AppCompatDialog? = null
    /**
     * Null until onActivityCreated; the save button dereferences it with !!.
     */
    private var mSharedViewModel: MainFragmentsSharedViewModel? = null


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the framework attaches the returned view itself.
        rootView = inflater.inflate(R.layout.navigation_fragment, container, false)
        prepareRc()
        return rootView!!
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Scoped to the activity, so fragments of the same activity get the same instance.
        mSharedViewModel = ViewModelProviders.of(requireActivity()).get(MainFragmentsSharedViewModel::class.java)
        // Tied to viewLifecycleOwner, so the observer goes away with the view; a new observer
        // still receives the value LiveData already holds once it becomes active.
        mSharedViewModel!!.mChangePasswordResponse.observe(viewLifecycleOwner,
            Observer { response ->
                observeChangePasswordResponse(response)
            })
    }

    /**
     * Order matters: stored preferences are wiped first, then the push registration is removed,
     * then LoginActivity starts and this activity finishes so Back cannot return to it.
     */
    private fun clearUser(){
        ShPref.clear()
        deleteFirebaseInstance()
        // deleteFirebaseInstance only starts a thread, so this request does not wait for the
        // deletion to finish.
        FreeRequestCallers.updateTokenServerRequest("logoutkey")
        val intent = Intent(requireContext(),LoginActivity::class.java)
        startActivity(intent)
        requireActivity().finish()
    }

    private fun  openChangePasswordDialog(){
        // A new dialog is built on every call and overwrites the previous reference.
        dialogChangePassword = AppCompatDialog(requireContext())
        dialogChangePassword!!.setContentView(R.layout.dialog_change_password)

        val edNewPass = dialogChangePassword!!.findViewById<AppCompatEditText>(R.id.edNewPass)
        val edRetypePass = dialogChangePassword!!.findViewById<AppCompatEditText>(R.id.edRetypePass)
        val btnSave = dialogChangePassword!!.findViewById<AppCompatButton>(R.id.btnSave)!!

        btnSave.setOnClickListener {
            // The predicate strips leading and trailing characters up to the space code, so "  abc
            // " becomes "abc" and an entry of only spaces counts as empty.
            val newPass = edNewPass!!.text.toString().trim { it <= ' ' }
            val rePass = edRetypePass!!.text.toString().trim { it <= ' ' }

            if (newPass.isEmpty() || rePass.isEmpty()){
                Toast.makeText(requireContext(),getString(R.string.error_not_all_fields_entered),
                    Toast.LENGTH_SHORT).show()
            }else{
                // For example, "abc" and "abd" show the mismatch toast; only equal, non-blank
                // values reach the view model.
                if (newPass != rePass){
                    Toast.makeText(requireContext(),getString(R.string.password_not_match),
                        Toast.LENGTH_SHORT).show()
                }else{
                    // The outcome arrives through mChangePasswordResponse, and the dialog stays
                    // open until a Success result.
                    mSharedViewModel!!.changePassword(newPass,rePass)
                }
            }

        }

        dialogChangePassword!!.show()

    }

    private fun openFuelCostDialog() {
        FuelCostDialogFragment().show(requireActivity().supportFragmentManager,"TAG_FUEL_COST")
    }

    private fun observeChangePasswordResponse(response: Result<Boolean>) {
        // Any earlier spinner is hidden first; the Loading branch shows it again, so only Loading
        // leaves it visible.
        hideLoading()
        when(response){
            is Result.Failure -> makeToast(response.message.toString())
            is Result.Loading -> showLoading()
            is Result.Success ->{
                // Uses ?. because this instance may never have opened the dialog, for example when
                // a held result reaches a recreated view.
                dialogChangePassword?.dismiss()
                showChangePasswordSuccessfullyDialog()
            }
        }
    }

    private fun showChangePasswordSuccessfullyDialog() {
        val dialogSuccessful = AppCompatDialog(requireContext())
        // Not cancelable, so the only way out is the OK button, which signs the user out.
        dialogSuccessful.setCancelable(false)
        dialogSuccessful.setContentView(R.layout.dialog_updated_successfully)
        val btn = dialogSuccessful.findViewById<Button>(R.id.btnOk)!!
        btn.setOnClickListener {
           try {
               dialogChangePassword?.dismiss()
               dialogSuccessful.dismiss()
               // Any exception during dismissal or sign-out is printed instead of propagating.
               clearUser()
           }catch (ex:Exception){
              ex.printStackTrace()
           }
        }
        dialogSuccessful.show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled results and results without a device parsed by Constant.getDevice are ignored,
        // and so are unknown request codes.
        if (resultCode == Activity.RESULT_OK) {
            val device = Constant.getDevice(data)
            if (device != null) {
                when (requestCode) {
                    ObjectListActivity.RQ_HISTORY -> {
                        startActivity(
                            HistoryActivity.getInstanceForHistory(
                                requireContext(),
                                device
                            )
                        )
                    }
                    ObjectListActivity.RQ_DASHBOARD -> {
                        startActivity(
                            HistoryActivity.getInstanceForDashboard(
                                requireContext(),
                                device
                            )
                        )
                    }
                    ObjectListActivity.RQ_OBJECT_SELECT -> {
                        startActivity(
                            GprsCommandsActivityV2.getInstance(
                                requireContext(),
                                device
                            )
                        )
                    }
                    ObjectListActivity.RQ_SHARE_LOCATION -> {
                        startActivity(
                            LocationShareActivity.getInstance(
                                requireContext(),
                                device
                            )
                        )
                    }
                }
            }
        }
    }

    private fun askForConfirmation() {
        // Shows the dialog only while the fragment is attached. "Yes" finishes the host activity
        // without clearing stored preferences, unlike the Exit entry. "No" only closes the dialog.
        if (context !=null){
          val dialog =   AlertDialog.Builder(requireContext())
                .setMessage("Desea Cessar Sesión ?")
                .setPositiveButton("Si") { dialog, id ->
                    requireActivity().finish()
                }
                .setNegativeButton("No") { dialog, id ->

                }
                .create()
            dialog.show()
        }
    }

    fun deleteFirebaseInstance(){
        // deleteInstanceId is a blocking call, so it runs on a plain background thread; only
        // IOException is caught.
        val thread = Thread {
            try {
                FirebaseInstanceId.getInstance().deleteInstanceId()
                Log.d("TAG","Firebase instance deleted")
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        thread.start()
    }

    /******************************************************************************************************
     Helper methods
     ******************************************************************************************************/
    private fun prepareRc() {
        adapter = NavMenuAdapter {
            handleDrawerClick(it)
        }
        rootView!!.findViewById<RecyclerView>(R.id.rcMenuButtons).apply {
            // Qualified because inside apply an unqualified context would resolve to the
            // RecyclerView's own.
            layoutManager = LinearLayoutManager(this@NavigationFragment.context).apply {
                orientation = LinearLayoutManager.VERTICAL
            }
            // Qualified for the same reason: an unqualified adapter would resolve to the
            // RecyclerView's property.
            adapter = this@NavigationFragment.adapter
        }
    }

    /**
     * Request codes RQ_HISTORY, RQ_DASHBOARD, RQ_OBJECT_SELECT and RQ_SHARE_LOCATION select History,
     * Dashboard, GPRS commands and location sharing once a device comes back in onActivityResult.
     */
    private fun handleDrawerClick(menuItem: MenuItem) {
        // Logout asks for confirmation and only finishes the activity, while Exit calls clearUser
        // immediately with no prompt.
        when (menuItem) {
            is MenuItem.Logout -> askForConfirmation()
            is MenuItem.Support -> openWhatsAppIntent()
            is MenuItem.History -> openDeviceSelection(ObjectListActivity.RQ_HISTORY)
            is MenuItem.Commands -> openDeviceSelection(ObjectListActivity.RQ_OBJECT_SELECT)
            is MenuItem.Exit -> clearUser()
            is MenuItem.Dashboard -> openDeviceSelection(ObjectListActivity.RQ_DASHBOARD)
            is MenuItem.Fuel -> openFuelCostDialog()
            is MenuItem.AddTask -> startActivity(Intent(requireActivity(), AddTaskActivity::class.java))
            is MenuItem.Alert -> {
                // Launched without a request code, so no result comes back here.
                requireActivity().startActivity(Intent(requireActivity(), AlertsActivity::class.java))
            }
            is MenuItem.ChangePassword -> openChangePasswordDialog()
            is MenuItem.ShareLocation -> openDeviceSelection(ObjectListActivity.RQ_SHARE_LOCATION)
        }
    }

    private fun openDeviceSelection(requestCode: Int) {
        val intent = ObjectListActivity.getInstanceForResult(requireContext())
        // Started from the fragment so that the result, with this request code, arrives in this
        // fragment's onActivityResult.
        startActivityForResult(intent, requestCode)
    }

    private fun openWhatsAppIntent() {
        // A fixed support chat URL, opened with a generic ACTION_VIEW intent.
        val url = "https://wa.me/15550100000"
        try{

            val whatsappIntent = Intent(Intent.ACTION_VIEW)
            whatsappIntent.data = Uri.parse(url)

            // If no app can handle the intent, startActivity throws, and the catch shows a long
            // toast instead.
            requireActivity().startActivity(whatsappIntent)
        }catch (e:Exception){
            Toast.makeText(requireActivity(), "Please make you have the latest version of WhatsApp installed from the Google Play Store ", Toast.LENGTH_LONG).show()
        }
    }
}
