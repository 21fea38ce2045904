// Stand-in for the search-dialog library's Searchable: an item listed and filtered by its title.
package ir.mirrajabi.searchdialog.core

interface Searchable {
    fun getTitle(): String?
}
