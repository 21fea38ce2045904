package android.gpswox.com.gpswoxclientv3.utils.helpers

import android.content.Context
import android.widget.EditText
import androidx.appcompat.app.AlertDialog

object DialogsHelper {

    interface InputDialogListener {
        fun onInput(value: String)
    }

    /** A dialog with one text field holding text; the positive button hands the typed text to the listener. */
    fun showInputDialog(
        context: Context, title: String, hint: String, positiveText: String, negativeText: String,
        text: String, listener: InputDialogListener
    ) {
        val input = EditText(context)
        input.hint = hint
        input.setText(text)
        AlertDialog.Builder(context)
            .setTitle(title)
            .setView(input)
            .setPositiveButton(positiveText) { _, _ -> listener.onInput(input.text.toString()) }
            .setNegativeButton(negativeText) { dialog, _ -> dialog.cancel() }
            .show()
    }
}
