/*
 * Host contract: supplies the current query and takes the selected suggestion.
 */
package app.feed

interface SuggestCallback {
    fun onQuerySelected(query: String?)

    fun getQuery(): String
}
