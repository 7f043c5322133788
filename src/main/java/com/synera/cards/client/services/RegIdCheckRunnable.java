/*
 * Background step that sends a newly issued push token to the server through the PRIMARY API. Only
 * when that call returns true does it mark the token as registered. It reaches the worker's
 * context through the success listener it was built with.
 */
package com.synera.cards.client.services;

import android.util.Log;

import app.support.ApiClient;
import app.support.ApiConfig;
import app.support.AppUtils;

class RegIdCheckRunnable implements Runnable {
    final GcmBackWorker.WorkerSuccessListener owner;

    final String regId;
    RegIdCheckRunnable(GcmBackWorker.WorkerSuccessListener owner,String regId){
        this.owner=owner;
        this.regId=regId;
    }
    @Override
    public void run(){
        Log.d("mymy gcm service","thread");

        try{

            String regId=this.regId;
            Log.d("mymy gcm service ","start check regid "+regId);

            ApiClient api=new ApiClient(owner.worker.context, ApiConfig.PRIMARY);
            // A null token, a false result or any exception leaves the registered flag unset, so
            // the next worker run requests and sends a token again.
            if(regId!=null&&api.registerPushToken(regId)){
                Log.d("mymy gcm service ","start check register  host success");
                AppUtils.setTokenRegistered(owner.worker.context,true);
            }

        }catch(Exception e){
            e.printStackTrace();

        }

    }
}
