package com.synera.cards.client;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.synera.cards.shwepalin.R;

/**
 * The card's bookings ("card_id", titled "custom_name").
 */
public class BookingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screen);
        TextView text = findViewById(R.id.screen_text);
        text.setText(getIntent().getStringExtra("card_id"));
    }
}
