/*
 * Shows paged order search results for one card, with an empty-state panel that switches between
 * loading, empty and error looks. onAttach reads the card id and name from the arguments, builds
 * the view model and starts a search. onCreateView builds the list and adapter, then observes the
 * view model's order list and network state. updateSearch stores a keyword and category and asks
 * the view model for new results, and both swipe-to-refresh and the snackbar retry rerun it with
 * the stored values. Buying an item runs OrderTryTask, whose result comes back through
 * openLongRoute.
 */
package app.feed

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.paging.PagedList
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.adapter.OrderAdapter
import app.listener.OrderClickListener
import app.support.AppUtils
import app.task.OrderTryTask
import com.synera.cards.client.LongRouteActivity
import com.synera.cards.client.OrderDetailActivity
import com.synera.cards.client.models.NetworkState
import com.synera.cards.client.models.Order
import com.synera.cards.client.models.ShopSearchResultViewmodel
import com.synera.cards.client.models.ShopSearchResultViewmodelFactory
import com.synera.cards.client.models.Status
import com.synera.cards.shwepalin.R

class ShopSearchResultFragment : AnalyticsFragment(), OrderTryTask.OrderTryListener {
    private lateinit var orderAdapter: OrderAdapter

    private lateinit var recyclerView: RecyclerView
    /**
     * Nullable and set in onCreateView; onOrdersLoaded clears its spinner through a safe call.
     */
    private var swipeRefresh: SwipeRefreshLayout? = null

    private lateinit var viewModel: ShopSearchResultViewmodel

    /**
     * Search inputs kept across refreshes and retries and saved in onSaveInstanceState; null until
     * updateSearch sets them or saved state restores them.
     */
    private var keyword: String? = null
    private var category: String? = null

    /**
     * Empty view.
     */
    private lateinit var emptyView: View
    private lateinit var emptyText: TextView
    private lateinit var emptyImage: ImageView
    private lateinit var emptyProgress: ProgressBar
    private lateinit var parentView: View

    /**
     * Set in onAttach from the arguments, then overwritten in onCreateView from saved state, where
     * a missing value becomes an empty string.
     */
    private lateinit var cardId: String
    private lateinit var cardName: String
    /**
     * True until the first order list reaches onOrdersChanged; while it stays true, the delayed
     * loading state may show and an empty list does not show the empty state.
     */
    private var firstLoad = true

    private fun refreshOrders() {
        updateSearch(keyword, category)
    }

    /**
     * Posted two seconds after onAttach, so the loading panel appears only if no order list has
     * arrived by then.
     */
    private fun showInitialLoading() {
        if (firstLoad) {
            showEmptyState(INITIAL_STATE_LOADING)
        }
    }

    /**
     * Only FAILED is handled, and any other status leaves the panel as it is. The snackbar's RETRY
     * action reruns the current search.
     */
    private fun onNetworkStateChanged(networkState: NetworkState) {
        if (networkState.status == Status.FAILED) {
            showEmptyState(INITIAL_STATE_ERROR)
            AppUtils.showSnackbar(parentView, networkState.msg, "RETRY", View.OnClickListener {
                onRetryClick(it)
            })
        }
    }

    /**
     * Example: a first empty list only clears firstLoad and leaves the panel as it was, while a
     * later empty list shows the empty state. Only non-empty lists are handed to the adapter here.
     */
    private fun onOrdersChanged(ordersList: PagedList<Order>) {
        if (ordersList.size > 0) {
            orderAdapter.submitList(ordersList)
            showEmptyState(INITIAL_STATE_NO_ERROR)
        } else if (!firstLoad) {
            showEmptyState(INITIAL_STATE_EMPTY)
        }
        firstLoad = false
    }

    private fun onRetryClick(view: View) {
        updateSearch(keyword, category)
    }

    /**
     * Runs for lists observed through updateSearch. Unlike onOrdersChanged, it submits every list,
     * empty ones included, and ends any swipe-refresh spinner.
     */
    private fun onOrdersLoaded(ordersList: PagedList<Order>) {
        swipeRefresh?.setRefreshing(false)

        orderAdapter.submitList(ordersList)

        if (ordersList.size>0) {
            showEmptyState(INITIAL_STATE_NO_ERROR)
        } else {
            showEmptyState(INITIAL_STATE_EMPTY)
        }
    }

    /**
     * The task reports back to this fragment through openLongRoute.
     */
    private fun purchaseProduct(productId: String) {
        OrderTryTask(context, this, cardId, productId).execute(0)
    }

    /**
     * Returns early while the views from onCreateView are still unset, since the delayed loading
     * call from onAttach can run before them. Values other than the four state constants change
     * nothing.
     */
    private fun showEmptyState(state: Int) {
        if (!this::emptyView.isInitialized) return
        when (state) {
            INITIAL_STATE_NO_ERROR -> {
                // Hide empty state.
                emptyView.setVisibility(View.GONE)
            }
            INITIAL_STATE_LOADING -> {
                // Shows the 'loading' state.
                emptyView.setVisibility(View.VISIBLE)
                emptyText.setVisibility(View.VISIBLE)
                emptyText.setText(R.string.loading)
                emptyImage.setVisibility(View.GONE)
                emptyProgress.setVisibility(View.VISIBLE)
            }
            INITIAL_STATE_EMPTY -> {
                emptyView.setVisibility(View.VISIBLE)
                emptyText.setVisibility(View.VISIBLE)
                emptyText.setText(R.string.no_products)
                emptyImage.setImageResource(R.drawable.reward_empty)
                emptyImage.setVisibility(View.VISIBLE)
                emptyProgress.setVisibility(View.GONE)
            }
            INITIAL_STATE_ERROR -> {
                // Shows the 'error' state.
                emptyView.setVisibility(View.VISIBLE)
                emptyText.setVisibility(View.VISIBLE)
                emptyText.setText(R.string.MSG_NETWORK_ERROR)
                // Set the error image.
                emptyImage.setImageResource(R.drawable.reward_network_error)
                emptyImage.setVisibility(View.VISIBLE)
                emptyProgress.setVisibility(View.GONE)
            }
        }
    }

    /**
     * Saves only when cardId is set and keyword is non-null without a '#'. A null keyword makes
     * the safe call yield null, which is not false. Example: "shoes" is saved, but "#sale" and
     * null are not.
     */
    fun saveSearchHistory() {
        if (this::cardId.isInitialized && keyword?.contains("#") == false) AppUtils.saveSearchHistory(context, cardId, keyword)
    }

    /**
     * Stores both values first, so a call made before onAttach only records them, and onAttach
     * then searches with them. Once cardName is set, it needs orderAdapter and the view, because
     * it notifies the adapter and observes with viewLifecycleOwner. Each call adds further
     * observers.
     */
    fun updateSearch(keyword: String?, category: String?) {
        this.keyword = keyword
        this.category = category
        if (::cardName.isInitialized) {
            // Builds the view model here only if it is not yet set, using the same factory inputs
            // as onAttach.
            if (!this::viewModel.isInitialized) {
                val factory = ShopSearchResultViewmodelFactory(cardName, cardId, requireContext())
                viewModel = ViewModelProvider(this, factory).get(
                    ShopSearchResultViewmodel::class.java
                )
            }
            viewModel.update(this, requireContext(), this.keyword, this.category)
            orderAdapter.notifyDataSetChanged()

            viewModel.getOrder().observe(viewLifecycleOwner) { ordersList ->
                onOrdersLoaded(
                    ordersList
                )
            }
            viewModel.getNetworkState().observe(viewLifecycleOwner, NetworkStateObserver.INSTANCE)
        }
    }

    /**
     * Codes understood by showEmptyState; each is distinct, so the when picks exactly one branch.
     */
    private val INITIAL_STATE_LOADING = 1
    private val INITIAL_STATE_ERROR = 3
    private val INITIAL_STATE_EMPTY = 2
    private val INITIAL_STATE_NO_ERROR = 0

    /**
     * The arguments must hold both ARG_CARDID and ARG_CARDNAME as strings, as newInstance sets
     * them, or the casts throw.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Runs on the looper of the calling thread; the callback checks firstLoad when it fires.
        Handler().postDelayed(this@ShopSearchResultFragment::showInitialLoading, 2000)

        cardId = requireArguments().get("ARG_CARDID") as String
        cardName = requireArguments().get("ARG_CARDNAME") as String
        val factory = ShopSearchResultViewmodelFactory(cardName, cardId, context)
        viewModel = ViewModelProvider(this, factory).get(
            ShopSearchResultViewmodel::class.java
        )
        // keyword and category are null here unless updateSearch ran earlier.
        viewModel.update(this, context, keyword, category)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragments
        val rootView = inflater.inflate(R.layout.fragment_shop_search_result, container, false)
        parentView = rootView

        // Saved values replace the ones read in onAttach; the keys match those written in
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            cardId = savedInstanceState.getString("cardid", "")
            cardName = savedInstanceState.getString("cardname", "")
            keyword = savedInstanceState.getString("keyword")
            category = savedInstanceState.getString("category")
        }

        val mLayoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)

        // Creates UI
        orderAdapter = OrderAdapter(context, object : OrderClickListener {

            override fun onBuyClick(order: Order) {
                // Both clicks record the current keyword before leaving the list.
                saveSearchHistory()
                purchaseProduct(order.credit_product_id)
            }

            override fun onItemClick(order: Order) {

                saveSearchHistory()
                val i = Intent(context, OrderDetailActivity::class.java)
                val b = Bundle()
                b.putSerializable("product", order)
                i.putExtras(b)
                startActivityForResult(i, 3478)
            }

        }, true);

        // Reruns the restored search. This must come after the adapter exists, because
        // updateSearch notifies it.
        if (savedInstanceState != null) {
            updateSearch(keyword, category)
        }

        // These observers use the view model built in onAttach and drive the empty panel and the
        // error snackbar.
        viewModel.getOrder().observe(viewLifecycleOwner) { ordersList ->
            onOrdersChanged(
                ordersList
            )
        }
        viewModel.getNetworkState().observe(viewLifecycleOwner) { networkState ->
            onNetworkStateChanged(
                networkState
            )
        }

        // Order

        recyclerView = rootView.findViewById(R.id.list)
        recyclerView.setLayoutManager(mLayoutManager)

        recyclerView.setAdapter(orderAdapter)

        // Configure the refreshing colors
        swipeRefresh = rootView.findViewById(R.id.swipe_container)
        swipeRefresh!!.setColorSchemeColors(
            resources.getColor(R.color.accent)
        )

        // A pull reruns the stored search, and onOrdersLoaded stops the spinner.
        swipeRefresh!!.setOnRefreshListener { refreshOrders() }

        // The panel views are looked up last, so showEmptyState ignores calls until here.
        emptyView = rootView.findViewById(R.id.empty);
        emptyText = rootView.findViewById(R.id.nocontent_text)
        emptyImage = rootView.findViewById(R.id.nocontent_image)
        emptyProgress = rootView.findViewById(R.id.nocontent_progress)

        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The keys written here are read back in onCreateView.
        outState.putString("keyword", keyword)
        outState.putString("category", category)

        outState.putString("cardid", cardId)
        outState.putString("cardname", cardName)
        super.onSaveInstanceState(outState)
    }

    /**
     * Callback from OrderTryTask. On failure only the message is shown. On success, the chosen
     * order, the full list and its position go to LongRouteActivity.
     */
    override fun openLongRoute(success: Boolean, msg: String?, order: Order?, products: ArrayList<Order>?, position: Int) {
        if (!success) {
            AppUtils.showMessage(msg, context)
            return
        }
        val i = Intent(context, LongRouteActivity::class.java)
        val b = Bundle()
        b.putSerializable("product", order)
        b.putSerializable("products", products)
        b.putInt("position", position)
        i.putExtras(b)
        startActivity(i)
    }

    companion object {
        /**
         * The state a search page starts in: loading.
         */
        const val INITIAL_STATE = 1

        /**
         * Lets code outside the class trigger the private retry, which reruns the fragment's
         * current search.
         */
        fun onRetryClick(fragment: ShopSearchResultFragment, view: View) {
            fragment.onRetryClick(view)
        }

        @JvmStatic
        fun newInstance(cardName: String, cardId: String): ShopSearchResultFragment {
            val fragment = ShopSearchResultFragment()
            val args = Bundle()
            args.putString("ARG_CARDID", cardId)
            args.putString("ARG_CARDNAME", cardName)
            fragment.arguments = args
            return fragment
        }
    }
}
