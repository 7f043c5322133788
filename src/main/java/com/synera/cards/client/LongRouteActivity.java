/*
 * Shows a product in two stacked layers and turns the upper one with a two-finger gesture. Touches
 * on the layer container are fed to a RotationGestureDetector built around a RotationHandler that
 * holds this screen. applyRotation adds each turn to the upper layer's current angle, about the
 * lower layer's centre. The product and product list arrive as serialized extras.
 */
package com.synera.cards.client;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.synera.cards.client.models.Order;
import com.synera.cards.client.view.ToolAppActivity;
import com.synera.cards.shwepalin.R;

import java.util.ArrayList;

import app.support.ApiConfig;
import app.support.ImageLoader;

/**
 * Trying a product: its picture as the first layer and the try layer above it, which two fingers
 * turn; also its place among the card's products to try. Extras: "product", "products" and
 * "position".
 */
public class LongRouteActivity extends ToolAppActivity {
    View firstLayer;
    View secondLayer;

    static class RotationHandler implements RotationGestureDetector.RotationListener {
        final LongRouteActivity activity;

        RotationHandler(LongRouteActivity activity) {
            this.activity = activity;
        }
    }

    /**
     * Turns the try layer by rotation degrees more, about the middle of the first layer.
     */
    static void applyRotation(LongRouteActivity activity, float rotation, View firstLayer, View secondLayer) {
        // The pivot uses the first layer's size, so the turn centres on the picture even if the
        // try layer differs in size. Before layout, both sizes are zero.
        secondLayer.setPivotX(firstLayer.getWidth() / 2f);
        secondLayer.setPivotY(firstLayer.getHeight() / 2f);
        // Turns accumulate: a layer at 30 degrees that turns 15 more ends at 45.
        secondLayer.setRotation(secondLayer.getRotation() + rotation);
    }

    @Override
    @SuppressWarnings("unchecked")
    @SuppressLint("ClickableViewAccessibility")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_long_route);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Order product = (Order) getIntent().getSerializableExtra("product");
        ArrayList<Order> products = (ArrayList<Order>) getIntent().getSerializableExtra("products");
        int position = getIntent().getIntExtra("position", 0);
        firstLayer = findViewById(R.id.try_first_layer);
        secondLayer = findViewById(R.id.try_second_layer);
        final RotationGestureDetector detector = new RotationGestureDetector(new RotationHandler(this));
        // The listener returns the detector's answer, which decides whether the touch is consumed.
        findViewById(R.id.try_layers).setOnTouchListener((v, event) -> detector.onTouchEvent(event));
        if (product != null) {
            setTitle(product.product_name);
            ((TextView) findViewById(R.id.product_name)).setText(product.product_name);
            ((TextView) findViewById(R.id.product_description)).setText(product.description);
            // The product's image path is appended to the base URL.
            ImageLoader.with(this).load(ApiConfig.baseUrl + product.image).into((ImageView) firstLayer);
        }
        // Position is zero-based, so position 0 among 5 products shows as 1 of 5.
        if (products != null) {
            ((TextView) findViewById(R.id.product_position)).setText(getString(R.string.product_position, position + 1, products.size()));
        }
    }
}
