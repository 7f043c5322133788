/*
 * IntentService that renews and registers the push token. When a renewal is flagged, it asks
 * Firebase to delete the current token and clears the flag. When no token is registered, it
 * requests one and, on success, starts a RegIdCheckTask on a new thread, passing the
 * RegisterHandler so the task can reach this service.
 */
package com.synera.cards.client.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.messaging.FirebaseMessaging;

import app.support.AppUtils;

public class GcmRegisterService extends IntentService {
    Context context;
    public GcmRegisterService() {
        super("gcmregisterservice");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        context=this;

    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d("mymy gcm service ","start");
        if(AppUtils.needsTokenRenewal(this)){
            Log.d("mymy gcm service ","renew");
                Log.d("mymy gcm service ","deleteintance");

                // deleteToken returns a Task that is not waited on, so the renewal flag is cleared
                // straight away, whatever the deletion's outcome.
                FirebaseMessaging.getInstance().deleteToken();
                AppUtils.setTokenRenewal(this,false);


                Log.d("mymy gcm service ","deleteintance end");

        }

        Log.d("mymy gcm service ","start check regist");

        if(!AppUtils.isTokenRegistered(this)){
            Log.d("mymy gcm service ","start check regist success");
            FirebaseMessaging.getInstance().getToken().addOnSuccessListener(new RegisterHandler() {
                @Override
                public void onSuccess(Object regIdObj) {

                    final String regId=(String)regIdObj;

                    Log.d("mymy gcm service","success");

                    // Inside the anonymous class, this refers to the RegisterHandler, not to the
                    // service.
                    Thread thread = new Thread(new RegIdCheckTask(this , regId));
                    thread.start();
                }

            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    Log.d("mymy gcm service","fail");
                }
            });
        }
        // The token callback is asynchronous and may arrive after this stop request.
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    /**
     * The token listener; the registration task reaches the service through it.
     */
    abstract class RegisterHandler implements OnSuccessListener {
        final GcmRegisterService service = GcmRegisterService.this;
    }
}
