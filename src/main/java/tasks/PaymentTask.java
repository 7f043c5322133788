/*
 * An AsyncTask that subscribes to a card through the payment endpoint and routes the answer to the
 * listener. onPreExecute builds the form from the listener's extra fields, a description and the
 * price, then shows progress. doInBackground sends the form with the card id and code and syncs
 * the cards on success. onPostExecute hides progress and makes exactly one listener call, chosen
 * by status and mode.
 */
package tasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;

import app.support.ApiClient;
import app.support.ApiConfig;
import app.support.AppUtils;

/**
 * Subscribes the account to a card through the server. A free card is held at once; a paid card
 * gets an order, which the listener has the user confirm with the code sent by SMS. Without the
 * account's privacy consent, the listener asks for it first.
 */
public class PaymentTask extends AsyncTask<Integer, Void, Bundle> {

    public interface PaymentListener {
        void confirmSMS(String orderId, String transactionId, String amount, String session);
        void watingSMS(String orderId, String transactionId, String session);
        void showConsent(String cardId);
        void loadSubscribeSuccess(String cardId, String result);
        void createProgress();
        void dismisProgress();

        /**
         * Extra form fields sent with the request, or null.
         */
        default Bundle getPaymentParams() {
            return null;
        }

        /**
         * What the order is for; the card's name when null.
         */
        default String getDescription() {
            return null;
        }

        default void onPaymentFailed(String orderId, String message) {
        }
    }

    private final Activity activity;
    private final String cardId;
    private final String cardName;
    private final String price;
    private final String code;
    private final PaymentListener listener;
    /**
     * The form is built on the main thread before the task runs and is only read in
     * doInBackground.
     */
    private Bundle params;

    public PaymentTask(Activity activity, String cardId, String cardName, String price, String code,
                       PaymentListener listener) {
        this.activity = activity;
        this.cardId = cardId;
        this.cardName = cardName;
        this.price = price;
        this.code = code;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        // The listener's bundle is copied, so the description and price added here do not change
        // it. getPaymentParams is called twice, once for the null check and once for the copy.
        params = listener.getPaymentParams() == null ? new Bundle() : new Bundle(listener.getPaymentParams());
        String description = listener.getDescription();
        // Example: with no description from the listener, a card named Gold is ordered as "Gold".
        params.putString("description", description != null ? description : cardName);
        params.putString("price", price);
        listener.createProgress();
    }

    @Override
    protected Bundle doInBackground(Integer... ignored) {
        ApiClient api = new ApiClient(activity, ApiConfig.PAYMENT);
        Bundle result = api.subscribeCard(cardId, code, params);
        if (result.getBoolean("status")) {
            // Syncing on the background thread updates the local card list before
            // loadSubscribeSuccess runs.
            api.syncCards();
        }
        return result;
    }

    @Override
    protected void onPostExecute(Bundle result) {
        listener.dismisProgress();
        // Status is checked before mode. A missing or unknown mode falls to the last branch, which
        // tells the listener and also shows the server's message.
        if (result.getBoolean("status")) {
            listener.loadSubscribeSuccess(cardId, result.getString("msg"));
        } else if ("confirm".equals(result.getString("mode"))) {
            listener.confirmSMS(result.getString("order_id"), result.getString("transaction_id"),
                    result.getString("amount"), result.getString("session"));
        } else if ("consent".equals(result.getString("mode"))) {
            listener.showConsent(cardId);
        } else {
            listener.onPaymentFailed(result.getString("order_id"), result.getString("msg"));
            AppUtils.showMessage(result.getString("msg"), activity);
        }
    }
}
