/*
 * Receives Firebase push messages and turns them into card notifications, in-app broadcasts and
 * server calls. onMessageReceived logs the data payload, then dispatches on its "command" value.
 * Most branches build an Intent for a target screen and show it through AppUtils only when
 * isNotificationEnabled allows it for that card; others sync or cancel subscriptions through
 * ApiClient or broadcast refresh actions such as "updatepoint". A message with no "command" key
 * falls back to its notification payload. The "store" command starts a CardFeedFetchTask with this
 * service passed in, and onCardFetched builds the notification for a fetched card.
 */
package com.synera.cards.client.services;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.synera.cards.client.BookingActivity;
import com.synera.cards.client.CardHomeActivity;
import com.synera.cards.client.InformationActivity;
import com.synera.cards.client.MycardsActivity;
import com.synera.cards.client.TestCommentActivity;
import com.synera.cards.client.UpdateActivity;
import com.synera.cards.client.WebActivity;
import com.synera.cards.client.models.OnlineCard;
import com.synera.cards.client.models.ResultResponse;
import com.synera.cards.client.newhome.HelpdeskList;
import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.client.receiver.PaymentReceiver;
import com.synera.cards.shwepalin.R;

import java.util.Locale;
import java.util.Map;

import app.feed.HelpDeskFragment;

import tasks.CardEvents;
import tasks.CardFeedFetchTask;

import app.support.AppUtils;
import app.support.ApiConfig;
import app.support.ApiClient;

public class FcmListenerService extends FirebaseMessagingService implements CardEvents.CardEventListener, CardFeedFetchTask.StoreTaskListener {
    private String tag="mymy intent gcm";

    /**
     * Decides whether a message for cardId may produce a notification. The id is first put in "OL"
     * form, so "123" and "OL123" are treated alike. A single-card app refuses any card other than
     * the current one. Then the card row's "mnoti" column decides: 0 defers to "noti" (1 is on,
     * anything else off), 2 forces on, and any other value forces off. For example, mnoti=0 with
     * noti=0 gives false. With no matching row, the default true stands.
     */
    private boolean isNotificationEnabled(String cardId) {
        if(!cardId.startsWith("OL"))cardId="OL"+cardId;

        String currentId= AppUtils.getCurrentCardId(this);
        Log.d("mymy current id",currentId+";");
        if(AppUtils.isSingleCardApp(getApplicationContext())&&(currentId==null||!currentId.contentEquals(cardId))){
            return false;
        }

        boolean isNoti= true;
        try{

            ContentResolver crl=getContentResolver();
            Cursor c=crl.query(CardProvider.CARDS_URI,new String[]{"noti","mnoti"},"card_id like ? ",new String[]{cardId},null);

            // Only the first matching row is read; column 0 is "noti" and column 1 is "mnoti", in
            // projection order.
            if(c!=null&&c.moveToFirst()){
                if(c.getInt(1)==0){
                    if(c.getInt(0)==1){
                        isNoti=true;
                    }else{
                        isNoti=false;
                    }
                }else if(c.getInt(1)==2){
                    isNoti=true;
                }else{
                    isNoti=false;
                }
            }
            if(c!=null) c.close();

        }catch (Exception ex){
            // notifications stay enabled when the lookup fails
        }

        // Both the per-card setting and a signed-in account are needed, so a card with
        // notifications switched on still gets false when no token is stored.
        if(isNoti&&hasAccountToken(cardId)){
            return true;

        }

        return false;
    }

    /**
     * Returns true only when the first account of this app's account type carries a "token"
     * user-data value. Any further accounts are never looked at, and having no account gives
     * false. The single-card check is repeated here, so it also applies when use_point_confirm
     * calls this directly without isNotificationEnabled.
     */
    private boolean hasAccountToken(String cardId){
        String currentId= AppUtils.getCurrentCardId(this);
        Log.d("mymy current id",currentId+";");
        if(AppUtils.isSingleCardApp(getApplicationContext())&&(currentId==null||!currentId.contentEquals(cardId))){
            return false;
        }
        AccountManager am = AccountManager.get(this);
        Account[] accounts = am.getAccountsByType(getResources().getString(R.string.account_type));
        boolean hasAccount=false;

        if(accounts.length>0){
            Account account = accounts[0];
            if(account!=null&&am.getUserData(account, "token") != null){
                hasAccount=true;
            }

        }
        return hasAccount;
    }

    /**
     * Shows a notice that opens MycardsActivity, with CardHomeActivity passed to AppUtils as the
     * parent class. It is used for failed payments and for the "magic" command.
     */
    private void notifyMyCards(String msg,String cardid){
        Intent intent= new Intent(this, MycardsActivity.class);

        AppUtils.showCardNotification(this,cardid,msg,intent, CardHomeActivity.class);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {



            // The raw Map is used untyped, so every value is cast to String where it is read; a
            // value of another type would throw ClassCastException.
            Map data = message.getData();
        if(data!=null){
            // Logs every pair on one line, e.g. " msg => Hi; id => 5; }", so a whole payload can
            // be inspected in the log.
            StringBuilder sb = new StringBuilder();
            for (Object key : data.keySet()) {
                sb.append(" ").append(key).append(" => ").append(data.get(key)).append(";");
            }
            sb.append(" }");
            Log.d("mymy gcm receive",sb.toString());
        }

            if(data!=null){
            String msg = (String) data.get("msg");
            Log.i(tag,"Received: " + msg);
            }
            // Only data messages with a "command" key reach this dispatcher. A key that is present
            // but null does nothing, and it does not fall through to the notification branch
            // below.
            if( data!=null&&data.containsKey("command")){
                String command=(String)data.get("command");
                if(command!=null){
                    Log.d("mymy gcm command",command);
                    if(command.contentEquals("subscribecard")){

                        // Cancels the PaymentReceiver alarm. A PendingIntent with the same request
                        // code 0 and an equal Intent matches the scheduled one, and it is
                        // cancelled whether the payment succeeded or failed.
                        PendingIntent sender = PendingIntent.getBroadcast(FcmListenerService.this, 0, new Intent(FcmListenerService.this, PaymentReceiver.class), 0);
                        AlarmManager am = (AlarmManager) FcmListenerService.this.getSystemService(ALARM_SERVICE);
                        am.cancel(sender);

                        String msg=(String)data.get("msg");
                        String id=(String)data.get("id");
                        String code=(String)data.get("code");
                        // Any status other than "OK" takes the failure path; "status" has to be
                        // present, since contentEquals is called on it.
                        if(((String)data.get("status")).contentEquals("OK")){
                            Log.d("mymy sms broadcast","yoyo:"+id);
                            ApiClient api=new ApiClient(FcmListenerService.this, ApiConfig.PRIMARY);
                            // Loads the card in "OL" form and then reads its row from the
                            // online-cards table. The cursor stays open across the sync calls
                            // below and is read only when the notice is built.
                            api.loadOnlineCard("OL"+id);
                            Cursor cursor=getContentResolver().query(CardProvider.CARDS_ONLINE_URI,new String[]{"name","created","expired","price"},"_id LIKE ?",new String[]{"OL"+id},null);

                            api.syncCards();

                            // Pages through card data: each syncCardBatch call returns how many
                            // items it synced, and j advances by that count. A full page of 10 or
                            // more asks for another, so results of 10, 10 and 4 leave j at 24 and
                            // stop the loop. The loop runs only when getCardIds returned at least
                            // one id.
                            String[] ids=api.getCardIds();
                            if(ids!=null&&ids.length>0){
                                int batchSize=10;
                                int j=0;

                                // keep fetching while full batches come back
                                while(batchSize>=10){
                                    String afterIds="0";

                                    batchSize=api.syncCardBatch(afterIds,j);
                                    j+=batchSize;
                                }

                            }

                            // The subscription is recorded after the sync. The waiting screen is
                            // then told to dismiss its progress with msg and receives the payment
                            // code under "sms_success".
                            api.subscribeCard(id);

                            AppUtils.broadcastMessage(this,"progress_demiss",msg);
                            AppUtils.broadcastMessage(this,"sms_success",code);

                            // Column indexes follow the projection: 0 is name, 2 is expired (read
                            // as int seconds for formatDate) and 3 is price. The period shown runs
                            // from now, taken as Unix seconds, to the expiry, formatted in the
                            // device locale.
                            if(cursor!=null&&cursor.moveToNext()){
                                Configuration config= getResources().getConfiguration();
                                Locale locale = config.locale;

                                StringBuilder notiMessage=new StringBuilder();

                                notiMessage.append("แจ้งชำระเงินทาง SMS ค่าสมาชิก Acme Pass: ").append(cursor.getString(0)).append(" (").append(AppUtils.formatDate((int)(System.currentTimeMillis()/1000),locale)).append(" - ").append(AppUtils.formatDate(cursor.getInt(2),locale)).append(") ").append(cursor.getString(3)).append(" บาท ");

                                String cardId="OL"+id;

                                Intent intent=new Intent(this, InformationActivity.class);
                                Log.d("mymy noti cardId",cardId);
                                Log.d("mymy noti msg",notiMessage.toString());
                                intent.putExtra("cardid",cardId);

                                // The bare id is passed as the notification's card id, while the
                                // intent extra carries the "OL" form.
                                AppUtils.showCardNotification(this,id,notiMessage.toString(),intent, InformationActivity.class);


                            }
                            if(cursor!=null) cursor.close();

                        }else{

                            Log.d("mymy sms broadcast","yoyo:"+id);
                            // Failure path: the subscription is cancelled through the SECONDARY
                            // endpoint, a failure notice opens the card list, and the waiting
                            // screen receives "sms_fail" with the code.
                            ApiClient api=new ApiClient(FcmListenerService.this, ApiConfig.SECONDARY);
                            api.cancelSubscription(id);

                            notifyMyCards("payment: "+id+" Failed",id);
                            AppUtils.broadcastMessage(this,"progress_demiss",msg);
                            AppUtils.broadcastMessage(this,"sms_fail",code);
                        }

                    }else if(command.contentEquals("ignoresubscribe")){
                        // Same as the subscribecard failure path, but with no "sms_fail"
                        // broadcast.
                        String msg=(String)data.get("msg");
                        String id=(String)data.get("id");
                        Log.d("mymy sms broadcast","yoyo:"+id);
                        ApiClient api=new ApiClient(FcmListenerService.this, ApiConfig.SECONDARY);
                        api.cancelSubscription(id);
                        notifyMyCards("payment: "+id+" Failed",id);
                        AppUtils.broadcastMessage(this,"progress_demiss",msg);

                    }
                    else if(command.contentEquals("alert")){
                        String msg=(String)data.get("msg");
                        String id=(String)data.get("id");
                        // Opens the card's information screen with "flag" true, and only when
                        // notifications are enabled for the card.
                        if(isNotificationEnabled(id)) {
                            Intent intent = new Intent(this, InformationActivity.class);
                            intent.putExtra("cardid", id);
                            intent.putExtra("flag", true);

                            AppUtils.showCardNotification(this, id, msg, intent, InformationActivity.class);
                        }
                    }
                    else if(command.contentEquals("helpdesk")){
                        String msg=(String)data.get("msg");
                        String id=(String)data.get("id");
                        ApiClient apiClient = new ApiClient(this,ApiConfig.SECONDARY);
                        // The status update and the "updatehelpdesk" broadcast happen whether or
                        // not notifications are enabled; only the notice itself is gated.
                        apiClient.updateHelpdeskStatus(id,0);

                        AppUtils.broadcastMessage(this,"updatehelpdesk",msg);

                        if(isNotificationEnabled(id)) {
                            Intent intent = new Intent(this, HelpdeskList.class);
                            intent.putExtra("card_id", id);

                            AppUtils.showCardNotification(this, id, msg, intent, CardHomeActivity.class);
                        }
                        // Runs for every helpdesk message, whether or not a notice was shown.
                        HelpDeskFragment.clearInstance();
                    }
                    else if(command.contentEquals("magic")){
                        notifyMyCards("Alert tester@mail.example here!","");
                    }
                    else if(command.contentEquals("feed")){
                        // The feed refresh runs first and unconditionally, while the
                        // "updatecoupon" broadcast goes out only together with the notice.
                        // extra.view is 7 for feed messages.
                        new ApiClient(this,ApiConfig.SECONDARY).refreshFeed();

                        String msg=(String)data.get("msg");
                        String id=(String)data.get("id");
                        Intent intent = new Intent(this, WebActivity.class);
                        intent.putExtra("extra.id", id);
                        intent.putExtra("extra.view", 7);

                        if(isNotificationEnabled(id)) {
                            AppUtils.showCardNotification(this, id, msg, intent, WebActivity.class);
                            AppUtils.broadcastAction(this,"updatecoupon");
                        }
                    }
                    else if(command.contentEquals("credits")){
                        // Credit messages open WebActivity with view 6 and the object id as
                        // detail. The "updatecredit" broadcast below is sent even when the notice
                        // is suppressed.
                        String msg=(String)data.get("msg");
                        String id=(String)data.get("id");
                        String objid=(String)data.get("obj_id");
                        if(isNotificationEnabled(id)) {
                            Intent intent = new Intent(this, WebActivity.class);
                            intent.putExtra("extra.id", id);
                            intent.putExtra("extra.view", 6);
                            intent.putExtra("extra.detail_id", objid);

                            AppUtils.showCardNotification(this, id, msg, intent, WebActivity.class);
                        }
                        AppUtils.broadcastAction(this,"updatecredit");
                    }
                    else if(command.contentEquals("level")){
                        // Handled the same way as "alert": the information screen opens with
                        // "flag" true.
                        String msg=(String)data.get("msg");
                        String id=(String)data.get("id");

                        if(isNotificationEnabled(id)) {
                            Intent intent = new Intent(this, InformationActivity.class);
                            intent.putExtra("cardid", id);
                            intent.putExtra("flag", true);

                            AppUtils.showCardNotification(this, id, msg, intent, InformationActivity.class);
                        }
                    }
                    else if(command.contentEquals("got_point")||command.contentEquals("point")){
                        // Both command names are handled alike: WebActivity view 4 with
                        // CardHomeActivity as parent, and an "updatepoint" broadcast that is
                        // always sent.
                        String msg=(String)data.get("msg");
                        String id=(String)data.get("id");

                        if(isNotificationEnabled(id)) {
                            Intent intent = new Intent(this, WebActivity.class);
                            intent.putExtra("extra.id", id);
                            intent.putExtra("extra.view", 4);
                            AppUtils.showCardNotification(this, id, msg, intent, CardHomeActivity.class);
                        }

                        AppUtils.broadcastAction(this,"updatepoint");
                    }
                    else if(command.contentEquals("use_point_confirm")) {
                        // Point-use confirmation shows no notice. The "confirm_point" broadcast
                        // with point and remark always goes out, limited by category to receivers
                        // that match the account_authority string. WebActivity is then started
                        // directly only when an account token exists for the card.
                        String uuid= ApiClient.getUuid(this);
                        Log.d("mymy uuid myuuid",uuid);

                        String tid=(String)data.get("tid");
                        String id=(String)data.get("id");
                        String point=(String)data.get("point");
                        String remark=(String)data.get("remark");
                        // replace removes every "OL", not just a leading one. WebActivity receives
                        // the bare id here, hasAccountToken the "OL" form of the current card id.
                        id=id.replace("OL","");
                        Intent intent = new Intent(this, WebActivity.class);
                        intent.putExtra("extra.id",id);
                        // A Service has no task of its own, so starting an activity from it needs
                        // FLAG_ACTIVITY_NEW_TASK.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        Intent closeIntent=new Intent();
                        closeIntent.setAction("confirm_point");
                        closeIntent.putExtra("point",point);
                        closeIntent.putExtra("remark",remark);
                        closeIntent.addCategory(getString(R.string.account_authority));

                        Log.d("mymy send action","confirm_point;"+getString(R.string.account_authority));
                        sendBroadcast(closeIntent);

                        if(hasAccountToken("OL"+id))
                            startActivity(intent);


                    }else if(command.contentEquals("used_point")){
                        // Like "point", except that msg is read only inside the gate.
                        String id=(String)data.get("id");
                        if(isNotificationEnabled(id)) {
                            String msg=(String)data.get("msg");
                            Intent intent = new Intent(this, WebActivity.class);
                            intent.putExtra("extra.id", id);
                            intent.putExtra("extra.view", 4);

                            AppUtils.showCardNotification(this, id, msg, intent, CardHomeActivity.class);
                        }
                        AppUtils.broadcastAction(this,"updatepoint");



                    }else if(command.contentEquals("booking")){
                        String id=(String)data.get("id");
                        String objid=(String)data.get("obj_id");

                        // Here "OL" is stripped after the check, so isNotificationEnabled sees the
                        // raw id, which it normalizes itself. WebActivity (view 1) and the notice
                        // then get the bare id, with BookingActivity as parent.
                        if(isNotificationEnabled(id)) {
                            id = id.replace("OL", "");
                            Intent intent = new Intent(this, WebActivity.class);
                            intent.putExtra("extra.view", 1);
                            intent.putExtra("extra.detail_id", objid);
                            intent.putExtra("extra.id",id);
                            AppUtils.showCardNotification(this, id, (String) data.get("msg"), intent, BookingActivity.class);
                        }
                    }
                    else if(command.contentEquals("use_point_cancel")){
                        // Cancellation only forwards the transaction id as "dismiss_point";
                        // nothing is shown.
                        AppUtils.broadcastMessage(this,"dismiss_point",(String) data.get("tid"));
                    }else if(command.contentEquals("subscribe_by_merchant")){

                        // Subscribes first and then syncs, with no notice; subscribecard does
                        // these in the other order.
                        ApiClient api=new ApiClient(FcmListenerService.this, ApiConfig.PRIMARY);
                        api.subscribeCard((String)data.get("id"));

                        api.syncCards();
                    }

                    else if(command.contentEquals("shop_order")){
                        String id=(String)data.get("id");
                        String objid=(String)data.get("obj_id");
                        // Stripping "OL" before the check still works, because
                        // isNotificationEnabled adds it back: "OL55" becomes "55" and is checked
                        // as "OL55". View 3 is used for shop orders.
                        id=id.replace("OL","");

                        Intent intent = new Intent(this, WebActivity.class);
                        intent.putExtra("extra.view", 3);
                        intent.putExtra("extra.detail_id", objid);
                        intent.putExtra("extra.id",id);

                        String msg=(String)data.get("msg");

                        if(isNotificationEnabled(id))
                            AppUtils.showCardNotification(this, id, msg, intent, WebActivity.class);


                    }else if(command.contentEquals("use_coupon")){
                        // nothing to do for this command
                    }else if(command.contentEquals("store")){

                        // Starts an asynchronous fetch for the card given by obj_id, passing this
                        // service and msg to the task. No notice is shown here.
                        final String objId =(String)data.get("obj_id");
                        String msg=(String)data.get("msg");

                        CardFeedFetchTask updateTask = new CardFeedFetchTask(this, objId,true, msg);
                        updateTask.execute(0);
                    }else if(command.contentEquals("post")){
                        String id=(String)data.get("id");
                        String msg=(String)data.get("msg");
                        String pid=(String)data.get("pid");

                        // Opens TestCommentActivity for post pid, with an empty card name and
                        // "showkeyarg" true.
                        if(isNotificationEnabled(id)) {

                            Intent notificationIntent = new Intent(this, TestCommentActivity.class);
                            notificationIntent.putExtra("pid", pid);
                            notificationIntent.putExtra("cardname", "");
                            notificationIntent.putExtra("showkeyarg", true);
                            notificationIntent.putExtra("cardid", id);

                            AppUtils.showCardNotification(this, id, msg, notificationIntent, CardHomeActivity.class);
                        }
                    }else if(command.contentEquals("coupon")){
                        String id=(String)data.get("id");
                        String objid=(String)data.get("obj_id");
                        // Same pattern as shop_order, using view 2 for coupons.
                        id=id.replace("OL","");

                        Intent intent = new Intent(this, WebActivity.class);
                        intent.putExtra("extra.view", 2);
                        intent.putExtra("extra.detail_id", objid);
                        intent.putExtra("extra.id",id);

                        String msg=(String)data.get("msg");

                        if(isNotificationEnabled(id))
                            AppUtils.showCardNotification(this, id, msg, intent, WebActivity.class);
                    }else if(command.contentEquals("news")){
                        String msg=(String)data.get("msg");

                        // An app-wide notice with no card id, so no per-card gate applies.
                        Intent intent= new Intent(this, UpdateActivity.class);
                        AppUtils.showAppNotification(this,null,msg,intent, UpdateActivity.class,null,null);

                    }else if(command.contentEquals("link")){

                        String msg=(String)data.get("msg");
                        String title=(String)data.get("title");
                        String link=(String)data.get("link");

                        // ACTION_VIEW with the link URL lets any app that handles that URL open
                        // it.
                        Intent intent=  new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(link));

                        AppUtils.showLinkNotification(this,null,msg,title,intent,null);

                    }
                }


            }else if(message.getNotification()!=null) {
                // Fallback for messages without a "command" key. The notification's image URL
                // wins, then a "link" data value, then a "url" value; with none of them the notice
                // carries no intent.
                RemoteMessage.Notification notification= message.getNotification();

                String title=notification.getTitle();
                String body=notification.getBody();

                Uri imageUrl=notification.getImageUrl();

                if(imageUrl!=null){
                    Intent intent=  new Intent(Intent.ACTION_VIEW);
                    intent.setData(imageUrl);

                    AppUtils.showLinkNotification(this,null,body,title,intent,null);
                }else if(data.containsKey("link")){

                    Intent intent=  new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse((String) data.get("link")));

                    AppUtils.showLinkNotification(this,null,body,title,intent,null);

                }else if(data.containsKey("url")){

                    Intent intent=  new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse((String) data.get("url")));

                    AppUtils.showLinkNotification(this,null,body,title,intent,null);
                }else{
                    AppUtils.showLinkNotification(this,null,body,title,null,null);
                }

            }

    }

    /**
     * held picks the destination: CardHomeActivity at tab 9, or else InformationActivity with
     * success passed as "flag".
     */
    @Override
    public void onCardFetched(String cardId, boolean held, boolean success, String msg, OnlineCard onlineCard) {

        // A fetched card must pass the same per-card gate as a pushed message.
        if (isNotificationEnabled(cardId)) {

            if (held) {
                Intent intent = new Intent(this, CardHomeActivity.class);
                intent.putExtra("card_id", cardId);
                intent.putExtra("tab_id", 9);
                intent.putExtra("onlinestatus", onlineCard.onlineStatus);

                AppUtils.showCardNotification(this, cardId, msg, intent, CardHomeActivity.class);

            } else {
                Intent intent = new Intent(this, InformationActivity.class);
                intent.putExtra("cardid", cardId);
                intent.putExtra("flag", success);
                // onlineCard may be null on this path; the status extra is then left out.
                if (onlineCard != null)
                    intent.putExtra("onlinestatus", onlineCard.onlineStatus);

                AppUtils.showCardNotification(this, cardId, msg, intent, CardHomeActivity.class);
            }
        }
    }

    @Override
    public void onAllFinished() {
    }

    @Override
    public void onCardResult(String cardId, String cardName, ResultResponse response) {
    }

    @Override
    public void onProgressUpdate(Bundle progress) {
    }

    @Override
    public void createProgress() {
    }

    @Override
    public void dismisProgress() {
    }

    @Override
    public void onPostExecute(Object result) {
        Bundle bundle=(Bundle)result;
    }

    @Override
    public void onAttatchAgain() {
    }

    @Override
    public void onCancelled() {
    }

    @Override
    public void onPreExecute() {
    }
}
