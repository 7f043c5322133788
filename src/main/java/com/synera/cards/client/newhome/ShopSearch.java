/*
 * Search screen for one card's shop, fed by card id, keyword, category id and category name from
 * saved state or the intent. onCreate picks the first screen: keyword "#*" gives a category-only
 * result list, any other keyword gives results titled with it, a non-empty category name gives
 * results titled with the category, and otherwise suggestions are shown with the keyboard up. All
 * result searches go to one ShopSearchResultFragment held in shopRestSearch, created on first need
 * and driven through updateSearch by typing, the search button, the keyboard's search action or a
 * picked suggestion. OrderNGViewmodel supplies the autocomplete list and the cart count, and the
 * menu counter opens CheckoutActivity.
 */
package com.synera.cards.client.newhome;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.synera.cards.shwepalin.R;

import com.synera.cards.client.CheckoutActivity;
import com.synera.cards.client.models.OrderNGViewmodel;
import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.client.view.ToolAppActivity;

import app.feed.SuggestCallback;
import app.feed.ShopSuggestFragment;
import app.feed.ShopSearchResultFragment;

import app.support.AppUtils;

public class ShopSearch extends ToolAppActivity implements SuggestCallback {
    /**
     * Lets the suggestion observer build its ArrayAdapter from inside an anonymous class.
     */
    private Context context;
    private AppCompatImageButton searchButton;


    /**
     * Its autocomplete adapter is replaced every time the view model publishes new suggestions.
     */
    AppCompatAutoCompleteTextView searchInput;


    private String cardId = null;
    private String categoryId = null;
    private String categoryName = null;
    /**
     * Null when neither saved state nor the intent carried one. The value "#*" selects a search by
     * category alone.
     */
    private String keyword = null;


    private OrderNGViewmodel orderViewModel;
    /**
     * Assigned in onCreateOptionsMenu and null before it, which is why the count observer checks
     * it.
     */
    TextView cartCountView;

    /**
     * Null while the suggestion fragment is shown. performSearch creates it on first use, and
     * saveHistory does nothing while it is null.
     */
    private ShopSearchResultFragment shopRestSearch;

    @Override
    public String getQuery() {
        return cardId;
    }

    @Override
    public void onQuerySelected(String sQuery) {
        InputMethodManager keyboard = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);
        keyboard.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
        searchInput.clearFocus();
        searchInput.setText(sQuery);
        searchInput.setSelection(searchInput.getText().length());
        searchInput.dismissDropDown();
        searchInput.clearFocus();
        shopRestSearch = ShopSearchResultFragment.newInstance("", cardId);
        // The query is set before the fragment is committed, so the new fragment already has it
        // when it is attached.
        shopRestSearch.updateSearch(sQuery, categoryId);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, shopRestSearch).commit();
    }


    /**
     * Dismisses the dropdown, then returns false and searches nothing while orderViewModel is
     * unset, which is the case until onCreate reaches the view model set-up. The search text comes
     * from the given view, while categoryId always comes from the activity and the keyword field
     * is never used.
     */
    static boolean performSearch(ShopSearch shopSearch, TextView v) {
        shopSearch.searchInput.dismissDropDown();
        if (shopSearch.orderViewModel != null) {
            if (shopSearch.shopRestSearch == null) {
                shopSearch.shopRestSearch = ShopSearchResultFragment.newInstance("", shopSearch.cardId);
                shopSearch.getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, shopSearch.shopRestSearch).commit();
            }
            shopSearch.shopRestSearch.updateSearch(v.getText().toString(), shopSearch.categoryId);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Called only after the button or the keyboard search action, never from the TextWatcher, so
     * live typing alone records no history.
     */
    static void saveHistory(ShopSearch shopSearch) {
        if (shopSearch.shopRestSearch != null) {
            shopSearch.shopRestSearch.saveSearchHistory();
        }

    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);;
        setContentView(com.synera.cards.shwepalin.R.layout.activity_shopsearch);
        context = this;
        // Both branches read the same four keys, "kerword_arg" spelled as written, matching
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            cardId = savedInstanceState.getString("card_arg");
            keyword = savedInstanceState.getString("kerword_arg");
            categoryId = savedInstanceState.getString("catid_arg");
            categoryName = savedInstanceState.getString("catname_arg");
        } else {
            Intent intent = getIntent();
            cardId = intent.getStringExtra("card_arg");
            keyword = intent.getStringExtra("kerword_arg");
            categoryId = intent.getStringExtra("catid_arg");
            categoryName = intent.getStringExtra("catname_arg");
        }

        searchInput = findViewById(com.synera.cards.shwepalin.R.id.msearch);

        searchButton = findViewById(com.synera.cards.shwepalin.R.id.msearch_button);
        searchButton.setImageDrawable(AppUtils.getDrawable(getResources(),
                com.synera.cards.shwepalin.R.drawable.ic_shop_search));
        // The button searches the current text and then records it in history.
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performSearch(ShopSearch.this, searchInput);
                saveHistory(ShopSearch.this);
            }
        });



        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only IME_ACTION_SEARCH is consumed; any other action returns false so the
                // default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    performSearch(ShopSearch.this, v);
                    saveHistory(ShopSearch.this);
                    return true;
                }
                return false;
            }
        });


        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs a live search on every change. The first change swaps the suggestion
                // fragment for a result fragment.
                performSearch(ShopSearch.this, searchInput);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // "#*" searches without a keyword
        if (keyword != null && keyword.contentEquals("#*")) {
            shopRestSearch = ShopSearchResultFragment.newInstance("", cardId);
            // A null keyword with the category id lists that category's items without text
            // filtering.
            shopRestSearch.updateSearch(null, categoryId);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, shopRestSearch).commit();
        } else if (keyword != null) {
            ActionBar actionBar = getSupportActionBar();
            // The title shows the keyword being searched.
            actionBar.setTitle(keyword);
            shopRestSearch = ShopSearchResultFragment.newInstance("", cardId);
            shopRestSearch.updateSearch(keyword, categoryId);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, shopRestSearch).commit();
        } else if (categoryName != null && !categoryName.isEmpty()) {
            ActionBar actionBar = getSupportActionBar();
            actionBar.setTitle(categoryName);
            shopRestSearch = ShopSearchResultFragment.newInstance("", cardId);
            // keyword is always null here, because a non-null keyword takes an earlier branch, so
            // this is a search by category alone under the category's title.
            shopRestSearch.updateSearch(keyword, categoryId);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, shopRestSearch).commit();
        } else {
            // show soft key
            InputMethodManager imm = (InputMethodManager)
                    getSystemService(INPUT_METHOD_SERVICE);
            // Forces the keyboard up now and again once after a 300 ms delay, requesting focus
            // each time, while the suggestion fragment fills the container.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
            searchInput.requestFocus();
            ShopSuggestFragment shopSuggestFragment = new ShopSuggestFragment();
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, shopSuggestFragment).commit();

            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager imm = (InputMethodManager)
                            getSystemService(INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                    searchInput.requestFocus();
                }
            }, 300);
        }


        // custom config.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);


        orderViewModel = new ViewModelProvider(ShopSearch.this).get(OrderNGViewmodel.class);
        // The card name comes from a CardProvider query.
        orderViewModel.init(this, cardId,
                getCardName());
        //request update cart
        orderViewModel.updateCart();
        orderViewModel.getSuggestData().observe(this, new Observer<String[]>() {
            @Override
            public void onChanged(String[] data) {
                // A new adapter wraps each published array, and threshold 1 lets the dropdown
                // appear after a single typed character.
                ArrayAdapter<String> adapter =
                        new ArrayAdapter<>(context,
                                com.synera.cards.shwepalin.R.layout.item_search_suggest,
                                com.synera.cards.shwepalin.R.id.suggest_item,
                                data);
                searchInput.setAdapter(adapter);
                searchInput.setThreshold(1);
            }
        });

        orderViewModel.getOrdersNumber().observe(this, new Observer<Integer>() {
            @Override
            public void onChanged(@Nullable Integer number) {
                if (cartCountView != null) {
                    // A positive count shows the badge with its number, and zero hides it.
                    if (number > 0) {
                        cartCountView.setVisibility(View.VISIBLE);
                        cartCountView.setText(String.valueOf(number));
                    } else {
                        cartCountView.setVisibility(View.GONE);
                    }
                }

            }
        });
    }

    /**
     * Reads the "name" of the first CardProvider row matching cardId, and returns "" when the
     * cursor is null or has no rows.
     */
    private String getCardName() {
        Cursor cur = getContentResolver().query(
                CardProvider.CARDS_URI,
                new String[]{"name"},
                "card_id LIKE ?",
                new String[]{cardId}, null);

        String storename = "";
        if (cur != null && cur.getCount() > 0) {
            cur.moveToFirst();
            storename = cur.getString(cur.getColumnIndex("name"));
        }
        return storename;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The add-order item is hidden unless "has_shop_buy" equals 1 for this card, but its
        // counter badge and checkout click handler are bound either way.
        getMenuInflater().inflate(com.synera.cards.shwepalin.R.menu.order_detail, menu);


        View counterAction = menu.findItem(com.synera.cards.shwepalin.R.id.action_add_order).getActionView();

        Cursor cur = getContentResolver().query(
                CardProvider.CARDS_URI,
                new String[]{"has_shop_buy"},
                "card_id LIKE ?",
                new String[]{cardId}, null);
        boolean hasOrdering = false;
        if (cur != null && cur.getCount() > 0) {
            cur.moveToFirst();
            // Index 0 is "has_shop_buy", the only column requested.
            int num = cur.getInt(0);
            hasOrdering = num == 1;
        }
        if (!hasOrdering) {
            //Not support
            menu.findItem(com.synera.cards.shwepalin.R.id.action_add_order).setVisible(false);
        }


        cartCountView = counterAction.findViewById(com.synera.cards.shwepalin.R.id.txtCount);

        counterAction.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ShopSearch.this, CheckoutActivity.class);
                startActivityForResult(intent, 3478);
            }
        });


        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onPause() {
        // Drops the keyboard and focus before leaving, so they are not still up when the user
        // returns. searchInput is always assigned in onCreate here, since this activity never
        // finishes early.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
        searchInput.clearFocus();
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Clearing focus on start stops the field from holding focus when the screen comes back
        // into view.
        if (searchInput != null) {
            searchInput.clearFocus();
        }

    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The same keys onCreate reads back after recreation.
        outState.putString("card_arg", cardId);
        outState.putString("kerword_arg", keyword);
        outState.putString("catid_arg", categoryId);
        outState.putString("catname_arg", categoryName);
        super.onSaveInstanceState(outState);
    }
}
