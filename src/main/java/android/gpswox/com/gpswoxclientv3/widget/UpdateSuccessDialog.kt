/*
 * A modal dialog that tells the user an update succeeded and closes only through its OK button.
 * Each constructor makes the dialog non-cancelable, so back presses and outside touches are
 * ignored. It then inflates the layout and wires the button to dismiss the dialog.
 */
package android.gpswox.com.gpswoxclientv3.widget

import android.content.Context
import android.content.DialogInterface
import androidx.appcompat.app.AppCompatDialog
import androidx.appcompat.widget.AppCompatButton
import com.dalpcorp.ubicar.wox1.R

class UpdateSuccessDialog : AppCompatDialog {
    constructor (context: Context): super(context){
        setCancelable(false)
        setContentView(R.layout.dialog_updated_successfully)
        findViewById<AppCompatButton>(com.smartgpsclient.guardiangpschile.R.id.btnOk)!!.setOnClickListener { dismiss() }
    }
    constructor (context: Context, theme: Int): super(context, theme){
        setCancelable(false)
        setContentView(R.layout.dialog_updated_successfully)
        findViewById<AppCompatButton>(com.smartgpsclient.guardiangpschile.R.id.btnOk)!!.setOnClickListener { dismiss() }
    }
    /**
     * The cancelable argument goes to the superclass, but the setCancelable(false) call that
     * follows overrides it, so back presses still do not cancel the dialog.
     */
    protected constructor (context: Context, cancelable: Boolean, cancelListener: DialogInterface.OnCancelListener?): super(context, cancelable, cancelListener){
        setCancelable(false)
        setContentView(R.layout.dialog_updated_successfully)
        findViewById<AppCompatButton>(com.smartgpsclient.guardiangpschile.R.id.btnOk)!!.setOnClickListener { dismiss() }
    }

}
