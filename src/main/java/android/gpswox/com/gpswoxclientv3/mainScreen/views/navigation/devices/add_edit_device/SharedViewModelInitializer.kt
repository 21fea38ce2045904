package android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.devices.add_edit_device

import androidx.lifecycle.ViewModelProviders

/** Gives the activity the view model its form fragments share (activityViewModels). */
class SharedViewModelInitializer(private val activity: AddEditObjectActivity) : () -> AddEditSharedViewModel {
    override fun invoke(): AddEditSharedViewModel = ViewModelProviders.of(activity).get(AddEditSharedViewModel::class.java)
}
