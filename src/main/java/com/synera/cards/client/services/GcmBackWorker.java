/*
 * Background WorkManager job that keeps the push token current. If a renewal is flagged, it
 * deletes the Firebase instance id. Then, if no token is registered with the server, it asks
 * Firebase for one. WorkerSuccessListener receives the token and hands it to RegIdCheckRunnable on
 * a new thread, with a link back to this worker for its context.
 */
package com.synera.cards.client.services;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.IOException;

import app.support.AppUtils;

public class GcmBackWorker extends Worker {
    Context context;
    public GcmBackWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        this.context=context;
    }

    @NonNull
    @Override
    public Result doWork() {

        if(AppUtils.needsTokenRenewal(context)){
            Log.d("mymy gcm service ","renew");

            try{
                Log.d("mymy gcm service ","deleteintance");

                // deleteInstanceId blocks on I/O, which is allowed here because doWork runs off
                // the main thread. The renewal flag is cleared only if this call returns without
                // an IOException, so a failure is retried on the next run.
                FirebaseInstanceId.getInstance().deleteInstanceId();


                AppUtils.setTokenRenewal(context,false);
                Log.d("mymy gcm service ","deleteintance end");

            }
            catch(IOException e){
                e.printStackTrace();
            }
        }

        Log.d("mymy gcm service ","start check regist");

        if(!AppUtils.isTokenRegistered(context)){
            Log.d("mymy gcm service ","start check regist success");
            FirebaseMessaging.getInstance().getToken().addOnSuccessListener(new WorkerSuccessListener(this)).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    Log.d("mymy gcm service","fail");
                }
             });
        }

        // Success is reported at once; the token request finishes asynchronously after doWork has
        // returned.
        return Result.success();
    }
    class WorkerSuccessListener implements OnSuccessListener{
        GcmBackWorker worker;
        WorkerSuccessListener(GcmBackWorker worker){
            this.worker=worker;
        }
        @Override
        public void onSuccess(Object regIdObj) {

            final String regId=(String)regIdObj;

            Log.d("mymy gcm service","success");

            Thread thread = new Thread(new RegIdCheckRunnable(this, regId));
            thread.start();
        }
    }


}
