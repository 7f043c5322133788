/*
 * Foreground variant of the token registration service. onCreate sets up the "my_channel_01"
 * channel, calls startForeground with a fixed "Register push token" notice, and sets the static
 * running flag that getRunning exposes; onDestroy removes the notice and clears the flag.
 * onHandleIntent deletes the Firebase instance id when a renewal is flagged. Then, if no token is
 * registered, it requests one and hands it to a ForegroundRegIdCheckTask on a new thread through
 * the RegisterHandler.
 */
package com.synera.cards.client.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.synera.cards.shwepalin.R;

import java.io.IOException;

import app.support.AppUtils;

public class GcmRegisterServiceForground extends IntentService {
    Context context;
    /**
     * Static, so it reflects the last instance in the process. It is set in onCreate and cleared
     * in the unregistered branch below or when the service ends.
     */
    private static Boolean running=false;

    /**
     * The flag is only ever assigned true or false, so this never returns null.
     */
    public static Boolean getRunning(){
        return running;
    }

    public GcmRegisterServiceForground() {
        super("gcmregisterservice");
    }

    @Override
    public void onCreate() {
        final NotificationManager mNM = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);

        // Configure the notification channel.
        CharSequence name;
        name = "Cards Notification";

        String description = "Cards Notification";
        // createNotificationChannel may be called again for an existing id; the user's settings
        // for that channel are kept, so repeating it on each start does not reset them.
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        NotificationChannel mChannel =
                new NotificationChannel("my_channel_01", name, importance);

        mChannel.setDescription(description);

        mChannel.enableLights(true);
        mChannel.setLightColor(Color.RED);

        mChannel.enableVibration(true);
        mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});

        mNM.createNotificationChannel(mChannel);

        // On devices that use channels, sound, vibration and lights come from the channel
        // settings, and those set on this builder are ignored.
        final NotificationCompat.Builder mBuilder =  new NotificationCompat.Builder(this , "my_channel_01")
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

        mBuilder.setSmallIcon(R.drawable.ic_cards_notification).
                setTicker("").setWhen(0).setAutoCancel(true).
                setContentTitle("").
                setStyle(new NotificationCompat.BigTextStyle()
                        .bigText("Register push token"))
                .setColor(getResources().getColor(R.color.accent))
                .setVibrate(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400})
                .setLights(Color.RED, 1000, 500)
                .setContentText("Register push token");



        mBuilder.setContentTitle("");

        final Notification notification = mBuilder.build();
        int noti_id=1;
        // Calling startForeground in onCreate puts the service in the foreground before any intent
        // is handled. The id is fixed at 1, so successive instances reuse the same notice.
        startForeground(noti_id,notification );
        running=true;
        super.onCreate();

        context=this;

    }
    @Override
    public void onDestroy() {
        stopForeground(true);//remove notification
        running=false;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d("mymy gcm service ","start");
        if(AppUtils.needsTokenRenewal(this)){
            Log.d("mymy gcm service ","renew");
            try{
                Log.d("mymy gcm service ","deleteintance");

                // deleteInstanceId blocks, which is allowed on the IntentService worker thread. If
                // it throws IOException, the renewal flag stays set and is tried again on a later
                // start.
                FirebaseInstanceId.getInstance().deleteInstanceId();


                AppUtils.setTokenRenewal(this,false);
                Log.d("mymy gcm service ","deleteintance end");

            }
            catch(IOException e){
                e.printStackTrace();
            }
        }

        Log.d("mymy gcm service ","start check regist");

        if(!AppUtils.isTokenRegistered(this)){
            Log.d("mymy gcm service ","start check regist success");

            FirebaseMessaging.getInstance().getToken().addOnSuccessListener(new RegisterHandler() {
                @Override
                public void onSuccess(Object regIdObj) {

                    final String regId=(String)regIdObj;

                    Log.d("mymy gcm service","success");

                    // Inside the anonymous class, this refers to the RegisterHandler, which gives
                    // the task access to the service.
                    Thread thread = new Thread(new ForegroundRegIdCheckTask(this , regId));
                    thread.start();
                }

            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    Log.d("mymy gcm service","fail");
                }
            });
            // The service stops right after the token request is sent, not when the asynchronous
            // callback completes. When a token is already registered, the flag is left for
            // onDestroy to clear.
            running=false;
            stopSelf();
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    /**
     * The token listener; the registration task reaches the service through it.
     */
    abstract class RegisterHandler implements OnSuccessListener {
        final GcmRegisterServiceForground service = GcmRegisterServiceForground.this;
    }
}
