package com.synera.cards.client.services;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.synera.cards.client.WelcomeActivity;
import com.synera.cards.shwepalin.R;

import app.support.ApiClient;
import app.support.ApiConfig;
import app.support.AppUtils;

public class CheckVersionService extends IntentService {
    public CheckVersionService() {
        super("LoadFeedService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if(AppUtils.getConnectionType(CheckVersionService.this)==-1)
            return;
        AppUtils.init(this);
        ApiClient api = new ApiClient(this,ApiConfig.apiUrl);
        Integer ret = api.checkVersion(null);
        if((ret&16)==0){
            //online
            SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(this).edit();
            e.putBoolean("online",true);
            e.commit();
        }
        if((ret&1)==0){
            SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(this).edit();
            e.putBoolean("upgrade",false);
            e.commit();
        }else
        {
            SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(this).edit();
            e.putBoolean("upgrade",true);
            e.commit();

            Intent popIntent = new Intent(this, WelcomeActivity.class);
            popIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            popIntent.putExtra("dialog", "ddd");
            startActivity(popIntent);
            Intent logoutIntent = new Intent();
            logoutIntent.setAction("com.synera.cards.client.logout");
            logoutIntent.addCategory(this.getString(R.string.account_authority));
            sendBroadcast(logoutIntent);
        }
    }

}
