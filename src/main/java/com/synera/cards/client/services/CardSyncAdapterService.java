package com.synera.cards.client.services;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.synera.cards.client.CardHomeActivity;
import com.synera.cards.client.PhotoCardEdit;
import com.synera.cards.client.models.ResultResponse;
import com.synera.cards.client.providers.CardProvider;

import badge.BadgeCounter;
import share.SharedAccount;
import app.support.ApiClient;
import app.support.ApiConfig;
import app.support.AppUtils;
import app.support.CardUploader;

public class CardSyncAdapterService extends Service {
    public static Boolean isSyncing= false;
    private static String syncingCardId;

    public static void updateUnreadBadge(Context context)
    {
        Cursor query = context.getContentResolver().query(CardProvider.CARDS_URI, new String[]{"unread_feeds",}, null, null, null);
        int count = 0;
        if(query!=null){
            while (query.moveToNext()) {
                count = count + query.getInt(0);
            }
            query.close();
        }
        BadgeCounter.setCount(context,count);
    }
    public static String getSyncingCardId()
    {
        return syncingCardId;
    }
    public static void performSync(Context context, Account account){
        Log.d("mymy performsync","yoyo");
        Intent finishIntent = new Intent();
        boolean logined_user = false;
        String uid = ApiClient.getUid(context);
        if(uid!=null && uid.length()>5) {
            logined_user = true;
        }else{
            logined_user = false;
        }
        boolean finished = false;
        if(!logined_user || AppUtils.getConnectionType(context)==-1) {
            finishIntent.setAction("com.synera.cards.client.category.DATA_UPDATE_FAIL");
            context.sendBroadcast(finishIntent);
            return;
        }
        ApiClient api = new ApiClient(context, ApiConfig.apiUrl);
        api.prepareSync();
        if(AppUtils.isAppCardMode(context)){
            ResultResponse resp = api.requestCard(AppUtils.getAppCardCode(context));
            if(resp.code == 200)
            {
                String cardId = resp.id;
                api.clearCards();
                api.syncCard(cardId,0,1,1);

                finished = true;
            }else{
                finished = false;
            }
        }else {
            ContentResolver resolver = context.getContentResolver();
            Cursor cardsCursor = resolver.query(
                    CardProvider.CARDS_URI,
                    new String[]{"card_id"},
                    "card_type <> 0",
                    null,
                    null);
            while (cardsCursor!=null && cardsCursor.moveToNext()) {
                String cardId = cardsCursor.getString(cardsCursor.getColumnIndex("card_id"));
                String photoCardId = PhotoCardEdit.getEditingCardId();
                String homeCardId = CardHomeActivity.getCurrentCardId();
                // skip cards that are currently open for editing or viewing
                if ((photoCardId != null && photoCardId.contentEquals(cardId)) ||
                        (homeCardId != null && homeCardId.contentEquals(cardId))) {

                } else {
                    Log.d("mymy syncphotocard", cardId);
                    syncingCardId = cardId;
                    CardUploader cardUploader = new CardUploader(context, ApiConfig.serverUrl, cardId);


                    cardUploader.upload();
                    syncingCardId = null;
                }
            }
            if (cardsCursor != null) cardsCursor.close();
            finished = api.syncCards();
        }

        if(finished) {
            api.finishSync();
            String []sharedUids = SharedAccount.getSharedUids(context);
            boolean hasSharedUids = false;
            if(sharedUids!=null && sharedUids.length>0 && sharedUids[0]!=null){
                hasSharedUids = true;
            }

            if (!hasSharedUids) {
                Bundle uidResult = api.fetchUid();
                if (uidResult.getBoolean("status")) {
                    String serverUid = uidResult.getString("uid");
                    AccountManager.get(context).setUserData(account, "uid", serverUid);
                }
            }

            AppUtils.putLong(context, "lastsync", System.currentTimeMillis());
        }

        updateUnreadBadge(context);
        finishIntent.setAction("com.synera.cards.client.category.DATA_UPDATED");
        finishIntent.setAction("com.synera.cards.client.DATA_UPDATED");
        context.sendBroadcast(finishIntent);

    }

    private static class SyncAdapter extends AbstractThreadedSyncAdapter {

        Context context;

        public SyncAdapter(Context context, boolean autoInitialize) {
            super(context, autoInitialize);
            this.context = context;
        }

        @Override
        public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
            Log.d("onPerformSync:Yo yo:" , authority);
            if(!isSyncing && AppUtils.isNetworkAvailable(context)){
                Log.d("onPerformSync:Yo yo2:" , authority);

                isSyncing = true;
                performSync(context, account);
                isSyncing = false;
            }
        }

    }

    private SyncAdapter syncAdapter;
    @Override
    public IBinder onBind(Intent intent) {

        if(syncAdapter==null)
        syncAdapter = new SyncAdapter(this,true);
        return syncAdapter.getSyncAdapterBinder();
    }

}
