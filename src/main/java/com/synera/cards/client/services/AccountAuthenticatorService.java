package com.synera.cards.client.services;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.synera.cards.client.LoginActivity;
import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.shwepalin.R;

import java.io.File;

import badge.BadgeCounter;
import app.support.ApiClient;
import app.support.ApiConfig;
import app.support.AppUtils;

public class AccountAuthenticatorService extends Service {
    private static AccountAuthenticator authenticator = null;
    private static final Handler mainHandler = new Handler();

    public AccountAuthenticatorService() {
        Log.d("mmaccount", "service create class");
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d("mmaccount", "service bind");
        IBinder ret = null;
        if (intent.getAction().equals(AccountManager.ACTION_AUTHENTICATOR_INTENT)) {
            Log.d("mmaccount", "service getauth");
            if (authenticator == null)
                authenticator = new AccountAuthenticator(this.getApplicationContext());
            ret = authenticator.getIBinder();
        }
        return ret;
    }

    private static class AccountAuthenticator extends AbstractAccountAuthenticator {
        private final Context context;
        public AccountAuthenticator(Context context) {
            super(context);
            Log.d("mmaccount", "startImpl");
            this.context = context;
        }

        @Override
        public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
            Log.i("mmaccount", "editProperties");
            return null;
        }

        @Override
        public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options) {
            Log.d("mmaccount", "add");

            //check account from account manager
            Account[] accounts = AccountManager.get(context).getAccountsByType(context.getString(R.string.account_type));
            if(accounts.length>0)
            {
                mainHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        Toast.makeText(context,context.getString(R.string.MSG_ADD_OTHER_ACCOUNT_ERROR), Toast.LENGTH_SHORT).show();
                    }
                });
                // The caller is answered at once with the refusal.
                Bundle refused = new Bundle();
                refused.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION);
                refused.putString(AccountManager.KEY_ERROR_MESSAGE, context.getString(R.string.MSG_ADD_OTHER_ACCOUNT_ERROR));
                return refused;
            }


            final Bundle ret = new Bundle();
            final Intent intent = new Intent(context, LoginActivity.class);
            intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
            ret.putParcelable(AccountManager.KEY_INTENT, intent);
            return ret;
        }

        @Override
        public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
            Log.i("mmaccount", "confirmCredentials");
            return null;
        }

        @Override
        public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
            Log.i("mmaccount", "getAuthToken");
            return null;
        }

        @Override
        public String getAuthTokenLabel(String authTokenType) {
            Log.i("mmaccount", "getAuthTokenLabel");
            return null;
        }

        @Override
        public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
            Log.i("mmaccount", "updateCredentials");
            return null;
        }

        @Override
        public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
            Log.i("mmaccount", "hasFeatures: " + features);
            return null;
        }
        @Override
        public Bundle getAccountRemovalAllowed(AccountAuthenticatorResponse response, Account account) throws NetworkErrorException {
            Bundle result = super.getAccountRemovalAllowed(response, account);
            Log.d("mmaccount", "remove");
            if (result != null &&
                    result.containsKey(AccountManager.KEY_BOOLEAN_RESULT) &&
                    !result.containsKey(AccountManager.KEY_INTENT)) {
                final boolean removalAllowed = result.getBoolean(AccountManager.KEY_BOOLEAN_RESULT);
                Log.d("mmaccount", "remove0"+removalAllowed);
                if (removalAllowed) {
                    Log.d("mmaccount", "remove1");
                    ContentResolver resolver = context.getContentResolver();
                    resolver.delete(CardProvider.CARDS_URI,null,null);
                    resolver.delete(CardProvider.IMAGE_TMP_URI,null,null);
                    resolver.delete(CardProvider.IMAGES_REAL_URI,null,null);
                    resolver.delete(CardProvider.NEWS_URI,null,null);
                    resolver.delete(CardProvider.CATEGORIES_URI,null,null);
                    resolver.delete(CardProvider.CARDS_ONLINE_URI,null,null);
                    resolver.delete(CardProvider.IMAGE_TMP_URI,null,null);
                    resolver.delete(CardProvider.FEEDS_URI,null,null);
                    resolver.delete(CardProvider.MSGS_URI,null,null);
                    resolver.delete(CardProvider.FEEDS_URI,null,null);
                    resolver.delete(CardProvider.COMMENT_FEEDS_URI,null,null);
                    resolver.delete(CardProvider.COUPON_FEEDS_URI,null,null);

                    File offlineMapDir = context.getExternalFilesDir("offlineMap");
                    if(offlineMapDir.exists() && offlineMapDir.isDirectory())
                    {
                        File[] files = offlineMapDir.listFiles();
                        for(File tmp:files)
                        {
                            tmp.delete();
                        }
                    }
                    ApiClient api = new ApiClient(context, ApiConfig.apiUrl);
                    Log.d("mmaccount", "remove2");
                    if(api.isRegistered())
                    {
                        AppUtils.setRegistrationId(context, null);
                    }
                    AppUtils.clearSession();
                    BadgeCounter.setCount(context,0);
                    ((NotificationManager)context.getSystemService(NOTIFICATION_SERVICE)).cancel(1);
                    Intent intent = new Intent();
                    intent.setAction("com.synera.cards.client.LOGOUT");
                    AppUtils.broadcastAction(context,context.getString(R.string.action_logout));
                    intent.addCategory(context.getString(R.string.account_authority));
                    context.sendBroadcast(intent);

                    AppUtils.setTokenRegistered(context,false);
                    if(!GcmRegisterServiceForground.getRunning()) {
                        Intent gcmIntent = new Intent(context, GcmRegisterServiceForground.class);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(GcmBackWorker.class)
                                    .addTag("BACKUP_WORKER_TAG")
                                    .build();
                            WorkManager.getInstance(context).enqueue(work);
                        } else {

                            context.startForegroundService(gcmIntent);
                        }
                    }
                }
            }
            return result;

        }
    }
}
