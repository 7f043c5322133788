/*
 * Handles the Facebook Graph profile response during login from the welcome screen. It reads the
 * user's "id" and "email" into the welcome activity. With an id, it hands the access token, user
 * id and app id to the activity's authHelper for login. Without one, it shows an error and logs
 * out of Facebook.
 */
package com.synera.cards.client;

import android.os.Bundle;

import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.synera.cards.shwepalin.R;

import org.json.JSONException;
import org.json.JSONObject;

import tasks.CardEvents;
import loader.FacebookAuthLoaderCallbacks;
import app.support.AppUtils;

class FacebookProfileCallback implements GraphRequest.GraphJSONObjectCallback {
    final WelcomeActivity.WelcomeActivityFacebookHandler handler;

    FacebookProfileCallback(WelcomeActivity.WelcomeActivityFacebookHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onCompleted(JSONObject object, GraphResponse response) {
        // Both fields are cleared first so that a failed parse never leaves values from an earlier
        // response; the id is read first, so a missing "email" still keeps it.
        handler.activity.email=null;
        handler.activity.facebookUserId=null;
        try {
            handler.activity.facebookUserId=object.getString("id");
            handler.activity.email=object.getString("email");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (handler.activity.facebookUserId!=null) {
            Bundle bundle = new Bundle();
            bundle.putString("access_token", handler.activity.accessToken);
            bundle.putString("userid", handler.activity.facebookUserId);
            // Falls back to the app_id string resource when the activity has no appId of its own.
            if(handler.activity.appId!=null)
                bundle.putString("appid", handler.activity.appId);
            else
                bundle.putString("appid", handler.activity.getApplicationContext().getString(R.string.app_id));
            FacebookAuthLoaderCallbacks callbacks = new FacebookAuthLoaderCallbacks(handler.activity.context, (CardEvents.CardEventListener)handler.activity.context);
            // authHelper is created on first need; if it is still null after initialization, the
            // login call is skipped without any message.
            if(handler.activity.authHelper==null)
                handler.activity.initAuthHelper();
            if(handler.activity.authHelper!=null) {
                handler.activity.authHelper.loginWithFacebook(bundle, callbacks);
            }
        } else{
            // Without a user id the login cannot go on, so the message is shown and the Facebook
            // session is ended.
            AppUtils.showMessage("Cannot retrieve Facebook UID",handler.activity.rootView);
            LoginManager.getInstance().logOut();
        }
    }
}
