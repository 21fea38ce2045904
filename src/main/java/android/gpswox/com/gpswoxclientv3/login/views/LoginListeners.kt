package android.gpswox.com.gpswoxclientv3.login.views

import android.content.DialogInterface
import android.gpswox.com.gpswoxclientv3.utils.helpers.DialogsHelper
import android.view.View
import android.widget.AdapterView
import com.google.android.material.bottomsheet.BottomSheetDialog

/** The typed address becomes the server to sign in to. */
class CustomServerDialogListener(private val activity: LoginActivity) : DialogsHelper.InputDialogListener {
    override fun onInput(value: String) {
        activity.selectedServer = value.trim()
    }
}

class LanguageItemClickListener(private val activity: LoginActivity, private val dialog: BottomSheetDialog) : AdapterView.OnItemClickListener {
    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        activity.updateLocale(position, dialog)
    }
}

/** Recreates the screen so it shows the newly picked language. */
class DialogDismissListener(private val activity: LoginActivity) : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface?) {
        activity.recreate()
    }
}
