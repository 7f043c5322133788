/*
 * Registration screen: onCreate wires the button so the three fields are read on the UI thread,
 * the server call runs on a plain background thread, and onRegister handles the answer back on the
 * UI thread. On success the whole answer Bundle becomes the activity's result, so the caller
 * receives every key the server returned.
 */
package com.synera.cards.client;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.synera.cards.shwepalin.R;

import app.support.ApiClient;
import app.support.ApiConfig;
import app.support.AppUtils;

/**
 * Creates an account on the server and returns its "token", "user" and "uid", with the token
 * also under "msg".
 */
public class RegisterActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        final EditText name = findViewById(R.id.register_name);
        final EditText email = findViewById(R.id.register_email);
        final EditText password = findViewById(R.id.register_password);
        findViewById(R.id.register_button).setOnClickListener(v -> {
            // Disabled until onRegister runs, so a second tap can't start a second registration
            // while one is still running.
            v.setEnabled(false);
            // Read here on the UI thread; the worker thread only sees these copied strings and
            // never touches the views.
            final String[] form = {name.getText().toString(), email.getText().toString(), password.getText().toString()};
            new Thread(() -> {
                Bundle result = new ApiClient(this, ApiConfig.apiUrl).register(form[0], form[1], form[2]);
                runOnUiThread(() -> onRegister(result));
            }).start();
        });
    }

    private void onRegister(Bundle result) {
        // Re-enabled on both outcomes, so a failed attempt can be tried again.
        findViewById(R.id.register_button).setEnabled(true);
        // On failure only the message is shown: no result is set and the screen stays open.
        if (!result.getBoolean("status")) {
            AppUtils.showMessage(result.getString("msg"), this);
            return;
        }
        result.putString("msg", result.getString("token"));
        setResult(RESULT_OK, new Intent().putExtras(result));
        finish();
    }
}
