/*
 * Runs the purchase flow for one OnlineCard and also serves as the SMS broadcast receiver.
 * checkSubscription shows a confirm dialog (dialogState 1), and its OK starts a PaymentTask. The
 * task calls back through PaymentListener: confirmSMS opens a second dialog (dialogState 2), whose
 * OK registers this receiver and calls sendSms. onReceive turns send, delivery, incoming SMS and
 * sms_success or sms_fail broadcasts into server reports and Listener calls. The waiting flag is
 * shared with PaymentTimeoutTask, which abandons the flow after 30 seconds.
 */
package com.synera.cards.client.utils;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;

import com.synera.cards.client.ConsentActivity;
import com.synera.cards.client.models.ConsentViewmodel;
import com.synera.cards.client.models.OnlineCard;
import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.shwepalin.R;

import tasks.PaymentTask;

import app.support.ApiClient;
import app.support.ApiConfig;
import app.support.AppUtils;

public class PaymentProcess extends BroadcastReceiver implements DialogInterface.OnClickListener, PaymentTask.PaymentListener, View.OnClickListener {

  /**
   * True while a payment result is awaited. dismisProgress and unregister clear it, and
   * PaymentTimeoutTask checks it to decide whether to time out.
   */
  boolean waiting = true;
  AppCompatActivity activity;
  private View dialogView;
  private OnlineCard card;
  /**
   * Action strings are read from resources once, so onReceive can match incoming intents against
   * them.
   */
  private final String sendAction;
  private final String deliverAction;
  private final String receiveAction;
  private EditText inputField;
  /**
   * Set by confirmSMS and then read by sendSms.
   */
  private String confirmCode;
  /**
   * Holds the dialog last shown: 1 is the subscribe confirmation and 2 is the SMS confirmation.
   * onClick switches on dialogState - 1.
   */
  private int dialogState;
  private ProgressDialog progressDialog;
  private Listener listener;
  private ConsentViewmodel consentModel;

  public interface Listener {
    void onSmsSent(String card);
    void onFailed(String card);
    void onDismissed();
    void onSucceeded(String card);
  }

  public PaymentProcess(AppCompatActivity activity, OnlineCard card, Listener listener){
    this.activity = activity;
    consentModel = new ConsentViewmodel();
    this.card = card;
    // The text in inputField is what onClick passes to PaymentTask as the code for a paid card.
    dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_pass,null);
    inputField = (EditText) dialogView.findViewById(R.id.input_forget);
    sendAction = activity.getString(R.string.action_sms_send);
    deliverAction = activity.getString(R.string.action_sms_deliver);
    receiveAction = activity.getString(R.string.action_sms_receive);
    this.listener = listener;

    TextView forgetLinks = (TextView) dialogView.findViewById(R.id.text_forget);
    // Setting LinkMovementMethod makes the links in the HTML-rendered string clickable.
    forgetLinks.setText(Html.fromHtml(activity.getResources().getString(R.string.forgetpass_link)));
    forgetLinks.setMovementMethod(LinkMovementMethod.getInstance());
  }
  /**
   * The server is notified first, then the listener. The success path below uses the same order.
   */
  private void reportFailure(String card){
    new ApiClient(activity, ApiConfig.PAYMENT).reportPaymentFailure(card);
    listener.onFailed(card);
  }
  private void reportSuccess(String card){
    new ApiClient(activity, ApiConfig.PAYMENT).reportPaymentSuccess(card);
    listener.onSucceeded(card);

  }
  @Override
  public void confirmSMS(String confirmPhone, String confrimHousePhone, String confirmMsg, String confirmCode){
    this.confirmCode = confirmCode;
    dialogState = 2;
    new AlertDialog.Builder(activity)
      .setTitle(activity.getString(R.string.MSG_SMS_CONFIRM_TITLE))
      .setMessage(activity.getString(R.string.MSG_SMS_CONFIRM_MSG, confirmMsg))
      .setPositiveButton(activity.getString(R.string.ok), this)
      .setCancelable(false)
      .setNegativeButton(activity.getString(R.string.cancel), this)
      .show();
  }

  @Override
  public void createProgress(){
    // The dialog is kept in a field so dismisProgress can close it later.
    progressDialog = ProgressDialog.show(activity, "", activity.getString(R.string.onlinecard_progress));
  }

  public void sendSms(){
    progressDialog = ProgressDialog.show(activity, "", activity.getString(R.string.onlinecard_progress));
    String ACTION = activity.getString(R.string.action_sms_send);
    Intent intent = new Intent(ACTION);
    intent.putExtra("cardprice", card.price);
    intent.putExtra("confirmcode", confirmCode);
    PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, 0, intent, 0);

    final String DELIVERED = activity.getString(R.string.action_sms_deliver);
    Intent deliverData = new Intent(DELIVERED);
    intent.putExtra("cardprice", card.price);
    intent.putExtra("code", confirmCode);
    PendingIntent deliverIntent = PendingIntent.getBroadcast(activity, 0, deliverData, 0);
    String receiverphone = ApiClient.RECEIVER_PHONES.get(card.price);

    // watingSMS registers for sms_success and sms_fail before the timeout is armed, so a quick
    // result is not missed.
    watingSMS(card.id, card.name, confirmCode);
    SmsManager smsManager = SmsManager.getDefault();
    waiting = true;
    // waiting is set just before the 30000 ms post. The timeout then acts only if no result
    // cleared the flag in the meantime. The Handler runs on the calling thread's looper; onClick
    // calls this from a dialog click.
    new Handler().postDelayed(new PaymentTimeoutTask(this), 30000);
    new ApiClient(activity, ApiConfig.PAYMENT).reportSmsSent(card.id);
    listener.onSmsSent(card.id);
  }


  @Override
  public void dismisProgress(){
    // Clearing waiting here also disarms any pending PaymentTimeoutTask. The null check covers
    // calls made before any progress dialog exists.
    waiting = false;
    if(progressDialog != null) {
      progressDialog.dismiss();
    }
  }
  /**
   * Cards that are not subscribed always get the dialog. A subscribed card gets it only when its
   * expire_date is known and is either past or less than 30 days (2592000 s) away. For example, an
   * expiry 10 days ahead (864000 s) shows the dialog, while 40 days ahead returns early. A missing
   * row, or an expire_date of 0, also returns early.
   */
  public void checkSubscription(){
    Log.d("mymy payment ", String.valueOf(card.isSubscribed));
    if(card.isSubscribed){
      // check time limit
      long currentTime = System.currentTimeMillis() / 1000;
      // 30 days = 30*86400 seconds
      Cursor cursor = activity.getContentResolver().query(
        CardProvider.CARDS_URI,
        new String[]{
          "expire_date"
        },
        "card_id LIKE ?", new String[] {card.id}, "card_id asc limit 1");
      long expireDate = 0;
      boolean shouldSubscribe = true;
      if(cursor.moveToNext()) {
        expireDate = cursor.getLong(0);
      }
      if(expireDate != 0 && ((expireDate < currentTime) || ((expireDate-System.currentTimeMillis()/1000) < 2592000))){
        shouldSubscribe = true;
      } else {
        shouldSubscribe = false;
      }
      if(shouldSubscribe == false){
        return;
      }
    }
    String cname = card.name;
    String title = activity.getResources().getString(R.string.MSG_SUBSCRIBE_CONFIRM_WITH_PRICE, cname);
    String msg = AppUtils.getString(activity, R.string.MSG_SUBSCRIBE_CONFIRM_MSG);

    AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(title)
      .setCancelable(false)
      .setMessage(msg);
    // dialogState is set before show so the positive button goes to case 0 in onClick. The
    // negative button has a null listener, so pressing it never reaches onClick.
    dialogState = 1;
    builder.setPositiveButton(AppUtils.getString(activity, R.string.yes), this)
      .setNegativeButton(AppUtils.getString(activity, R.string.no), null)
      .show();
  }
  public void unregister(){
    // Context.unregisterReceiver throws IllegalArgumentException for a receiver that is not
    // registered. Clearing waiting here stops PaymentTimeoutTask from calling this a second time.
    activity.unregisterReceiver(this);
    waiting = false;
  }
  @Override
  public void loadSubscribeSuccess(String cardcode, String duration){
    // Refreshes the online-card views and asks for an expedited manual sync on the first account
    // of the app's type, if one exists. It then broadcasts the update action under the authority
    // category and reports success for cardcode.
    activity.getContentResolver().notifyChange(CardProvider.CARDS_ONLINE_URI,null);
    AccountManager manager = AccountManager.get(activity);
    Account[] accounts = manager.getAccountsByType(activity.getResources().getString(R.string.account_type));
    if(accounts.length > 0){
      Bundle bundle = new Bundle();
      bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
      bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
      ContentResolver.requestSync(accounts[0],
        activity.getResources().getString(R.string.account_authority),
        bundle);
    }
    Intent activityIntent = new Intent();
    activityIntent.setAction(activity.getString(R.string.action_update_online));
    activityIntent.addCategory(activity.getString(R.string.account_authority));
    activity.sendBroadcast(activityIntent);
    reportSuccess(cardcode);
  }

  @Override
  public void onClick(View view) {
    if(listener != null){
      listener.onDismissed();
    }
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    // For a send result, RESULT_OK does nothing and waits for the delivery or reply. Each listed
    // error shows its alert, unregisters, reports failure and dismisses the progress. Any other
    // code is ignored.
    if(action.contentEquals(sendAction)){
      switch (getResultCode())
      {
      case Activity.RESULT_OK:
        break;
      case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
        AppUtils.showAlert(activity.getString(R.string.alert_sms_generic_failure), activity);
        activity.unregisterReceiver(this);
        reportFailure(card.id);
        dismisProgress();
        break;
      case SmsManager.RESULT_ERROR_RADIO_OFF:
        AppUtils.showAlert(activity.getString(R.string.alert_sms_radio_off), activity);
        activity.unregisterReceiver(this);
        reportFailure(card.id);
        dismisProgress();
        break;
      case SmsManager.RESULT_ERROR_NULL_PDU:
        AppUtils.showAlert(activity.getString(R.string.alert_sms_null_pdu), activity);
        activity.unregisterReceiver(this);
        reportFailure(card.id);
        dismisProgress();
        break;
      case SmsManager.RESULT_ERROR_NO_SERVICE:
        AppUtils.showAlert(activity.getString(R.string.alert_sms_no_service), activity);
        activity.unregisterReceiver(this);
        reportFailure(card.id);
        dismisProgress();
        break;
      }
    } else if(action.contentEquals(deliverAction)){
      switch(getResultCode()){
      case Activity.RESULT_OK:
        // A successful delivery is reported to the server with reportSmsSent, the same call
        // sendSms makes.
        new ApiClient(activity, ApiConfig.PAYMENT).reportSmsSent(card.id);
        break;
      case Activity.RESULT_CANCELED:
        AppUtils.showAlert(activity.getString(R.string.alert_sms_not_deliver), activity);
        activity.unregisterReceiver(this);
        reportFailure(card.id);
        dismisProgress();
        break;
      }
    } else if(action.contentEquals(receiveAction)){
      Bundle bundle = intent.getExtras();
      // Only the first PDU is parsed, so a multipart message is judged by its first segment alone.
      // Success is declared when the originating address contains either of two fixed sender
      // markers; any other sender is ignored.
      Object[] pdusObj = (Object[])bundle.get("pdus");
      SmsMessage msg = SmsMessage.createFromPdu((byte[])pdusObj[0]);
      Log.d("mymy smsmsg", msg.getMessageBody() + ";" + msg.getDisplayOriginatingAddress());
      if(msg.getDisplayOriginatingAddress().contains("12345")){
        Log.d("mymy sms broadcast","yoyo:");
        unregister();
        dismisProgress();
        AppUtils.showAlert(activity.getString(R.string.alert_success_payment, card.price), activity);
        reportSuccess(card.id);
      } else if(msg.getDisplayOriginatingAddress().contains("Easy2Pay")){
        Log.d("mymy sms broadcast","yoyo:");
        unregister();
        dismisProgress();
        AppUtils.showAlert(activity.getString(R.string.alert_success_payment, card.price), activity);
        reportSuccess(card.id);
      }
    } else if(action.contentEquals("sms_success")){
      Log.d("mymy gcm ", "show success");
      unregister();
      dismisProgress();
      AppUtils.showAlert(activity.getString(R.string.alert_success_payment, card.price), activity);
      reportSuccess(card.id);
    } else if(action.contentEquals("sms_fail")){
      // On failure the server and listener are notified before the alert is shown.
      unregister();
      dismisProgress();
      reportFailure(card.id);
      AppUtils.showAlert(activity.getString(R.string.alert_sms_waiting_ignore), activity);
    }
  }

  @Override
  public void showConsent(final String mode){
    // The observer is tied to the activity's lifecycle. A response of 1 calls loadSubscribeSuccess
    // with mode as the card code. A null, 0 or any other value is ignored. ConsentActivity is
    // started after the observer is in place, so its answer is caught.
    dismisProgress();
    consentModel.setModeSubscrib(mode);
    consentModel.getResponse().observe(activity, new Observer<Integer>() {
      @Override
      public void onChanged(@Nullable Integer integer) {
        if(integer == null){
          return;
        }
        switch(integer){
          case 1:
            loadSubscribeSuccess(mode, "");
            break;
          case 0:
          default:
            break;
        }

      }
    });
    Intent intent = new Intent(activity, ConsentActivity.class);
    activity.startActivity(intent);
  }
  @Override
  public void watingSMS(String cardid, String cardname, String confirmCode){
    // The filter carries the account_authority category, and RECEIVER_NOT_EXPORTED limits delivery
    // to broadcasts that can reach a non-exported receiver.
    IntentFilter filter = new IntentFilter();
    filter.addAction("sms_success");
    filter.addAction("sms_fail");
    filter.setPriority(Integer.MAX_VALUE);
    filter.addCategory(activity.getString(R.string.account_authority));
    ContextCompat.registerReceiver(activity, this, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // For example, dialogState 1 maps to case 0 (the subscribe confirmation) and dialogState 2
    // maps to case 1 (the SMS confirmation).
    switch(dialogState - 1){
    case 1:
      dismisProgress();
      if(which == DialogInterface.BUTTON_POSITIVE){
        // The receiver is registered for send and delivery results before sendSms runs, so their
        // callbacks reach onReceive.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(deliverAction);
        intentFilter.addAction(sendAction);
        ContextCompat.registerReceiver(activity, this, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        if (activity.checkSelfPermission(Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED &&
          activity.checkSelfPermission(Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_GRANTED) {
          sendSms();
        } else {
          // Both branches request the permissions with code 1237. In either case nothing is sent
          // from here: sendSms runs only when both permissions are already granted.
          if (activity.shouldShowRequestPermissionRationale(Manifest.permission.SEND_SMS)
            && activity.shouldShowRequestPermissionRationale(Manifest.permission.RECEIVE_SMS)) {
            AppUtils.showToast("For purchase card please allow sms permission", activity);
            activity.requestPermissions(new String[] {Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS}, 1237);
          } else {
            activity.requestPermissions(new String[] {Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS}, 1237);
          }
        }
      }
      break;
    case 0:
      if(which == DialogInterface.BUTTON_POSITIVE) {
        // A free card (price 0) runs PaymentTask with a null code and skips reading the input
        // field.
        if(card.price == 0){
          // for free card
          new PaymentTask(activity, card.id, card.name, String.valueOf(card.price), null, PaymentProcess.this).execute(0);
          return;
        }
        String code = inputField.getText().toString();
        new PaymentTask(activity, card.id, card.name, String.valueOf(card.price), code, PaymentProcess.this).execute(0);

      } else {
        dismisProgress();
      }
      break;
    }

  }

}
