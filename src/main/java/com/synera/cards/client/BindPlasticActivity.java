/*
 * Binds an entered or scanned plastic card number to a card. onCreate reads the card id and an
 * optional scanned code. bind sends the request on a worker thread. onBound then shows the
 * server's message on the UI thread, closing on success and otherwise re-enabling confirm. While a
 * request runs, the confirm button stays disabled.
 */
package com.synera.cards.client;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.synera.cards.shwepalin.R;

import app.support.ApiClient;
import app.support.ApiConfig;
import app.support.AppUtils;

/**
 * Binds a plastic card to the card "card_id": its number, filled in from a scanned "code", is
 * sent on confirm. A scanned code keeps confirm enabled even when the field is emptied.
 */
public class BindPlasticActivity extends AppCompatActivity {

    EditText codeInput;
    Button confirmButton;
    boolean alwaysEnabled;
    private String cardId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_plastic);
        setTitle(R.string.bind_plastic_title);
        cardId = getIntent().getStringExtra("card_id");
        String code = getIntent().getStringExtra("code");
        alwaysEnabled = code != null;
        codeInput = findViewById(R.id.bind_code);
        confirmButton = findViewById(R.id.bind_confirm);
        codeInput.setText(code);
        confirmButton.setEnabled(alwaysEnabled);
        codeInput.addTextChangedListener(new BindPlasticTextWatcher(this));
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bind(codeInput.getText().toString().trim());
            }
        });
    }

    private void bind(final String code) {
        // Confirm is disabled first so that a second tap cannot start another request before the
        // answer arrives.
        confirmButton.setEnabled(false);
        new Thread(() -> {
            Bundle result = new ApiClient(this, ApiConfig.apiUrl).bindPlastic(cardId, code);
            // The views are only touched again after the work is posted back to the main thread.
            runOnUiThread(() -> onBound(result));
        }).start();
    }

    private void onBound(Bundle result) {
        AppUtils.showMessage(result.getString("msg"), this);
        if (result.getBoolean("status")) {
            finish();
        } else {
            // After a failure, confirm comes back only if a code was scanned or the field holds
            // text. For example, an empty field with no scanned code leaves it off.
            confirmButton.setEnabled(alwaysEnabled || codeInput.length() > 0);
        }
    }
}
