/*
 * Binds one suggestion string to its row and, on a tap, passes that string to
 * SuggestCallback.onQuerySelected.
 */
package app.adapter

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.feed.SuggestCallback
import com.synera.cards.shwepalin.R

class SuggestViewHolder(
    view: View,
    private val callback: SuggestCallback
) : RecyclerView.ViewHolder(view) {

    private val suggestText: TextView = itemView.findViewById(R.id.suggest_item)
    fun bind(query: String) {
        // The listener is replaced on every bind, so a reused row reports its current query.
        itemView.setOnClickListener {
            onItemClick(query, it)
        }
        suggestText.text = query
    }

    fun onItemClick(query: String, v: View?) {
        callback.onQuerySelected(query)
    }
}
