/*
 * Loader that fetches a card's point history through ApiClient.getPointHistory in the background.
 * The result object is never null, so the base class hands it again on every restart; another card
 * or filter needs a new loader, since both are fixed at construction.
 */
package app.loader;

import android.app.Activity;


import app.model.PointHistoryResult;
import app.support.ApiClient;
import app.support.ApiConfig;

/**
 * Loads a card's point balance and history from the server. filter is null for everything, "G"
 * for received and "U" for used points.
 */
public class PointHistoryLoader extends KeptResultLoader<PointHistoryResult> {
    private final String cardId;
    private final String filter;

    public PointHistoryLoader(Activity activity, String cardId, String filter) {
        super(activity);
        this.cardId = cardId;
        this.filter = filter;
    }

    @Override
    public PointHistoryResult loadInBackground() {
        return new ApiClient(getContext(), ApiConfig.apiUrl).getPointHistory(cardId, filter);
    }
}
