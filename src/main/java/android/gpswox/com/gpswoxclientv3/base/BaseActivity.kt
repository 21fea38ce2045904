/*
 * Gives every activity shared screen helpers: one loading dialog that is shown or hidden without
 * stacking, toasts, a one-field input dialog that reports its taps as SingleInputDialogEvent
 * values, and handleSimpleResult. handleSimpleResult maps each Result state to showing loading, a
 * toast, or the success callback after hiding loading.
 */
package android.gpswox.com.gpswoxclientv3.base

import android.content.Context
import android.gpswox.com.gpswoxclientv3.utils.helpers.LanguageHelper
import android.gpswox.com.gpswoxclientv3.widget.LoadingDialog
import android.view.LayoutInflater
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.dalpcorp.ubicar.wox1.R

abstract class BaseActivity : AppCompatActivity() {
    /**
     * Built on first use, then reused for the activity's lifetime.
     */
    private val loadingDialog by lazy { LoadingDialog(this) }

    // Every screen shows the language picked on the login screen
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LanguageHelper.changeLang(newBase))
    }

    fun showLoading() {
        if (!loadingDialog.isShowing) loadingDialog.show()
    }

    fun hideLoading() {
        if (loadingDialog.isShowing) loadingDialog.dismiss()
    }

    fun makeToast(message: String?) {
        Toast.makeText(this, message.orEmpty(), Toast.LENGTH_SHORT).show()
    }

    fun showSingleInputFieldDialog(title: String, inputFieldHint: String, onEvent: (SingleInputDialogEvent) -> Unit) {
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_single_number_input_field, null)
        // The dialog cannot be cancelled by back or an outside tap, so it closes only through the
        // close icon or when the caller dismisses it.
        val dialog = AlertDialog.Builder(this).setCancelable(false).setView(view).create()
        val etInput = view.findViewById<EditText>(R.id.etInput)
        view.findViewById<TextView>(R.id.tvTitle).text = title
        etInput.hint = inputFieldHint
        view.findViewById<ImageView>(R.id.imgClose).setOnClickListener {
            dialog.dismiss()
            onEvent(SingleInputDialogEvent.OnCloseClick)
        }
        // Submit does not dismiss the dialog: the event carries it, so the caller can check the
        // trimmed text and close the dialog itself.
        view.findViewById<Button>(R.id.btnPositive).setOnClickListener {
            onEvent(SingleInputDialogEvent.OnSubmitClick(etInput.text.toString().trim(), dialog))
        }
        dialog.show()
    }

    fun <T> handleSimpleResult(result: Result<T>, onSuccess: (T) -> Unit) {
        when (result) {
            is Result.Loading -> showLoading()
            is Result.Failure -> {
                hideLoading()
                // Shows the throwable's own message; a Failure without one falls back to the
                // generic string.
                makeToast(result.message.message ?: getString(R.string.something_wrong))
            }
            is Result.Success -> {
                hideLoading()
                onSuccess(result.data)
            }
        }
    }
}
