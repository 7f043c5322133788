/*
 * Shows one card's shop as a four-page ViewPager with a bar of four tab views, and keeps the bar
 * and the pager in step whichever one the user moves. The card id comes from saved state or the
 * launch intent, and the activity finishes at once without one. OrderNGViewmodel supplies the cart
 * count, which is drawn into a badge that only exists once the options menu is inflated. Clicking
 * an order opens OrderHistoryActivity, whose result code 2 chains on to CheckoutActivity, and a
 * RESULT_OK from checkout refreshes the orders.
 */
package com.synera.cards.client.newhome;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager.widget.ViewPager;

import com.synera.cards.client.CheckoutActivity;
import com.synera.cards.client.OrderHistoryActivity;
import com.synera.cards.client.models.CartUpdateResponse;
import com.synera.cards.client.models.OrderHistoryViewmodel;
import com.synera.cards.client.models.OrderNGViewmodel;
import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.client.view.ToolAppActivity;
import com.synera.cards.shwepalin.R;

import app.adapter.CardPagerAdapter;
import app.adapter.OrderAdapter;

import app.support.AppUtils;

public class ShopList extends ToolAppActivity implements
        View.OnClickListener, OrderAdapter.OrderClickListener {

    /**
     * Holds the activity so the anonymous touch listener in onCreate can build an Intent.
     */
    private Context context;
    /**
     * Written to outState under "card_arg" and read back in onCreate, so a recreated activity
     * shows the same card.
     */
    private String cardId = null;

    private ViewPager viewPager;
    /**
     * Bar views in the same order as pager pages 0 to 3: home, for-you, category, my orders.
     */
    private View barHome, barForYou, barCategory, barMyOrders;

    /**
     * Assigned only in onCreateOptionsMenu, so the count observer must tolerate null if a value
     * arrives before the menu exists.
     */
    TextView cartCountView;

    private OrderNGViewmodel orderViewModel;
    private OrderHistoryViewmodel orderHistoryViewModel;


    /**
     * Reads the "name" column of the first CardProvider row matching cardId, and returns "" when
     * the cursor is null or has no rows.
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


    /**
     * Every caller passes exactly one true flag, so exactly one bar view shows as selected.
     */
    private void setTabSelected(boolean home, boolean foryou, boolean cat, boolean myOrders) {
        barHome.setSelected(home);
        barForYou.setSelected(foryou);
        barCategory.setSelected(cat);
        barMyOrders.setSelected(myOrders);
    }

    @Override
    public void onOrderClicked(String orderId) {
        Intent intent = new Intent(this, OrderHistoryActivity.class);
        Bundle extras = new Bundle();
        extras.putString("arg_cardid", orderViewModel.getCardID());
        extras.putString("arg_orderid", orderId);
        orderViewModel.updateCart();
        intent.putExtras(extras);
        startActivityForResult(intent, 102);
    }


    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, @Nullable Intent data) {
        if (requestCode == 3478) {
            if (resultCode == Activity.RESULT_OK) {
                orderViewModel.updateOrder(this);
            }
        } else if (requestCode == 102) {
            // the order detail screen asks to go on to checkout
            if (resultCode == 2) {
                if (data != null) {
                    // The "data" extra is read as a serialized CartUpdateResponse and handed to
                    // the view model.
                    CartUpdateResponse cartUpdateResponse = (CartUpdateResponse) data.getSerializableExtra("data");
                    orderViewModel.updateCartStatus(cartUpdateResponse);
                }
                // Checkout opens even when data is null; only the cart status update is skipped.
                // Its result comes back as 3478.
                Intent intent = new Intent(this, CheckoutActivity.class);
                startActivityForResult(intent, 3478);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Maps each bar view id to a page index and its selection. Because setCurrentItem also
        // fires onPageSelected, the same selection gets applied a second time.
        int id = v.getId();
        if (id == R.id.create_bar_home) {
            viewPager.setCurrentItem(0, true);
            setTabSelected(true, false, false, false);
        } else if (id == R.id.create_bar_foryou) {
            viewPager.setCurrentItem(1, true);
            setTabSelected(false, true, false, false);
        } else if (id == R.id.create_bar_category) {
            viewPager.setCurrentItem(2, true);
            setTabSelected(false, false, true, false);
        } else if (id == R.id.create_bar_myorders) {
            viewPager.setCurrentItem(3, true);
            setTabSelected(false, false, false, true);
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);;
        context = this;
        setContentView(R.layout.activity_shoplist);

        //intent fetch
        Intent in = getIntent();
        // The title is replaced only when "custom_name" is present and non-empty.
        if (in.getStringExtra("custom_name") != null &&
                !in.getStringExtra("custom_name").isEmpty()) {
            getSupportActionBar().setTitle(in.getStringExtra("custom_name"));
        }
        // Saved state wins over the intent, so a recreated activity keeps the card it had.
        if (savedInstanceState != null) {
            cardId = savedInstanceState.getString("card_arg");
        } else {
            cardId = in.getStringExtra("card_arg");
        }

        // Returning right after finish() skips all set-up, which leaves both view models null;
        // onResume checks for that.
        if (cardId == null) {
            finish();
            return;
        }

        AppCompatImageButton searchButton = findViewById(R.id.msearch_button);
        searchButton.setImageDrawable(
                AppUtils.getDrawable(getResources(), R.drawable.ic_shop_search));

        //setting tab
        barHome = findViewById(R.id.create_bar_home);
        barForYou = findViewById(R.id.create_bar_foryou);
        barCategory = findViewById(R.id.create_bar_category);
        barMyOrders = findViewById(R.id.create_bar_myorders);

        final EditText inputText = findViewById(R.id.msearch);
        // A touch's up event opens ShopSearch instead of letting the user type here. Returning true
        // consumes every event, so the EditText's own touch handling does not run.
        inputText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Down and move events are consumed without action, so only the up event of a tap
                // launches ShopSearch, carrying the same card id.
                if (event.getAction() != MotionEvent.ACTION_UP) return true;

                Intent in = new Intent(context, ShopSearch.class);
                in.putExtra("card_arg", cardId);
                startActivity(in);
                return true;
            }
        });
        barHome.setOnClickListener(this);
        barForYou.setOnClickListener(this);
        barCategory.setOnClickListener(this);
        barMyOrders.setOnClickListener(this);
        //tab fr config
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        viewPager = findViewById(R.id.shop_tab);

        // The pager adapter receives the card id and the name looked up from the provider.
        CardPagerAdapter shopPagerAdapter = new CardPagerAdapter(getSupportFragmentManager(), cardId, getCardName());
        viewPager.setAdapter(shopPagerAdapter);


        //initial button
        setTabSelected(true, false, false, false);
        //event for switch
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(final int position) {
                // Keeps the bar in step when the user swipes. A position outside 0 to 3 leaves the
                // selection unchanged.
                switch (position) {
                    case 0: {
                        setTabSelected(true, false, false, false);
                        break;
                    }
                    case 1: {
                        setTabSelected(false, true, false, false);
                        break;
                    }
                    case 2: {
                        setTabSelected(false, false, true, false);
                        break;
                    }
                    case 3: {
                        setTabSelected(false, false, false, true);
                        break;
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(final int state) {
            }
        });
        //order view model
        orderViewModel = new ViewModelProvider(ShopList.this).get(OrderNGViewmodel.class);
        // getCardName runs a second provider query here.
        orderViewModel.init(this, cardId, getCardName());
        // update cart number
        orderViewModel.updateCart();


        // A positive count shows the badge with the number, for example 3 shows "3", while zero
        // hides it.
        orderViewModel.getOrdersNumber().observe(this, new Observer<Integer>() {
            @Override
            public void onChanged(@Nullable Integer number) {
                if (cartCountView != null) {
                    if (number > 0) {
                        cartCountView.setVisibility(View.VISIBLE);
                        cartCountView.setText(String.valueOf(number));
                    } else {
                        cartCountView.setVisibility(View.GONE);
                    }
                }
            }
        });

        orderHistoryViewModel = new ViewModelProvider(ShopList.this).get(OrderHistoryViewmodel.class);
        // This view model is refreshed again on every onResume.
        orderHistoryViewModel.init(ShopList.this, cardId);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The counter is an action view of the add-order item, and its badge and click handler are
        // bound even when the item ends up hidden.
        getMenuInflater().inflate(R.menu.order_detail, menu);

        View counterAction = menu.findItem(R.id.action_add_order).getActionView();

        Cursor cur = getContentResolver().query(
                CardProvider.CARDS_URI,
                new String[]{"has_shop_buy"},
                "card_id LIKE ?",
                new String[]{cardId}, null);
        boolean hasOrdering = false;
        if (cur != null && cur.getCount() > 0) {
            cur.moveToFirst();
            // Index 0 is "has_shop_buy", the only projected column. Only the value 1 enables
            // ordering, so 0, any other value or no matching row hides the item.
            int num = cur.getInt(0);
            hasOrdering = num == 1;
        }
        if (!hasOrdering) {
            //Not support
            menu.findItem(R.id.action_add_order).setVisible(false);
        }

        cartCountView = counterAction.findViewById(R.id.txtCount);

        counterAction.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ShopList.this, CheckoutActivity.class);
                // Uses the same request code as the checkout launch in onActivityResult, so a
                // RESULT_OK here also triggers updateOrder.
                startActivityForResult(intent, 3478);
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The null checks cover the early finish in onCreate. Otherwise each return to this screen
        // reloads order history and the cart count.
        if (orderHistoryViewModel != null) {
            orderHistoryViewModel.refresh(this);
        }
        if (orderViewModel != null) {
            orderViewModel.updateCart();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stored before super so the key is in the bundle the framework saves.
        outState.putString("card_arg", cardId);
        super.onSaveInstanceState(outState);
    }
}
