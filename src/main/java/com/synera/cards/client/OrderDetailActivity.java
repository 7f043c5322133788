package com.synera.cards.client;

import android.os.Bundle;
import android.widget.TextView;

import com.synera.cards.client.models.Order;
import com.synera.cards.client.view.ToolAppActivity;
import com.synera.cards.shwepalin.R;

import app.support.AppUtils;

/**
 * One shop product, given as the extra "product".
 */
public class OrderDetailActivity extends ToolAppActivity {
    Order product;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_detail);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        product = (Order) getIntent().getSerializableExtra("product");
        if (product != null) {
            setTitle(product.product_name);
            ((TextView) findViewById(R.id.product_name)).setText(product.product_name);
            ((TextView) findViewById(R.id.product_description)).setText(product.description);
            ((TextView) findViewById(R.id.product_price)).setText(AppUtils.formatPrice(this, product.product_price, product.currency));
        }
    }
}
