package android.gpswox.com.gpswoxclientv3.widget

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatDialog

/** A spinner over the screen while a request runs; only dismiss() closes it. */
class LoadingDialog(context: Context) : AppCompatDialog(context) {
    init {
        setCancelable(false)
        setContentView(ProgressBar(context))
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }
}
