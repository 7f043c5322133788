package com.synera.cards.client;

import android.os.Bundle;
import android.widget.TextView;

import com.synera.cards.client.models.Order;
import com.synera.cards.client.view.ToolAppActivity;
import com.synera.cards.shwepalin.R;

import java.util.ArrayList;

/**
 * A tried product, shown with its place among the card's products to try. Extras: "product",
 * "products" and "position".
 */
public class LongRouteActivity extends ToolAppActivity {

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_long_route);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Order product = (Order) getIntent().getSerializableExtra("product");
        ArrayList<Order> products = (ArrayList<Order>) getIntent().getSerializableExtra("products");
        int position = getIntent().getIntExtra("position", 0);
        if (product != null) {
            setTitle(product.product_name);
            ((TextView) findViewById(R.id.product_name)).setText(product.product_name);
            ((TextView) findViewById(R.id.product_description)).setText(product.description);
        }
        if (products != null) {
            ((TextView) findViewById(R.id.product_position)).setText(getString(R.string.product_position, position + 1, products.size()));
        }
    }
}
