/*
 * Shows one card's orders in a paged RecyclerView driven by an OrderViewmodel, together with a
 * keyword search box, a category filter popup, a cart badge in the toolbar, and actions that open
 * checkout, history, detail and route screens. onCreate turns on the options menu and gets the
 * view model. onCreateView inflates the layout and wires the search box and swipe refresh.
 * onViewCreated builds the adapter, initialises the view model for the card and subscribes to its
 * LiveData. The observers fill the list, set the badge, build the category popup and feed search
 * suggestions. cardId comes from the "arg_cardid" argument and is shared by the content-provider
 * queries and the checkout and history intents.
 */
package app.feed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.paging.PagedList;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.synera.cards.client.CardHomeActivity;
import com.synera.cards.client.CheckoutActivity;
import com.synera.cards.client.LongRouteActivity;
import com.synera.cards.client.OrderDetailActivity;
import com.synera.cards.client.OrderHistoryActivity;
import com.synera.cards.client.models.CartUpdateResponse;
import com.synera.cards.client.models.Order;
import com.synera.cards.client.models.OrderViewmodel;
import com.synera.cards.client.models.ResultResponse;
import com.synera.cards.client.models.ShopCategory;
import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.shwepalin.R;

import app.adapter.FeedAdapter;
import app.adapter.OrderAdapter;
import app.listener.OrderClickListener;
import app.support.AppUtils;
import app.task.OrderTryTask;

import java.util.ArrayList;
import java.util.List;

public class OrderListFragment extends TaskFragment implements FeedAdapter.FeedAdapterCallback, View.OnClickListener, OrderClickListener,
        SwipeRefreshLayout.OnRefreshListener, OrderTryTask.OrderTryListener {

    /**
     * Last count given to updateCartBadge. The posted runnable reads it on the UI thread to decide
     * whether to hide the badge or show the number.
     */
    int badgeCount = 0;
    /**
     * Count label inside the add-order action view. It is only set in onCreateOptionsMenu, so
     * badge updates that arrive before the menu exists just store badgeCount.
     */
    TextView cartCountView;
    /**
     * First taken from the activity's ViewModelProvider in onCreate, then replaced in
     * onViewCreated by the instance scoped to this fragment. All observers and later calls use the
     * replacement.
     */
    OrderViewmodel viewModel;
    /**
     * Set to the fragment itself in onCreateView. observeOrders observes with it and submitSearch
     * passes it to setKeyword.
     */
    LifecycleOwner lifecycleOwner;
    private OrderAdapter adapter;
    private SwipeRefreshLayout swipeRefresh;
    private View successView;
    private View overlayView;
    /**
     * Card whose orders are listed. While null, updateMenuVisibility skips its provider query, so
     * buying stays hidden, and swipe refresh is never wired.
     */
    private String cardId = null;
    private LinearLayoutManager layoutManager;
    private TextView emptyView;
    /**
     * Limits the category and cart requests in onActivityCreated to the first call on this
     * fragment instance.
     */
    private boolean firstLoad = true;
    AppCompatAutoCompleteTextView searchText;
    private ImageButton searchButton;
    private OrderClickListener itemListener;
    private View rootView;
    private RecyclerView orderList;
    MenuItem historyItem;
    /**
     * Category popup built by the category observer. It stays null until categories first arrive,
     * and until then filter clicks do nothing.
     */
    private PopupMenu categoryMenu = null;
    MenuItem addOrderItem;
    MenuItem filterItem;
    /**
     * Kept in step with the search box by the text watcher, so the search button knows whether to
     * clear the text before submitting.
     */
    private boolean hasSearchText = false;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        itemListener = this;
        if (firstLoad) {
            viewModel.updateCategory();
            viewModel.updateCart();
            firstLoad = false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        itemListener = this;
        // Scoped to the hosting activity, so fragments under the same activity get the same
        // instance here.
        viewModel = new ViewModelProvider(getActivity()).get(OrderViewmodel.class);

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView must be set before updateMenuVisibility, which looks up search_layout inside it
        // when buying is enabled.
        rootView = inflater.inflate(R.layout.fragment_order, container, false);
        updateMenuVisibility();
        lifecycleOwner = this;
        orderList = rootView.findViewById(R.id.order_list);
        emptyView = rootView.findViewById(R.id.empty);
        successView = rootView.findViewById(R.id.success_view);
        overlayView = rootView.findViewById(R.id.black);
        searchText = rootView.findViewById(R.id.search);
        rootView.findViewById(R.id.search_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // With text present, the button clears it and then submits, so the list is
                // searched with an empty keyword. Otherwise the current text is submitted.
                if (hasSearchText)
                    searchText.setText("");

                submitSearch(OrderListFragment.this, searchText);
            }
        });

        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Swaps the button icon between the clear glyph when text exists and the search
                // glyph when the box is empty.
                if (s.length() > 0){
                    hasSearchText = true;
                    tintSearchIcon(searchButton, R.drawable.ic_clear_search);
                }else {
                    tintSearchIcon(searchButton, R.drawable.ic_shop_search);
                    hasSearchText = false;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        searchButton = rootView.findViewById(R.id.search_button);
        tintSearchIcon(searchButton, R.drawable.ic_shop_search);
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the IME search action is consumed. Any other action returns false so the
                // editor's default handling still runs.
                switch(actionId) {
                    case EditorInfo.IME_ACTION_SEARCH:
                        if (searchText != null)
                            searchText.dismissDropDown();
                        return submitSearch(OrderListFragment.this, v);
                }
                return false;
            }
        });

        layoutManager = new LinearLayoutManager(getContext());

        // Swipe refresh is wired only when the arguments carry a card id. Otherwise swipeRefresh
        // stays null and setRefreshing ignores calls.
        if (getArguments() != null) {
            cardId = getArguments().getString("arg_cardid");
            if (cardId != null) {
                if (this.swipeRefresh != null) {
                    this.swipeRefresh.setRefreshing(true);
                }
                swipeRefresh = rootView.findViewById(R.id.swipe_container);
                swipeRefresh.setColorSchemeColors(getResources().getColor(R.color.accent));
                swipeRefresh.setOnRefreshListener(this);
            }
        }
        orderList.setLayoutManager(layoutManager);
        orderList.setNestedScrollingEnabled(true);
        return rootView;
    }

    /**
     * Loads the given drawable, tints it with the accent colour and puts it on the button. Both
     * icon states go through here, so they share one tint.
     */
    private void tintSearchIcon(ImageButton searchButton, @DrawableRes int resource) {
        Drawable searchIcon;
        searchIcon = ResourcesCompat.getDrawable(searchButton.getResources(), resource, null);
        DrawableCompat.setTint(searchIcon, searchButton.getResources()
                .getColor(R.color.accent));

        DrawableCompat.setTint(searchIcon, searchButton.getResources()
                .getColor(R.color.accent));
        searchButton.setImageDrawable(searchIcon);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first means re-creating the menu does not stack a second copy of the order menu
        // items.
        menu.clear();
        inflater.inflate(R.menu.order, menu);
        MenuItem menuItem = menu.findItem(R.id.action_add_order);
        View addview = menuItem.getActionView();

        cartCountView = addview.findViewById(R.id.txtCount);

        // The post-increment passes the current value. For example, with badgeCount 3 the field
        // briefly becomes 4 and updateCartBadge then sets it back to 3.
        updateCartBadge(badgeCount++);
        addview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCheckout();
            }
        });

        if (viewModel != null) {
            // The view model's current order count overrides the stored value, so the badge is
            // right whenever the menu is rebuilt.
            updateCartBadge(viewModel.getOrdersNumber().getValue());
        }

        filterItem = menu.findItem(R.id.action_filter);
        addOrderItem = menu.findItem(R.id.action_add_order);
        historyItem = menu.findItem(R.id.action_history_order);

        // Tapping the filter action view opens the category popup anchored to it. Before
        // categories load, categoryMenu is null and the tap is ignored.
        filterItem.getActionView().setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                if (categoryMenu == null) return;
                MenuPopupHelper menuHelper = new MenuPopupHelper(getContext(), (MenuBuilder) categoryMenu.getMenu(), v);
                menuHelper.show();
            }
        });

        updateMenuVisibility();

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Reads the card's has_shop_buy column from CardProvider, and a value of 1 enables buying.
     * When enabled, it shows the search layout and the add, history and filter items. Otherwise it
     * hides only the add and history items and leaves the filter to the category observer. The
     * null checks cover calls made before onCreateOptionsMenu has looked up the items.
     */
    public void updateMenuVisibility() {
        boolean hasBuy = false;
        if (cardId != null) {

            Cursor cur = getContext().getContentResolver().query(CardProvider.CARDS_URI, new String[]{"has_shop_buy"}, "card_id like ?", new String[]{cardId}, null);

            if (cur != null && cur.getCount() > 0) {
                cur.moveToFirst();
                if (cur.getInt(0) == 1) {
                    hasBuy = true;
                }
            }
            if (cur != null) cur.close();
        }

        if (hasBuy) {
            rootView.findViewById(R.id.search_layout).setVisibility(View.VISIBLE);

            if (addOrderItem != null)
                addOrderItem.setVisible(true);

            if (historyItem != null)
                historyItem.setVisible(true);

            if (filterItem != null)
                filterItem.setVisible(true);

        } else {
            if (addOrderItem != null)
                addOrderItem.setVisible(false);

            if (historyItem != null)
                historyItem.setVisible(false);
        }
    }

    @Override
    public View bindView(int position, String id, View previous) {
        return null;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * A negative value is stored but leaves the view alone. Zero hides the badge and anything else
     * shows the number. The change goes through runOnUiThread, which runs at once on the main
     * thread and otherwise posts.
     */
    public void updateCartBadge(int value) {
        this.badgeCount = value;
        if (cartCountView != null) {
            if (value < 0)
                return;

            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    if (badgeCount == 0) {
                        cartCountView.setVisibility(View.GONE);
                    } else {
                        cartCountView.setVisibility(View.VISIBLE);
                        cartCountView.setText(Integer.toString(badgeCount));
                    }
                }
            });

        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            default:
                break;
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.action_add_order) {
            openCheckout();
        } else if (id == R.id.action_history_order) {
            Intent myIntent = new Intent(getContext(), OrderHistoryActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("arg_cardid", cardId);
            myIntent.putExtras(bundle);
            // Request code 102 is matched in onActivityResult, where result code 2 reopens
            // checkout.
            startActivityForResult(myIntent, 102);
        }else if (id == R.id.action_filter && categoryMenu != null) {

            MenuPopupHelper menuHelper = new MenuPopupHelper(getContext(), (MenuBuilder) categoryMenu.getMenu(), item.getActionView());
            menuHelper.setForceShowIcon(true);
            menuHelper.show();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Sends the card id and the card name looked up by getCardName. Request code 3478 is shared
     * with onItemClick, so both results take the same path.
     */
    public void openCheckout() {
        Intent myIntent = new Intent(getContext(), CheckoutActivity.class);
        myIntent.putExtra("cardid", cardId);
        myIntent.putExtra("cardname", getCardName());
        startActivityForResult(myIntent, 3478);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful 3478 result resyncs the card, refreshes the host, re-initialises the view
        // model, reloads categories and finishes the host activity. The steps run inside a try, so
        // a host that is not CardHomeActivity, or any failure, ends them with no further action.
        if (requestCode == 3478) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    CardHomeActivity activity = ((CardHomeActivity) getActivity());
                    activity.syncCard();
                    activity.refreshContent();
                    viewModel.init(getContext(), cardId, getCardName());
                    viewModel.updateCategory();
                    activity.finish();
                } catch (Exception e) {
                }
            }
        } else if (requestCode == 102) {
            // Result code 2 from history applies the returned CartUpdateResponse, when one is
            // present, and then opens checkout in every case.
            if (resultCode == 2) {
                if (data != null) {
                    CartUpdateResponse cartUpdate = (CartUpdateResponse) data.getSerializableExtra("data");
                    viewModel.updateCartStatus(cartUpdate);
                }
                openCheckout();

            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRefresh() {
        // The spinner is switched off by observeOrders when the refreshed list arrives.
        if (viewModel != null)
            viewModel.refresh();
    }

    /**
     * Each emission stops the refresh spinner, shows the no-products message for a null or empty
     * list, hands the list to the adapter and re-checks menu visibility. submitSearch calls it
     * again after changing the keyword.
     */
    final void observeOrders() {
        viewModel.getOrder().observe(lifecycleOwner, new Observer() {
            @Override
            public void onChanged(@Nullable Object productEntities) {
                PagedList<Order> pagedList = ((PagedList<Order>) productEntities);
                setRefreshing(false);
                if (pagedList != null && pagedList.size() > 0) {
                    emptyView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                    emptyView.setText(R.string.no_products);
                }

                int fvp = layoutManager.findFirstVisibleItemPosition();
                int lvp = layoutManager.findLastVisibleItemPosition();
                // submitList accepts null, which empties the list and matches the empty message
                // shown above.
                adapter.submitList(pagedList);
                updateMenuVisibility();
            }
        });

    }

    // Hides the keyboard and applies the typed keyword to the order list
    static boolean submitSearch(OrderListFragment fragment, TextView searchText) {
        // Hides the soft keyboard using the window token of the view that triggered the search.
        InputMethodManager imm = (InputMethodManager) searchText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        IBinder windowToken = searchText.getWindowToken();
        imm.hideSoftInputFromWindow(windowToken, 0);
        // The keyword is always read from the fragment's own search field, not the passed view.
        // Both callers pass that same field. Returning true tells the editor the search action was
        // consumed.
        if (fragment.viewModel != null) {
            fragment.viewModel.setKeyword(fragment.lifecycleOwner, fragment.searchText.getText().toString());
            fragment.observeOrders();
            return true;
        }
        return false;
    }

    /**
     * Plays the reveal in reverse from the view's centre. For a 200×100 view, x=100 and y=50, so
     * the radius shrinks from about 111.8 to 0. The overlay is hidden at once, but the success
     * view only when the animation ends.
     */
    public void hideSuccessView() {
        int x = successView.getWidth() / 2;
        int y = successView.getHeight() / 2;
        float finalRadius = (float) Math.hypot((double) x, (double) y);
        float startRadius = (float) Math.hypot((double) x, (double) y);
        Animator anim = ViewAnimationUtils.createCircularReveal(successView, x, y, finalRadius, 0);
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                successView.setVisibility(View.INVISIBLE);
            }
        });
        anim.start();
        overlayView.setVisibility(View.INVISIBLE);
    }

    public void setRefreshing(boolean state) {
        if (swipeRefresh != null)
            swipeRefresh.setRefreshing(state);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The view model must be final before the observers below attach, because every one of
        // them subscribes to this fragment-scoped instance.
        viewModel = new ViewModelProvider(this).get(OrderViewmodel.class);
        // Shows the loading text until the first order list arrives and observeOrders replaces it.
        emptyView.setVisibility(View.VISIBLE);
        emptyView.setText(R.string.loading);

        // The adapter is created before observeOrders runs at the end, because the observer calls
        // submitList on it.
        adapter = new OrderAdapter(getContext(), itemListener);
        viewModel.init(getContext(), cardId, getCardName());

        orderList.setAdapter(adapter);
        viewModel.getOrderAllPrice().observe(this, new Observer() {
            @Override
            public void onChanged(@Nullable Object price) {
                Integer pp = ((Integer) price);
            }
        });

        viewModel.getError().observe(this, new Observer() {
            @Override
            public void onChanged(@Nullable Object error) {
                ResultResponse result = ((ResultResponse) error);
                // Errors with code -2 are ignored. Any other error shows a retry snackbar, and
                // resetError then clears it so the same error is not shown again.
                if (result != null && result.code != -2) {
                    View parentLayout = getActivity().findViewById(android.R.id.content);
                    getContext();
                    AppUtils.showSnackbar(parentLayout, "No connection", "RETRY", new ErrorRetryListener(OrderListFragment.this));
                    viewModel.resetError();
                }
            }
        });


        viewModel.getOrdersNumber().observe(this, new Observer() {
            @Override
            public void onChanged(@Nullable Object count) {
                Integer number = ((Integer) count);
                updateCartBadge(number);
            }
        });

        viewModel.getCategory().observe(this, new Observer() {
            @Override
            public void onChanged(@Nullable Object categoryList) {
                List<ShopCategory> categories = ((List<ShopCategory>) categoryList);
                // Nothing is built until the options menu exists, because the popup is anchored to
                // the filter item's action view.
                if (filterItem != null) {
                    if (categories != null) {
                        filterItem.setVisible(true);

                        OrderListFragment.this.categoryMenu = new PopupMenu(getContext(), filterItem.getActionView());
                        Menu menu = categoryMenu.getMenu();
                        // "ALL" gets item id 0. Each category gets its numeric id plus one,
                        // ordered by position. A category with id "5" at index 0 becomes item id 6
                        // with order 1.
                        menu.add(Menu.NONE, 0, Menu.NONE, "ALL");
                        int i = 0;
                        while (i < categories.size()) {
                            int iid = i + 1;
                            menu.add(Menu.NONE, Integer.valueOf(categories.get(i).id) + 1, iid, categories.get(i).name);
                            i = iid;
                        }

                        OrderListFragment.this.categoryMenu.setOnMenuItemClickListener(new CategoryItemListener(OrderListFragment.this));
                    } else {
                        // A null category list hides the filter item and leaves any earlier popup
                        // in place.
                        filterItem.setVisible(false);
                    }
                }
            }
        });

        viewModel.getSuggestData().observe(this, new Observer() {
            @Override
            public void onChanged(Object suggestions) {
                String[] suggests = ((String[]) suggestions);
                // Each suggestion set replaces the dropdown adapter. A threshold of 1 opens the
                // dropdown after the first typed character.
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(),
                        R.layout.item_search_suggest, R.id.suggest_item, suggests);
                searchText.setAdapter(adapter);
                searchText.setThreshold(1);
            }
        });

        // Called last, after the adapter is attached and the view model is initialised.
        observeOrders();
    }

    /**
     * Returns the card's name from CardProvider, or an empty string when there is no matching row
     * or the query returns no cursor.
     */
    private String getCardName() {
        Cursor cardCur = getContext().getContentResolver().query(CardProvider.CARDS_URI, new String[]{"name"}, "card_id like ?", new String[]{cardId}, null);

        String cardname = "";
        if (cardCur != null && cardCur.getCount() > 0) {
            cardCur.moveToFirst();
            cardname = cardCur.getString(0);
        }
        if (cardCur != null) cardCur.close();
        return cardname;
    }

    @Override
    public void onListCleared() {
    }

    @Override
    public void openLongRoute(boolean physical, String title, Order product, ArrayList<Order> products, int position) {
        // A non-physical item only shows its title as a message. A physical one opens
        // LongRouteActivity with the product, the full list and its position.
        if (!physical) {
            AppUtils.showMessage(title, getContext());
            return;
        }
        Intent myIntent = new Intent(getContext(), LongRouteActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("product", product);
        bundle.putSerializable("products", products);
        bundle.putInt("position", position);
        myIntent.putExtras(bundle);
        startActivity(myIntent);
    }

    @Override
    public void onBuyClick(Order product) {

        // hasTry is checked before canbuy. An order with neither flag does nothing.
        if (product.hasTry) {
            if (viewModel != null) {
                // The fragment passes itself as the OrderTryListener, so it receives the try
                // result.
                viewModel.loadTry(getContext(), product.credit_product_id, this);
            }
        } else if (product.canbuy) {
            if (viewModel != null) {
                viewModel.addOrder(product);
                // The order is added first, then the overlay and success view are revealed from
                // the centre, growing from radius 0 to the half-diagonal. AnimationEndListener
                // gets the fragment to act on when the reveal finishes.
                overlayView.setVisibility(View.VISIBLE);
                int x = successView.getWidth() / 2;
                int y = successView.getHeight() / 2;
                float finalRadius = (float) Math.hypot((double) x, (double) y);
                Animator anim = ViewAnimationUtils.createCircularReveal(successView, x, y, 0, finalRadius);
                successView.setVisibility(View.VISIBLE);
                anim.addListener(new AnimationEndListener(this));
                anim.start();
            }
        }
    }

    @Override
    public void onItemClick(Order product) {
        Intent myIntent = new Intent(getContext(), OrderDetailActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("product", product);
        myIntent.putExtras(bundle);
        // Uses request code 3478, like checkout, so a RESULT_OK from the detail screen also
        // resyncs the card and finishes the host.
        startActivityForResult(myIntent, 3478);
    }

}
