/*
 * Lists the shop categories for one card and starts a shop search for a chosen category. The card
 * id comes from the fragment arguments in onAttach and is passed to the view model's init, which
 * runs again on every swipe refresh. The view model's category LiveData drives showCategories,
 * which switches between the list and the empty view and ends any refresh spinner. The fragment
 * reuses the search-result layout and only changes its empty-state text.
 */
package app.feed

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import app.adapter.ShopCategoryAdapter

import com.synera.cards.client.models.ShopCategory
import com.synera.cards.client.models.ShopCategoryViewmodel
import com.synera.cards.client.newhome.ShopSearch
import com.synera.cards.shwepalin.R

class ShopCategoryFragment : AnalyticsFragment() {
    private lateinit var shopAdapter: ShopCategoryAdapter
    private lateinit var categoryList: RecyclerView
    private lateinit var viewModel: ShopCategoryViewmodel
    private lateinit var cardId: String
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var emptyView: View

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // requireArguments throws if no arguments were set, and the cast throws if ARG_CARDID is
        // absent or not a String, so callers must supply it before attaching.
        this.cardId = requireArguments().get("ARG_CARDID") as String
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        val rootView = inflater.inflate(R.layout.fragment_shop_search_result, container, false)

        emptyView = rootView.findViewById<View>(R.id.empty)
        rootView.findViewById<TextView>(R.id.nocontent_text).setText(R.string.no_category)
        var mLayoutManager = LinearLayoutManager(
            getContext(),
            LinearLayoutManager.VERTICAL,
            false
        )

        this.swipeRefresh = rootView.findViewById(R.id.swipe_container);
        this.swipeRefresh.setColorSchemeColors(getResources().getColor(R.color.accent));
        this.swipeRefresh.setOnRefreshListener { loadCategories(this) }

        viewModel = ViewModelProvider(this).get(ShopCategoryViewmodel::class.java)
        viewModel.init(getContext(), cardId)
        shopAdapter = ShopCategoryAdapter(getContext(), CategorySelectedListener(this))
        // Observing with viewLifecycleOwner stops updates when the view is destroyed, and each new
        // view adds its own observer.
        viewModel.category.observe(viewLifecycleOwner, Observer { showCategories(this, it) })
        categoryList = rootView.findViewById<RecyclerView>(R.id.list)
        categoryList.setLayoutManager(mLayoutManager)
        categoryList.setAdapter(shopAdapter)
        val density = resources.displayMetrics.density
        // Converts 8 dp to pixels and truncates the result: density 1.5 gives 12 px and density
        // 2.0 gives 16 px.
        val spacingInPx = (8 * density).toInt()
        categoryList.addItemDecoration(ItemSpacingDecoration(spacingInPx))
        return rootView
    }

    companion object {
        /**
         * Starts ShopSearch with the card id, category name and category id as extras under the
         * keys below.
         */
        fun openShopSearch(fragment: ShopCategoryFragment, category: ShopCategory) {
            val intent = Intent(fragment.context, ShopSearch::class.java)
            intent.putExtra("card_arg", fragment.cardId)
            intent.putExtra("catname_arg", category.name)
            intent.putExtra("catid_arg", category.id)
            fragment.startActivity(intent)
        }

        fun showCategories(fragment: ShopCategoryFragment, categories: List<ShopCategory>?) {

            // Null and empty lists both show the empty view. setItems is not called in that case,
            // so the adapter keeps whatever items it had.
            if ((categories == null) || (categories.isEmpty())) {
                fragment.emptyView.visibility = View.VISIBLE
                fragment.categoryList.visibility = View.GONE
            } else {
                fragment.emptyView.visibility = View.GONE
                fragment.categoryList.setVisibility(View.VISIBLE)
                fragment.shopAdapter.setItems(categories)
            }
            // Ends the swipe spinner after every delivery, whether or not it held categories.
            if (fragment.swipeRefresh.isRefreshing) fragment.swipeRefresh.isRefreshing = false
        }


        /**
         * A refresh just re-runs init with the current context and card id, and the results come
         * back through the same observer.
         */
        fun loadCategories(fragment:ShopCategoryFragment) {
            val context = fragment.context
            fragment.viewModel.init(context, fragment.cardId)
        }

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }


}
