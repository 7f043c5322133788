/*
 * Shows one shop product, passed as the serialized "product" extra. The screen sets its title,
 * price and buy button from the product and loads the product's server page into a WebView, which
 * a swipe reloads. It listens to the shared OrderNGViewmodel's order count and error LiveData. The
 * adding flag links these: refreshCart arms it, and the next count change or error is turned into
 * a single message.
 */
package com.synera.cards.client;

import android.os.Bundle;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.synera.cards.client.models.Order;
import com.synera.cards.client.models.OrderNGViewmodel;
import com.synera.cards.client.models.ResultResponse;
import com.synera.cards.client.view.ToolAppActivity;
import com.synera.cards.shwepalin.R;

import app.support.ApiClient;
import app.support.ApiConfig;
import app.support.AppUtils;

/**
 * One shop product, given as the extra "product": its page from the server, and a button that
 * puts one in the cart of the shop's OrderNGViewmodel.
 */
public class OrderDetailActivity extends ToolAppActivity {
    Order product;
    OrderNGViewmodel orderViewmodel;
    ProgressBar progressBar;
    SwipeRefreshLayout swipeRefresh;
    private WebView webView;
    /**
     * True between refreshCart and the next cart answer; it keeps count changes that are not
     * answers to an add, such as the current value LiveData hands a new observer, from showing a
     * message.
     */
    private boolean adding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_detail);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        product = (Order) getIntent().getSerializableExtra("product");
        orderViewmodel = OrderNGViewmodel.getInstance();
        if (orderViewmodel != null) {
            // A count change with no pending add is ignored by answered, so only the change after
            // an add reports success.
            orderViewmodel.getOrdersNumber().observe(this, count -> answered(null));
            // A null error is skipped, so a cleared error value never counts as a refusal.
            orderViewmodel.getError().observe(this, error -> {
                if (error != null) {
                    answered(error);
                }
            });
        }
        setTitle(product.product_name);
        ((TextView) findViewById(R.id.product_price)).setText(AppUtils.formatPrice(this, product.product_price, product.currency));
        Button buyButton = findViewById(R.id.product_buy);
        // The product's canbuy decides whether the buy button can be pressed at all.
        buyButton.setEnabled(product.canbuy);
        buyButton.setOnClickListener(new OrderBuyClickListener(this));

        progressBar = findViewById(R.id.ProgressBarWeb);
        swipeRefresh = findViewById(R.id.swipe_container);
        swipeRefresh.setOnRefreshListener(this::refresh);
        webView = findViewById(R.id.webview);
        webView.setWebViewClient(new OrderDetailWebViewClient(this));
        webView.setWebChromeClient(new OrderDetailWebChromeClient(this));
        swipeRefresh.post(new OrderDetailRefresher(this));
    }

    /**
     * Loads the product's page again.
     */
    void refresh() {
        swipeRefresh.setRefreshing(true);
        // The page address carries the product id and the session token as a query, for example
        // SHOP_URL + "product/42?token=" + token.
        webView.loadUrl(ApiConfig.SHOP_URL + "product/" + product.credit_product_id + "?token=" + ApiClient.getToken(this));
    }

    /**
     * An add was sent: the cart's next answer tells whether the product went into the cart.
     */
    void refreshCart() {
        adding = true;
    }

    /**
     * Shows the answer to the add, once: added, or the server's refusal.
     */
    private void answered(ResultResponse refusal) {
        // Clearing the flag before showing makes the message appear once per add, even if both the
        // count and the error change afterwards.
        if (adding) {
            adding = false;
            AppUtils.showMessage(refusal == null ? getString(R.string.added_to_cart) : refusal.msg, findViewById(R.id.product_buy));
        }
    }
}
