package com.synera.cards.client;

import android.os.Bundle;
import android.widget.TextView;

import com.synera.cards.client.view.ToolAppActivity;
import com.synera.cards.shwepalin.R;

/**
 * An order of the account at a card. Extras: "arg_cardid" and "arg_orderid".
 */
public class OrderHistoryActivity extends ToolAppActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_history);
        setTitle(R.string.order_details);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        String orderId = getIntent().getStringExtra("arg_orderid");
        if (orderId != null) {
            ((TextView) findViewById(R.id.order_title)).setText(getString(R.string.order_id, orderId));
        }
    }
}
