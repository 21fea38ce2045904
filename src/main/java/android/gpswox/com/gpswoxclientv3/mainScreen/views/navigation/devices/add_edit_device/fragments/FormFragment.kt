package android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.devices.add_edit_device.fragments

import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.devices.add_edit_device.AddEditSharedViewModel
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.devices.add_edit_device.repository.AddEditObjectsRepository
import android.gpswox.com.gpswoxclientv3.widget.ValueSelectionCell
import android.os.Bundle
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.core.widget.doAfterTextChanged
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer

/**
 * A page of the device form: its fields show the shared view model's values and pass the user's changes
 * back; they are shown again when the form's choices or the device to edit arrive.
 */
abstract class FormFragment(layoutId: Int) : Fragment(layoutId) {

    protected val viewModel: AddEditSharedViewModel by activityViewModels()
    private val refreshers = ArrayList<() -> Unit>()

    abstract fun bindFields()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        refreshers.clear()
        bindFields()
        AddEditObjectsRepository.formData.observe(viewLifecycleOwner, Observer { refreshers.forEach { it() } })
    }

    protected fun addRefresher(refresher: () -> Unit) {
        refresher()
        refreshers.add(refresher)
    }

    protected fun EditText.bind(get: () -> Any, set: (String) -> Unit) {
        addRefresher { get().toString().let { if (it != text.toString()) setText(it) } }
        doAfterTextChanged { set(it.toString()) }
    }

    protected fun EditText.bindNumber(get: () -> Int, set: (Int) -> Unit) = bind(get) { it.toIntOrNull()?.let(set) }

    /** A cell that shows the chosen title and offers the titles in a list dialog. */
    protected fun ValueSelectionCell.bind(title: Int, titles: () -> List<String>, get: () -> String, set: (Int) -> Unit) {
        setTitle(getString(title))
        val show = { setSubTitle(get()) }
        addRefresher(show)
        setOnClickListener {
            AlertDialog.Builder(requireContext()).setTitle(title)
                .setItems(titles().toTypedArray()) { _, position -> set(position); show() }.show()
        }
    }
}
