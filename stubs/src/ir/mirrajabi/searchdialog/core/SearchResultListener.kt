// Stand-in for the search-dialog library's SearchResultListener: told which item was picked.
package ir.mirrajabi.searchdialog.core

import android.app.Dialog

fun interface SearchResultListener<T> {
    fun onSelected(dialog: Dialog, item: T, position: Int)
}
