/*
 * Has the same shape as CreditsLoadTask. Progress is shown before the call, and the credit's
 * transactions and amount are fetched off the main thread for cardId and cdid. Afterwards progress
 * is dismissed before the listener gets either the list and amount or the server's code and
 * message. The arguments passed to execute are unused.
 */
package app.task;

import android.content.Context;
import android.os.AsyncTask;

import com.synera.cards.client.models.CreditTransaction;
import com.synera.cards.client.models.CreditsTransactionResponse;

import java.util.ArrayList;

import app.support.ApiClient;
import app.support.ApiConfig;

/**
 * Loads one credit's amount and transactions on a card.
 */
public class TransactionsLoadTask extends AsyncTask<Integer, Integer, CreditsTransactionResponse> {

    public interface TransactionsLoadListener {
        void createProgress();
        void dismisProgress();
        /**
         * code 252: the account is not a member of the card.
         */
        void onLoadError(int code, String msg);
        void onTransactionsLoaded(ArrayList<CreditTransaction> transactions, Double amount);
    }

    private final Context context;
    private final String cardId;
    /**
     * Sent to the API as given, next to cardId, to pick the credit on that card.
     */
    private final String cdid;
    private final TransactionsLoadListener listener;

    public TransactionsLoadTask(Context context, String cardId, String cdid, TransactionsLoadListener listener) {
        this.context = context.getApplicationContext();
        this.cardId = cardId;
        this.cdid = cdid;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        listener.createProgress();
    }

    @Override
    protected CreditsTransactionResponse doInBackground(Integer... params) {
        return new ApiClient(context, ApiConfig.apiUrl).getCreditTransactions(cardId, cdid);
    }

    @Override
    protected void onPostExecute(CreditsTransactionResponse response) {
        // Dismissal comes first in both branches, so the progress never outlives the call.
        listener.dismisProgress();
        if (response.status) {
            listener.onTransactionsLoaded(response.transactions, response.amount);
        } else {
            listener.onLoadError(response.code, response.msg);
        }
    }
}
