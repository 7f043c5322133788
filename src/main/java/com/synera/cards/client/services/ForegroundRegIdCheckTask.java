/*
 * Runs a one-off check of a registration id against the server, reaching the context through the
 * owner's service. A true answer from checkRegisterHost records the token as registered in
 * AppUtils. Any exception is printed and swallowed.
 */
package com.synera.cards.client.services;

import android.util.Log;

import app.support.ApiClient;
import app.support.ApiConfig;
import app.support.AppUtils;

class ForegroundRegIdCheckTask implements Runnable {
  final GcmRegisterServiceForground.RegisterHandler owner;
  final String regId;

  ForegroundRegIdCheckTask(GcmRegisterServiceForground.RegisterHandler owner, String regId){
    this.owner = owner;
    this.regId = regId;
  }

  @Override
  public void run() {
    Log.d("mymy gcm service", "thread");
    try {
      String myRegId = regId;
      Log.d("mymy gcm service ", "start check regid " + myRegId);
      ApiClient apiClient = new ApiClient(owner.service.context, ApiConfig.GCM);
      // A null id skips the server call entirely. A false answer leaves the stored flag untouched,
      // so this task can only set the flag to true, never clear it.
      if (myRegId != null && apiClient.checkRegisterHost(myRegId)) {
        Log.d("mymy gcm service ", "start check register  host success");
        AppUtils.setTokenRegistered(owner.service.context, true);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
