/*
 * Lists AppLanguage entries by name in a plain ListView or Spinner row. getItem returns the whole
 * entry, so a caller can read the chosen code. The row position doubles as the item id.
 */
package android.gpswox.com.gpswoxclientv3.utils.adapters

import android.gpswox.com.gpswoxclientv3.models.AppLanguage
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

/** The languages by name, one a row. */
class LanguageSelectAdapter(private val inflater: LayoutInflater, private val languages: List<AppLanguage>) : BaseAdapter() {
    override fun getCount(): Int = languages.size

    override fun getItem(position: Int): AppLanguage = languages[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // A recycled row is reused when offered, so only its text is rewritten and no new row is
        // inflated.
        val view = convertView ?: inflater.inflate(android.R.layout.simple_list_item_1, parent, false)
        view.findViewById<TextView>(android.R.id.text1).text = languages[position].name
        return view
    }
}
