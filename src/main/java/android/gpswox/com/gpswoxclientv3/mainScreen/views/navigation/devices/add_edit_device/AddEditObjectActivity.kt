/*
 * Runs the add/edit device screen. It inflates the layout, connects the bottom navigation to the
 * nav host and shares one AddEditSharedViewModel with the code that reads it. The save button is
 * shown or hidden from the view model's save-button LiveData. Call status and error messages are
 * observed as well. When the intent carries a non-empty "edit_device_extra" string, an
 * EditDeviceTask is started in the background with it.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.devices.add_edit_device

import android.content.Intent
import android.gpswox.com.gpswoxclientv3.base.BaseActivity
import android.os.Bundle
import android.widget.Toast
import androidx.lifecycle.Observer
import androidx.navigation.Navigation
import androidx.navigation.ui.setupWithNavController
import com.dalpcorp.ubicar.wox1.R
import kotlinx.android.synthetic.main.activity_add_edit_object.*
import org.jetbrains.anko.doAsync

class AddEditObjectActivity : BaseActivity() {

    /**
     * Lazy because the nav host fragment exists only after setContentView in onCreate, and
     * resolving it before that would not find the view.
     */
    private val navController by lazy {
        Navigation.findNavController(this, R.id.mainNavigationFragmentHost)
    }

    val sharedViewModel: AddEditSharedViewModel by lazy(SharedViewModelInitializer(this))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_edit_object)
        // Stays hidden until the save-button LiveData emits true.
        fabSaveDevice.hide()
        checkIfNeedEdit()
        initNavigation()
        setObservers()
        // The order matters: the layout must be set before any synthetic view such as
        // fabSaveDevice or bottomNavigation is touched.
        setListeners()

    }

    private fun setListeners(){
        fabSaveDevice.setOnClickListener(
            SaveDeviceClickListener(this)
        )
    }

    private fun setObservers(){
        sharedViewModel.observeSaveButtonStatus().observe(this, Observer {
            if(it){
                fabSaveDevice.show()
            }else{
                fabSaveDevice.hide()
            }
        })
        sharedViewModel.observeCallStatus().observe(this, CallStatusObserver(this))
        sharedViewModel.observeErrorMessage().observe(this, Observer {
            // A null value is skipped. An empty string shows the generic something_wrong text
            // instead of a blank toast.
            if(it==null){
                return@Observer
            }
            if(it!=""){
                Toast.makeText(this,it, Toast.LENGTH_SHORT).show()
            }else{
                Toast.makeText(this,getString(R.string.something_wrong), Toast.LENGTH_SHORT).show()
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)


    }

    private fun initNavigation(){
        bottomNavigation.setupWithNavController(navController)

        fabExit.setOnClickListener(
            ExitClickListener(
                this
            )
        )
    }

    private fun checkIfNeedEdit(){
        // The task only starts when the intent has extras and a non-null, non-empty
        // "edit_device_extra" string. Otherwise no task is started.
        if(intent.extras!=null){
            val deviceJson = intent.getStringExtra("edit_device_extra")
            if(deviceJson!=null && deviceJson!=""){
                doAsync(task =EditDeviceTask(this,deviceJson))
            }
        }
    }

}
