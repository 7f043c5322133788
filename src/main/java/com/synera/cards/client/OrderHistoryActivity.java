/*
 * Lists the account's orders at one card, or opens one order's details. The OrderHistoryViewmodel
 * is created for this activity and initialised with "arg_cardid". The list fragment and the detail
 * fragment both share it, and showOrder sets its OrderID before asking it to reload. Opening from
 * the intent adds the detail directly, while a tap in the list replaces the list and can be undone
 * with Back.
 */
package com.synera.cards.client;

import android.os.Bundle;

import androidx.lifecycle.ViewModelProvider;

import com.synera.cards.client.models.OrderHistoryViewmodel;
import com.synera.cards.client.view.ToolAppActivity;
import com.synera.cards.shwepalin.R;

import app.adapter.OrderAdapter;
import app.feed.OrderDetailFragment;
import app.feed.ProfileFragment;

/**
 * The account's orders at a card ("arg_cardid"), or one of them ("arg_orderid") with its details;
 * "arg_showdialog" opens the payment QR of an order that waits for a transfer.
 */
public class OrderHistoryActivity extends ToolAppActivity implements OrderAdapter.OrderClickListener {
    private OrderHistoryViewmodel viewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_history);
        setTitle(R.string.shop_tab_myorders);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        viewModel = new ViewModelProvider(this).get(OrderHistoryViewmodel.class);
        viewModel.init(this, getIntent().getStringExtra("arg_cardid"));
        String orderId = getIntent().getStringExtra("arg_orderid");
        // After a recreation the fragment manager brings back the fragments it had, so adding them
        // again would stack a second copy.
        if (savedInstanceState == null) {
            if (orderId != null) {
                showOrder(orderId, getIntent().getBooleanExtra("arg_showdialog", false), false);
            } else {
                getSupportFragmentManager().beginTransaction().add(R.id.order_container, new ProfileFragment()).commit();
            }
        }
    }

    @Override
    public void onOrderClicked(String orderId) {
        showOrder(orderId, false, true);
    }

    /**
     * Sets the order id on the shared viewmodel, shows the detail fragment, then reloads that
     * order. A showDialog request marks the fragment's dialog as shown before it is attached.
     */
    private void showOrder(String orderId, boolean showDialog, boolean fromList) {
        viewModel.OrderID = orderId;
        OrderDetailFragment fragment = new OrderDetailFragment();
        if (showDialog) {
            fragment.markDialogShown();
        }
        // From the list, the detail replaces it on the back stack so Back returns to the list;
        // from the intent it is added without a back stack entry, so Back leaves the activity.
        if (fromList) {
            getSupportFragmentManager().beginTransaction().replace(R.id.order_container, fragment).addToBackStack(null).commit();
        } else {
            getSupportFragmentManager().beginTransaction().add(R.id.order_container, fragment).commit();
        }
        viewModel.reloadOrder(this, "true");
    }
}
