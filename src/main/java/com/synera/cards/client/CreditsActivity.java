/*
 * Shows one credit's name and amount above a history fragment. The fragment gets the card id,
 * credit id, name and unit as arguments and is added only on a fresh start. setCreditInfo later
 * replaces the header text and remembers the name and buy flag. onHistoryFragmentResumed then
 * makes that name the title.
 */
package com.synera.cards.client;

import android.os.Bundle;
import android.widget.TextView;


import com.synera.cards.client.view.ToolAppActivity;
import com.synera.cards.shwepalin.R;

import app.feed.CreditHistoryFragment;

/**
 * One credit ("cdid", named "name", in "unit") of a card ("cardid"), opened from the credit list or
 * from a scanned credit QR ("code"): its amount above and its transactions below.
 */
public class CreditsActivity extends ToolAppActivity {

    /** Set when the screen is opened from a scanned credit QR. */
    public static boolean launchedFromQr = false;

    private TextView nameText;
    private TextView amountText;
    private String creditName;
    /**
     * False until setCreditInfo runs, so canBuy answers false before the amount is known.
     */
    private boolean canBuy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credits);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        nameText = findViewById(R.id.credit_name);
        amountText = findViewById(R.id.credit_amount);
        creditName = getIntent().getStringExtra("name");
        // Without a "name" extra, the title falls back to the credit tab's label until a name
        // arrives.
        setTitle(creditName != null ? creditName : getString(R.string.tab_credit));
        nameText.setText(creditName);

        if (savedInstanceState == null) {
            CreditHistoryFragment fragment = new CreditHistoryFragment();
            Bundle args = new Bundle();
            args.putString("cardid", getIntent().getStringExtra("cardid"));
            args.putString("cdid", getIntent().getStringExtra("cdid"));
            args.putString("name", creditName);
            args.putString("unit", getIntent().getStringExtra("unit"));
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
        }
    }

    /**
     * The header shows the given text, a space and the unit. For example, "120" and "pt" give "120
     * pt".
     */
    public void setCreditInfo(double amount, String amountText, String name, String unit, boolean canBuy) {
        // The name is stored as well, so a later history resume titles the screen with it.
        this.creditName = name;
        this.canBuy = canBuy;
        nameText.setText(name);
        this.amountText.setText(amountText + " " + unit);
    }

    public boolean canBuy() {
        return canBuy;
    }

    /**
     * The credit's name is known once its history shows, so it becomes the title.
     */
    public void onHistoryFragmentResumed() {
        if (creditName != null) {
            setTitle(creditName);
        }
    }
}
