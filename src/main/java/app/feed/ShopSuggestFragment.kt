/*
 * Shows query suggestions for the host's current query. onAttach takes the host as
 * SuggestCallback, and onCreateView fetches suggestions with AppUtils.getSuggestions and either
 * lists them through SuggestAdapter or shows the empty-state text and image instead.
 */
package app.feed

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapter.SuggestAdapter
import app.support.AppUtils
import com.synera.cards.shwepalin.R

class ShopSuggestFragment : AnalyticsFragment() {

    lateinit var callback: SuggestCallback
    lateinit var suggestionList: RecyclerView

    lateinit var emptyText: TextView
    lateinit var emptyImage: ImageView


    override fun onAttach(context: Context) {
        super.onAttach(context)

        // A failed cast is swallowed and leaves callback unset, but onCreateView reads it, so the
        // host has to implement SuggestCallback.
        try {
            callback = context as SuggestCallback
        } catch (castException: ClassCastException) {

        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_shop_suggest, container, false)

        emptyText = view.findViewById(R.id.nocontent_text)
        emptyImage = view.findViewById(R.id.nocontent_image)

        // suggest recyclerview
        suggestionList = view.findViewById(R.id.order_list)
        // Suggestions are fetched once per view creation from the callback's query at that moment.
        val suggestedQueries: Array<String> = AppUtils.getSuggestions(context,callback.getQuery())
        if(suggestedQueries.isNotEmpty()) {
            emptyText.visibility = View.GONE
            emptyImage.visibility = View.GONE

            suggestionList.visibility = View.VISIBLE
            suggestionList.setLayoutManager(LinearLayoutManager(context))
            // The adapter receives the callback, so what happens when a suggestion is picked lies
            // with the adapter and the host.
            suggestionList.setAdapter(SuggestAdapter(context!!,callback, suggestedQueries))
        } else {
            emptyText.visibility = View.VISIBLE
            emptyImage.visibility = View.VISIBLE

            suggestionList.visibility = View.GONE
        }
        return view
    }

    override fun onDestroyView() {

        super.onDestroyView()
    }
}
