/*
 * Shows search suggestion strings as rows of item_search_suggest. Each row is a SuggestViewHolder
 * that holds the callback and reports which suggestion was tapped.
 */
package app.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.feed.SuggestCallback
import com.synera.cards.shwepalin.R

class SuggestAdapter(
    context: Context,
    private val callback: SuggestCallback,
    private val suggestions:Array<String>
): RecyclerView.Adapter<RecyclerView.ViewHolder>(){

    /**
     * The inflater is built once from the constructor context and reused for every row.
     */
    private val inflater: LayoutInflater = LayoutInflater.from(context)

    override fun getItemCount(): Int {
        return suggestions.count()
    }

    /**
     * The cast holds because onCreateViewHolder always builds a SuggestViewHolder.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as SuggestViewHolder).bind(suggestions[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val itemView = inflater.inflate(
            R.layout.item_search_suggest,
            parent,
            false
        )
        return SuggestViewHolder(itemView,callback)
    }

}
