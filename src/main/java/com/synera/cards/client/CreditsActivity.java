package com.synera.cards.client;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.synera.cards.shwepalin.R;

/**
 * One credit ("cdid", named "name") of a card ("cardid"), opened from the credit list or from a
 * scanned credit QR ("code").
 */
public class CreditsActivity extends AppCompatActivity {

    /** Set when the screen is opened from a scanned credit QR. */
    public static boolean launchedFromQr = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credits);
        String name = getIntent().getStringExtra("name");
        String cdid = getIntent().getStringExtra("cdid");
        setTitle(name != null ? name : getString(R.string.tab_credit));
        TextView creditText = findViewById(R.id.credit_info);
        creditText.setText(getString(R.string.credit_of_card, name != null ? name : cdid, getIntent().getStringExtra("cardid")));
    }
}
