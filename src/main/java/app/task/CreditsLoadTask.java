/*
 * Runs as an AsyncTask. onPreExecute shows progress on the main thread, doInBackground makes the
 * credits call, and onPostExecute hides progress and then reports either the credits or the
 * server's code and message. The arguments passed to execute are never read.
 */
package app.task;

import android.content.Context;
import android.os.AsyncTask;

import com.synera.cards.client.models.Credit;
import com.synera.cards.client.models.CreditResponse;

import java.util.ArrayList;

import app.support.ApiClient;
import app.support.ApiConfig;

/**
 * Loads the credits the account holds on one card.
 */
public class CreditsLoadTask extends AsyncTask<Integer, Integer, CreditResponse> {

    public interface CreditsLoadListener {
        void createProgress();
        void dismisProgress();
        /**
         * code 252: the account is not a member of the card.
         */
        void onLoadError(int code, String msg);
        void onCreditsLoaded(ArrayList<Credit> credits);
    }

    private final Context context;
    private final String cardId;
    private final CreditsLoadListener listener;

    public CreditsLoadTask(Context context, String cardId, CreditsLoadListener listener) {
        // The application context is kept so this field holds no reference to the calling screen;
        // the listener itself is still held.
        this.context = context.getApplicationContext();
        this.cardId = cardId;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        listener.createProgress();
    }

    @Override
    protected CreditResponse doInBackground(Integer... params) {
        return new ApiClient(context, ApiConfig.apiUrl).getCredits(cardId);
    }

    @Override
    protected void onPostExecute(CreditResponse response) {
        listener.dismisProgress();
        // status alone picks the branch, and on failure the code and msg are passed on unchanged.
        // Progress is dismissed before either callback.
        if (response.status) {
            listener.onCreditsLoaded(response.credits);
        } else {
            listener.onLoadError(response.code, response.msg);
        }
    }
}
