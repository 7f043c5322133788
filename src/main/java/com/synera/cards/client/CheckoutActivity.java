package com.synera.cards.client;

import android.os.Bundle;
import android.widget.TextView;

import com.synera.cards.client.models.OrderNGViewmodel;
import com.synera.cards.client.view.ToolAppActivity;
import com.synera.cards.shwepalin.R;

/**
 * The cart of the shop that opened it, from the current OrderNGViewmodel.
 */
public class CheckoutActivity extends ToolAppActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checkout);
        getSupportActionBar().setTitle(R.string.cart_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final TextView countView = findViewById(R.id.cart_count);
        OrderNGViewmodel viewModel = OrderNGViewmodel.getInstance();
        if (viewModel != null) {
            getSupportActionBar().setSubtitle(viewModel.getCardName());
            viewModel.getOrdersNumber().observe(this, number -> countView.setText(getString(R.string.cart_count, number)));
            viewModel.updateCart();
        }
    }
}
