/*
 * Calls tryProduct in the background, then on the main thread unpacks the returned bundle into the
 * listener's single callback. There is no progress hook and no separate error path: every answer,
 * success or not, goes through openLongRoute, with status telling the two apart.
 */
package app.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.synera.cards.client.models.Order;

import java.util.ArrayList;

import app.support.ApiClient;
import app.support.ApiConfig;

/**
 * Asks the server to try a product of the card, and hands the answer to the listener.
 */
public class OrderTryTask extends AsyncTask<Integer, Void, Bundle> {

    public interface OrderTryListener {
        /**
         * status and msg are the server's answer; product is the tried one, at position among
         * the card's products to try.
         */
        void openLongRoute(boolean status, String msg, Order product, ArrayList<Order> products, int position);
    }

    private final Context context;
    private final OrderTryListener listener;
    private final String cardId;
    private final String productId;

    public OrderTryTask(Context context, OrderTryListener listener, String cardId, String productId) {
        // Keeps the application context, not the caller's, for the background call.
        this.context = context.getApplicationContext();
        this.listener = listener;
        this.cardId = cardId;
        this.productId = productId;
    }

    @Override
    protected Bundle doInBackground(Integer... params) {
        return new ApiClient(context, ApiConfig.apiUrl).tryProduct(cardId, productId);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onPostExecute(Bundle result) {
        // Keys absent from the bundle arrive as false, null or 0. The product and list come back
        // as Serializable, so the generic cast cannot be checked and the warning is suppressed.
        listener.openLongRoute(result.getBoolean("status"), result.getString("msg"),
                (Order) result.getSerializable("product"), (ArrayList<Order>) result.getSerializable("products"),
                result.getInt("position"));
    }
}
