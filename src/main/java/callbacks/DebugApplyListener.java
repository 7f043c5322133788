/*
 * On click, reads the debug screen's fields and writes changed addresses into ApiConfig's static
 * fields. It stores shop mode and shop id through AppUtils and, in mock mode, writes the uuid,
 * token and uid. The result code fixed in the constructor is the only value handed back.
 */
package callbacks;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.text.TextUtils;
import android.view.View;

import com.synera.cards.client.DebugActivity;
import com.synera.cards.shwepalin.R;

import app.support.ApiConfig;
import app.support.AppUtils;

/**
 * The apply button of the debug screen: the addresses changed there become the ones the app
 * talks to (a new base moves every address on that server), shop mode and shop id are kept and,
 * with the mock switch on, the uuid, token and uid given are taken. The screen then closes with
 * the result code.
 */
public class DebugApplyListener implements View.OnClickListener {
    private final DebugActivity activity;
    private final int resultCode;

    public DebugApplyListener(DebugActivity activity, int resultCode) {
        this.activity = activity;
        this.resultCode = resultCode;
    }

    @Override
    public void onClick(View v) {
        String login = activity.loginUrlInput.getText().toString();
        String home = activity.homeUrlInput.getText().toString();
        String base = activity.urlInput.getText().toString();
        // Each address is compared with the current one and skipped when unchanged. The login
        // address is assigned directly. Home and base go through rebase with the old value first,
        // so addresses can move from the old server to the new one, and home is rebased before
        // base.
        if (!login.equals(ApiConfig.loginBaseUrl)) {
            ApiConfig.loginBaseUrl = login;
        }
        if (!home.equals(ApiConfig.homeUrl)) {
            ApiConfig.rebase(ApiConfig.homeUrl, home);
        }
        if (!base.equals(ApiConfig.baseUrl)) {
            ApiConfig.rebase(ApiConfig.baseUrl, base);
        }
        // Shop mode and shop id are stored on every apply, even when unchanged or empty.
        AppUtils.setShopMode(activity, activity.shopSwitch.isChecked());
        AppUtils.setShopId(activity, activity.shopIdInput.getText().toString());
        if (activity.mockSwitch.isChecked()) {
            // Empty inputs keep the current value: no uuid is written, and an empty token or uid
            // leaves each account's data as it was.
            if (!TextUtils.isEmpty(activity.uuidInput.getText())) {
                AppUtils.setUuid(activity, activity.uuidInput.getText().toString());
            }
            AccountManager manager = AccountManager.get(activity);
            // Every account of the app's type gets the same token and uid, not just the first one.
            for (Account account : manager.getAccountsByType(activity.getString(R.string.account_type))) {
                if (!TextUtils.isEmpty(activity.tokenInput.getText())) {
                    manager.setUserData(account, "token", activity.tokenInput.getText().toString());
                }
                if (!TextUtils.isEmpty(activity.uidInput.getText())) {
                    manager.setUserData(account, "uid", activity.uidInput.getText().toString());
                }
            }
        }
        // The result is set before finish, so the calling screen receives resultCode.
        activity.setResult(resultCode);
        activity.finish();
    }
}
