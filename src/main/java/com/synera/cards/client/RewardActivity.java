package com.synera.cards.client;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.synera.cards.shwepalin.R;

import java.text.NumberFormat;

/**
 * The rewards of a card ("item_id"), for the points the member has ("item_point").
 */
public class RewardActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reward);
        int point = getIntent().getIntExtra("item_point", 0);
        TextView pointText = findViewById(R.id.reward_point);
        pointText.setText(getString(R.string.reward_point_available, NumberFormat.getInstance().format(point)));
    }
}
