/*
 * Sends the typed email and password on a worker thread and handles the answer on the UI thread. A
 * failed answer shows the server's message and re-enables the button. A successful one registers
 * the account with its token and uid, returns the account name, type and token to the
 * authenticator, then opens the welcome screen and finishes.
 */
package com.synera.cards.client;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.synera.cards.client.view.AccountAuthenticatorActivity;
import com.synera.cards.shwepalin.R;

import app.support.ApiClient;
import app.support.ApiConfig;
import app.support.AppUtils;

/**
 * Signs in with email and password. The new account is handed to the account manager, the welcome
 * screen then routes it on, and result code 1 tells the calling welcome screen to close.
 */
public class LoginActivity extends AccountAuthenticatorActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        final EditText email = findViewById(R.id.login_email);
        final EditText password = findViewById(R.id.login_password);
        findViewById(R.id.login_button).setOnClickListener(v -> {
            // The button is disabled so the request cannot be sent twice while it runs.
            v.setEnabled(false);
            final String user = email.getText().toString();
            final String secret = password.getText().toString();
            new Thread(() -> {
                Bundle result = new ApiClient(this, ApiConfig.apiUrl).login(user, secret);
                runOnUiThread(() -> onLogin(result));
            }).start();
        });
    }

    private void onLogin(Bundle result) {
        findViewById(R.id.login_button).setEnabled(true);
        if (!result.getBoolean("status")) {
            AppUtils.showMessage(result.getString("msg"), this);
            return;
        }
        String token = result.getString("token");
        Account account = new Account(result.getString("user"), getString(R.string.account_type));
        AccountManager am = AccountManager.get(this);
        // addAccountExplicitly returns false when the account already exists. Its stored token and
        // uid are then left as they were, though the new token is still returned below.
        if (am.addAccountExplicitly(account, "", null)) {
            am.setUserData(account, "token", token);
            am.setUserData(account, "uid", result.getString("uid"));
        }
        Bundle accountResult = new Bundle();
        accountResult.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        accountResult.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        accountResult.putString(AccountManager.KEY_AUTHTOKEN, token);
        setAccountAuthenticatorResult(accountResult);
        startActivity(new Intent(this, WelcomeActivity.class));
        // Result 1 is set before finish so that it reaches the caller.
        setResult(1);
        finish();
    }
}
