package com.synera.cards.client.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.util.Log;

import com.synera.cards.shwepalin.R;

import app.support.AppUtils;

public class PaymentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("mymy sms ","recieve");
        Object []pdus = (Object[]) intent.getExtras().get("pdus");
        Bundle bundle = intent.getExtras();
        if(bundle != null && bundle.getBoolean("cancel",false))
        {
            Log.d("mymy alarm service","demiss");
            AppUtils.broadcastAction(context,"progress_demiss");
            Intent newIntent = new Intent(context, PaymentReceiver.class);
            PendingIntent demissIntent = PendingIntent.getBroadcast(context, 0, newIntent, 0);
            AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(demissIntent);
            AppUtils.showMessage(context.getString(R.string.alert_waiting_payment_tobackground),context);
        }else {
            SmsMessage sms = SmsMessage.createFromPdu((byte[]) pdus[0]);
            // A long reply comes in several parts, one a pdu, joined here in order.
            StringBuilder body = new StringBuilder(sms.getMessageBody());
            for (int i = 1; i < pdus.length; i++) {
                body.append(SmsMessage.createFromPdu((byte[]) pdus[i]).getMessageBody());
            }

            Log.d("mymy smsmsg", sms.getMessageBody() + ";" + sms.getDisplayOriginatingAddress());

            // only handle replies from the payment gateway senders
            if (sms.getDisplayOriginatingAddress().contains("12345") || sms.getDisplayOriginatingAddress().contains("Easy2Pay")) {
                Log.d("mymy sms broadcast", "yoyo:");
                AppUtils.broadcastMessage(context, "progress_demiss", body.toString());
                this.abortBroadcast();
            }
        }
    }
}
