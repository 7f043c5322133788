package com.synera.cards.client;

import android.os.Bundle;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.synera.cards.client.models.Order;
import com.synera.cards.client.models.OrderNGViewmodel;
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_detail);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        product = (Order) getIntent().getSerializableExtra("product");
        orderViewmodel = OrderNGViewmodel.getInstance();
        setTitle(product.product_name);
        ((TextView) findViewById(R.id.product_price)).setText(AppUtils.formatPrice(this, product.product_price, product.currency));
        Button buyButton = findViewById(R.id.product_buy);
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
        webView.loadUrl(ApiConfig.SHOP_URL + "product/" + product.credit_product_id + "?token=" + ApiClient.getToken(this));
    }

    /**
     * Tells that the product went into the cart, whose count the shop shows.
     */
    void refreshCart() {
        AppUtils.showMessage(getString(R.string.added_to_cart), findViewById(R.id.product_buy));
    }
}
