/*
 * Loader that fetches one page of branches through ApiClient on a background thread and keeps it
 * in the loader. Once any result, null included, has been delivered, a restart hands the same page
 * again instead of asking the server.
 */
package app.loader;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.synera.cards.client.models.Branch;

import java.util.ArrayList;

import app.support.ApiClient;
import app.support.ApiConfig;

/**
 * A page of the branches of the cards with the tags, from offset, that match keyword (all of them
 * when it is null). The result is null when the server can't be asked.
 */
public class BranchLoader extends AsyncTaskLoader<ArrayList<Branch>> {
    public final String keyword;
    private final int offset;
    private final String tags;
    private ArrayList<Branch> result;
    /**
     * Set by deliverResult, so a failed (null) page also counts as loaded and is not fetched
     * again.
     */
    private boolean loaded;

    public BranchLoader(Context context, int offset, String keyword, String tags) {
        super(context);
        this.offset = offset;
        this.keyword = keyword;
        this.tags = tags;
    }

    @Override
    protected void onStartLoading() {
        if (loaded) {
            deliverResult(result);
        } else {
            forceLoad();
        }
    }

    @Override
    public ArrayList<Branch> loadInBackground() {
        // A new client is built for each load, against ApiConfig.apiUrl.
        return new ApiClient(getContext(), ApiConfig.apiUrl).loadBranches(offset, keyword, tags);
    }

    @Override
    public void deliverResult(ArrayList<Branch> data) {
        result = data;
        loaded = true;
        super.deliverResult(data);
    }
}
