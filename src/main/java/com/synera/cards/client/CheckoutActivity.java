/*
 * Shows the checkout fragment over a shared order view model. An existing instance is reused
 * unless a different card is named. Otherwise a view model scoped to this screen is created and
 * initialised for that card. The cart is refreshed on every create, including after rotation.
 */
package com.synera.cards.client;

import android.os.Bundle;

import androidx.lifecycle.ViewModelProvider;

import com.synera.cards.client.models.OrderNGViewmodel;
import com.synera.cards.client.view.ToolAppActivity;
import com.synera.cards.shwepalin.R;

import app.feed.CheckoutFragment;

/**
 * The cart of the shop that opened it, from the current OrderNGViewmodel; a caller that names a
 * card ("cardid", "cardname") gets that card's cart.
 */
public class CheckoutActivity extends ToolAppActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checkout);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        String cardId = getIntent().getStringExtra("cardid");
        OrderNGViewmodel viewModel = OrderNGViewmodel.getInstance();
        // With no "cardid" extra, any existing instance is used as it is.
        if (viewModel == null || (cardId != null && !cardId.equals(viewModel.getCardID()))) {
            viewModel = new ViewModelProvider(this).get(OrderNGViewmodel.class);
            viewModel.init(this, cardId, getIntent().getStringExtra("cardname"));
        }
        viewModel.updateCart();
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.content, new CheckoutFragment()).commit();
        }
    }
}
