/*
 * The response is taken from the launching intent in onCreate and answered at most once, in
 * finish. A screen started without that extra still works, but answers nobody.
 */
package com.synera.cards.client.view;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * An AppCompat screen that answers the account manager's add-account request: the result set with
 * setAccountAuthenticatorResult is sent when the screen finishes, or a cancel when none was set.
 */
public class AccountAuthenticatorActivity extends AppCompatActivity {
    private AccountAuthenticatorResponse response;
    private Bundle result;

    /**
     * Must be called before finish for the result to be sent.
     */
    public final void setAccountAuthenticatorResult(Bundle result) {
        this.result = result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Absent when the screen wasn't started by the account manager; then nothing is answered.
        response = getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
        if (response != null) {
            // Tells the account manager that this screen is still handling the request.
            response.onRequestContinued();
        }
    }

    @Override
    public void finish() {
        if (response != null) {
            if (result != null) {
                response.onResult(result);
            } else {
                response.onError(AccountManager.ERROR_CODE_CANCELED, "canceled");
            }
            // Cleared so that a second finish answers nothing.
            response = null;
        }
        super.finish();
    }
}
