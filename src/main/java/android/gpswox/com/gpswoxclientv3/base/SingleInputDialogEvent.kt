/*
 * What showSingleInputFieldDialog reports: a close tap, or a submit with the trimmed text and its
 * dialog.
 */
package android.gpswox.com.gpswoxclientv3.base

import androidx.appcompat.app.AlertDialog

sealed class SingleInputDialogEvent {
    object OnCloseClick : SingleInputDialogEvent()
    class OnSubmitClick(val value: String, val dialog: AlertDialog) : SingleInputDialogEvent()
}
