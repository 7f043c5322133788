/*
 * Shows a shop home screen for one card with three product sections (hot, recommended and all),
 * each fed by a LiveData of paged orders from ShopHomeViewmodel. onAttach builds the view model
 * from the fragment arguments, and onCreateView finds the views and sets the click and scroll
 * handlers. setupLists then attaches layout managers, adapters and observers, and the bind methods
 * submit each page and show or hide its section. Pull-to-refresh drops the observers, runs the
 * view model's init again and repeats setupLists. Tapping a product either runs OrderTryTask,
 * whose answer comes back through openLongRoute, or opens the detail screen.
 */
package app.feed

import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.ViewModelProvider
import androidx.paging.PagedList
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.adapter.OrderClickListener
import app.support.AppUtils
import app.adapter.ProductAdapter
import app.task.OrderTryTask
import com.synera.cards.client.LongRouteActivity
import com.synera.cards.client.OrderDetailActivity
import com.synera.cards.client.models.Order
import com.synera.cards.client.models.ShopHomeViewmodel
import com.synera.cards.client.models.ShopHomeViewmodelFactory
import com.synera.cards.client.newhome.ShopList
import com.synera.cards.client.newhome.ShopSearch
import com.synera.cards.client.view.GridSpacingDecoration
import com.synera.cards.client.view.NestedGridLayoutManager
import com.synera.cards.shwepalin.R

class ShopHomeFragment : AnalyticsFragment(), OrderTryTask.OrderTryListener {

    /**
     * Assigned only in onAttach when the host is ShopList; setupLists reads it without a check,
     * and reloadData checks isInitialized before touching it.
     */
    private lateinit var viewModel: ShopHomeViewmodel

    private lateinit var hotList: RecyclerView
    private lateinit var recommendedList: RecyclerView
    private lateinit var allList: RecyclerView
    private lateinit var hotMore: TextView
    private lateinit var hotLabel: TextView
    private lateinit var recommendMore: TextView
    private lateinit var recommendLabel: TextView
    private lateinit var allMore: TextView

    private lateinit var hotAdapter: ProductAdapter
    private lateinit var recommendAdapter : ProductAdapter
    private lateinit var allAdapter : ProductAdapter

    private lateinit var swipeRefresh : SwipeRefreshLayout

    /**
     * Kept across setupLists calls so that a reload can remove the earlier decoration before
     * adding it again, rather than stacking the spacing twice on the grid.
     */
    private var itemDecoration:GridSpacingDecoration? = null

    /**
     * Scratch rectangle reused on every scroll event, so scrolling allocates no new Rect.
     */
    private val hitRect = Rect()

    /**
     * Read from the arguments in onAttach; every search intent and OrderTryTask sends it.
     */
    private lateinit var cardId: String

    companion object {

        /**
         * These argument keys must match the ones read in onAttach; the card name is passed only
         * to the view model factory.
         */
        fun newInstance(cardName: String, cardId: String): ShopHomeFragment {
            val args = Bundle()
            val newFragment = ShopHomeFragment()
            args.putString("ARG_CARDID", cardId)
            args.putString("ARG_CARDNAME",cardName)
            newFragment.arguments = args
            return newFragment
        }
    }

    /**
     * Opens ShopSearch for this card with the keyword "#hot"; the two openers below differ only in
     * their keyword, "#recommended" and "#*".
     */
    private fun openHotSearch(view: View) {
        // search board
        val intent = Intent(context, ShopSearch::class.java)
        intent.putExtra("card_arg",cardId)
        intent.putExtra("kerword_arg","#hot")
        startActivity(intent)
    }

    fun openRecommendedSearch(view: View) {
        // search board
        val intent = Intent(context, ShopSearch::class.java)
        intent.putExtra("card_arg",cardId)
        intent.putExtra("kerword_arg","#recommended")
        startActivity(intent)
    }

    private fun openAllSearch(view: View) {
        // search board
        val intent = Intent(context, ShopSearch::class.java)
        intent.putExtra("card_arg",cardId)
        intent.putExtra("kerword_arg","#*")
        startActivity(intent)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Only a ShopList host gets a view model and cardId; with any other host both stay unset,
        // while setupLists and the search and order paths still use them.
        if(context is ShopList) {
            cardId = requireArguments().get("ARG_CARDID") as String
            val cardName = requireArguments().get("ARG_CARDNAME") as String

            val viewModelFactory = ShopHomeViewmodelFactory(cardName, cardId)
            // A ViewModelProvider scoped to this fragment returns the existing instance if one was
            // already made, so the factory's card name and id only apply on first creation.
            viewModel = ViewModelProvider(this,viewModelFactory).get(ShopHomeViewmodel::class.java)
            viewModel.init(context)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_shop_home, container, false)

        // All three adapters send taps to onOrderClick; they differ in their long-click handlers
        // and in the item layout that the all adapter is given below.
        hotAdapter = ProductAdapter(context, object : OrderClickListener {
            override fun onOrderClick(order: Order) {
                this@ShopHomeFragment.onOrderClick(order)
            }

            override fun onOrderLongClick(order: Order) {

            }

        })

        allAdapter = ProductAdapter(context, object : OrderClickListener {
            override fun onOrderClick(order: Order) {
                this@ShopHomeFragment.onOrderClick(order)
            }

            override fun onOrderLongClick(order: Order) {
                TODO("not implemented")
            }

        })
        allAdapter.setItemLayout(R.layout.item_orders_ng_width)


        recommendAdapter = ProductAdapter(context, object : OrderClickListener {
            override fun onOrderClick(order: Order) {
                this@ShopHomeFragment.onOrderClick(order)
            }

            override fun onOrderLongClick(order: Order) {
                TODO("not implemented")
            }

        })


        hotList = view.findViewById(R.id.hot_list)
        recommendedList = view.findViewById(R.id.recommended_list)
        allList = view.findViewById(R.id.all_list)

        hotMore = view.findViewById(R.id.hot_label_more)
        recommendMore = view.findViewById(R.id.recommended_label_more)
        allMore = view.findViewById(R.id.all_label_more)

        hotLabel = view.findViewById(R.id.hotlabel)
        recommendLabel = view.findViewById(R.id.recommendedlabel)
        val allLabel = view.findViewById<TextView>(R.id.alllabel)

        swipeRefresh = view.findViewById(R.id.swipe_container)
        swipeRefresh.setColorSchemeColors(resources.getColor(R.color.accent))

        val nestedScrollView = view.findViewById<NestedScrollView>(R.id.scroll)

        // Every scroll of the outer NestedScrollView goes to onScrollChanged, which switches
        // nested scrolling on the all grid.
        nestedScrollView.setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { view, i, i2, i3, i4 -> onScrollChanged(view,i,i2,i3,i4) })

        // The spinner is turned off in the bind methods once new data arrives, not in this
        // listener.
        swipeRefresh.setOnRefreshListener {
            reloadData()
        }

        hotMore.setOnClickListener {

            openHotSearch(it)
        }
        recommendMore.setOnClickListener {
            openRecommendedSearch(it)
        }
        allMore.setOnClickListener {
            openAllSearch(it)
        }

        setupLists()

        return view
    }

    private fun setupLists() {

        var hotLayoutManager = LinearLayoutManager(context,RecyclerView.HORIZONTAL, false)
        var recommendedLayoutManager = LinearLayoutManager(context,RecyclerView.HORIZONTAL, false)
        var layoutManager: NestedGridLayoutManager? = null

        // Columns fit 124 dp cells after an 8 dp margin: a 1080 px screen at density 3.0 is 360
        // dp, (360 - 8) / 124 = 2.84, which gives 2 columns.
        context!!.resources.displayMetrics.apply {
            val dpWidth = widthPixels / density
            val columnCount = ((dpWidth - 8) / 124).toInt()
            layoutManager = NestedGridLayoutManager(context, columnCount)

            hotList.setLayoutManager(hotLayoutManager)
            recommendedList.setLayoutManager(recommendedLayoutManager)

            // The decoration is built once with the column count of the first call; later calls
            // only detach it and attach it again.
            if(itemDecoration == null) {
                itemDecoration = GridSpacingDecoration(context,columnCount,4, true)
            } else {
                allList.removeItemDecoration(itemDecoration!!)
            }

            allList.setLayoutManager(layoutManager)
            // Starts with nested scrolling off, so the outer scroll view moves the grid;
            // onScrollChanged turns it on later.
            allList.setNestedScrollingEnabled(false)
            allList.addItemDecoration(itemDecoration!!)

            hotList.setAdapter(hotAdapter)
            recommendedList.setAdapter(recommendAdapter)
            allList.setAdapter(allAdapter)

            // The observers are bound to the view lifecycle; reloadData removes them before
            // setupLists adds them again, so each LiveData has one observer from this fragment.
            viewModel.orderHot.observe(viewLifecycleOwner, { r -> bindHotOrders(r) })

            viewModel.orderRecommend.observe(viewLifecycleOwner, { r -> bindRecommendOrders(r) })

            viewModel.orderAll.observe(viewLifecycleOwner, { r -> bindAllOrders(r) })
        }
    }

    private fun bindHotOrders(list: PagedList<Order>) {
        hotAdapter.submitList(list)
        // Whichever list arrives first stops the refresh spinner.
        if(swipeRefresh.isRefreshing) swipeRefresh.isRefreshing = false

        // An empty page hides the whole section, meaning its list, its "more" link and its label,
        // so no empty header is shown.
        if(list.size > 0) {
            hotList.visibility = View.VISIBLE
            hotMore.visibility = View.VISIBLE
            hotLabel.visibility = View.VISIBLE
        } else {
            hotList.visibility = View.GONE
            hotMore.visibility = View.GONE
            hotLabel.visibility = View.GONE
        }
    }

    private fun bindRecommendOrders(list: PagedList<Order>) {
        recommendAdapter.submitList(list)
        if(swipeRefresh.isRefreshing) swipeRefresh.isRefreshing = false

        if(list.size > 0) {
            recommendedList.visibility = View.VISIBLE
            recommendMore.visibility = View.VISIBLE
            recommendLabel.visibility = View.VISIBLE
        } else {
            recommendedList.visibility = View.GONE
            recommendMore.visibility = View.GONE
            recommendLabel.visibility = View.GONE
        }
    }

    private fun bindAllOrders(list: PagedList<Order>) {

        // Below 10 items, for example 6, the grid gets MATCH_PARENT width and WRAP_CONTENT height;
        // at 10 or more its layout params are left as they are.
        if(list.size < 10) {
            val lp = allList.layoutParams
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
            allList.setLayoutParams(lp)
        }


        allAdapter.submitList(list)

        // The all list stops the spinner whatever its size.
        swipeRefresh.isRefreshing = false
        if(swipeRefresh.isRefreshing) {
            swipeRefresh.isRefreshing = false
        }
    }

    private fun reloadData() {
        // Skips the reload when onAttach did not create a view model, meaning the host was not a
        // ShopList.
        if(::viewModel.isInitialized) {
            // The observers are swapped and init runs only while a context is attached.
            context?.apply {
                viewModel.orderHot.removeObservers(viewLifecycleOwner)
                viewModel.orderRecommend.removeObservers(viewLifecycleOwner)
                viewModel.orderAll.removeObservers(viewLifecycleOwner)
                viewModel.init(this)
            }

            setupLists()
        }
    }

    /**
     * Result of OrderTryTask started in onOrderClick. It opens LongRouteActivity with the order,
     * the order list and the position, or shows the server's message when the try failed.
     */
    override fun openLongRoute(success: Boolean, message: String?, order: Order?, orders: ArrayList<Order?>?, position: Int) {
        if (!success) {
            AppUtils.showMessage(message, context)
            return
        }
        val bundle = Bundle()
        bundle.putSerializable("product", order)
        bundle.putSerializable("products", orders)
        bundle.putInt("position",position)
        val intent = Intent(context, LongRouteActivity::class.java)
        intent.putExtras(bundle)
        startActivity(intent)
    }

    private fun onScrollChanged(scrollView: NestedScrollView, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
        scrollView.getHitRect(hitRect)
        // getLocalVisibleRect is true while some part of the all section's "more" link is on
        // screen; nested scrolling on the grid stays off then and turns on once the link has
        // scrolled out of view.
        allList.setNestedScrollingEnabled(!(allMore.getLocalVisibleRect(hitRect)))
    }

    fun onOrderClick(order: Order) {
        // Orders with a try run OrderTryTask, which reports back through openLongRoute. Other orders
        // open the detail screen for a result.
        if(order.hasTry) {
            OrderTryTask(context,this,cardId,order.credit_product_id).execute(0)
        } else {
            val intent = Intent(context, OrderDetailActivity::class.java)
            val bundle = Bundle()
            bundle.putSerializable("product", order)
            intent.putExtras(bundle)
            startActivityForResult(intent,3478)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
