// Stand-in for the search-dialog library's SimpleSearchDialogCompat: a dialog with a filter field over a
// list of titles; picking one calls the listener.
package ir.mirrajabi.searchdialog

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Filter
import android.widget.LinearLayout
import android.widget.ListView
import androidx.appcompat.app.AppCompatDialog
import ir.mirrajabi.searchdialog.core.SearchResultListener
import ir.mirrajabi.searchdialog.core.Searchable

class SimpleSearchDialogCompat<T : Searchable>(
    context: Context, title: String, searchHint: String, filter: Filter?,
    private val items: ArrayList<T>, private val listener: SearchResultListener<T>
) : AppCompatDialog(context) {

    private var shown: List<T> = items
    private val adapter = ArrayAdapter<String>(context, android.R.layout.simple_list_item_1)
    private val search = EditText(context).apply { hint = searchHint; isSingleLine = true }

    init {
        setTitle(title)
        val list = ListView(context).apply {
            adapter = this@SimpleSearchDialogCompat.adapter
            setOnItemClickListener { _, _, position, _ -> listener.onSelected(this@SimpleSearchDialogCompat, shown[position], position) }
        }
        setContentView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(search)
            addView(list)
        })
        search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) = show(s.toString())
        })
        show("")
    }

    private fun show(query: String) {
        // The filter passed to the constructor is never used here, and titles are matched by a
        // plain case-insensitive substring, unlike the library, which filters with a given Filter.
        shown = items.filter { it.getTitle().orEmpty().contains(query, ignoreCase = true) }
        adapter.clear()
        adapter.addAll(shown.map { it.getTitle().orEmpty() })
    }
}
