/*
 * Serves paged product lists. The Factory holds one query (card, keyword, category and an optional
 * networkState) and makes a new source over it each time the paged list needs one. Pages are keyed
 * by the offset of their first product. loadInitial starts at 0, and each page gives the next
 * offset, or null when it came back short, which ends the list. Loads block on the server and run
 * on the paging library's background thread.
 */
package com.synera.cards.client.models;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.lifecycle.MutableLiveData;
import androidx.paging.DataSource;
import androidx.paging.PageKeyedDataSource;

import com.synera.cards.shwepalin.R;

import java.util.ArrayList;
import java.util.List;

import app.support.ApiClient;
import app.support.ApiConfig;

/**
 * Pages of a card's products from the server, keyed by offset. Each answer is reported to
 * networkState when one is given.
 */
public class ProductDataSource extends PageKeyedDataSource<Integer, Order> {

    public static class Factory extends DataSource.Factory<Integer, Order> {
        private final Context context;
        private final String cardId;
        private final String keyword;
        private final String category;
        private final MutableLiveData<NetworkState> networkState;

        public Factory(Context context, String cardId, String keyword, String category, MutableLiveData<NetworkState> networkState) {
            // Only the application context is kept, so the factory doesn't hold the calling
            // screen.
            this.context = context.getApplicationContext();
            this.cardId = cardId;
            this.keyword = keyword;
            this.category = category;
            this.networkState = networkState;
        }

        @NonNull
        @Override
        public DataSource<Integer, Order> create() {
            return new ProductDataSource(this);
        }
    }

    private final Factory query;

    private ProductDataSource(Factory query) {
        this.query = query;
    }

    /**
     * A failed load (null) is reported as FAILED with the network error message and returns an
     * empty list, which then ends paging as a short page.
     */
    private List<Order> load(int offset, int limit) {
        List<Order> products = new ApiClient(query.context, ApiConfig.apiUrl)
                .loadProducts(query.cardId, query.keyword, query.category, offset, limit);
        if (query.networkState != null) {
            query.networkState.postValue(products != null ? new NetworkState(Status.SUCCESS, null)
                    : new NetworkState(Status.FAILED, query.context.getString(R.string.MSG_NETWORK_ERROR)));
        }
        return products != null ? products : new ArrayList<Order>();
    }

    @Override
    public void loadInitial(@NonNull LoadInitialParams<Integer> params, @NonNull LoadInitialCallback<Integer, Order> callback) {
        List<Order> products = load(0, params.requestedLoadSize);
        // There is no previous key, so nothing is ever loaded before the first page. If 20 are
        // asked for and 20 come back, the next key is 20; if 12 come back, it is null.
        callback.onResult(products, null, products.size() < params.requestedLoadSize ? null : products.size());
    }

    @Override
    public void loadBefore(@NonNull LoadParams<Integer> params, @NonNull LoadCallback<Integer, Order> callback) {
    }

    @Override
    public void loadAfter(@NonNull LoadParams<Integer> params, @NonNull LoadCallback<Integer, Order> callback) {
        List<Order> products = load(params.key, params.requestedLoadSize);
        // The next offset is this page's offset plus the number of products that came back: key 20
        // with 20 returned gives 40.
        callback.onResult(products, products.size() < params.requestedLoadSize ? null : params.key + products.size());
    }
}
