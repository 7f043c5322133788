/*
 * Each update writes {keyword, category} to search, and switchMap then builds a new paged list
 * from ProductDataSource whose loads report to the shared networkState. order has no value until
 * the first update, because switchMap only runs when search gets a value.
 */
package com.synera.cards.client.models;

import android.content.Context;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModel;
import androidx.paging.LivePagedListBuilder;
import androidx.paging.PagedList;

/**
 * Products of a card found by keyword and category. Each update runs the search again.
 */
public class ShopSearchResultViewmodel extends ViewModel {
    private final MutableLiveData<String[]> search = new MutableLiveData<>();
    private final MutableLiveData<NetworkState> networkState = new MutableLiveData<>();
    private final LiveData<PagedList<Order>> order;

    public ShopSearchResultViewmodel(final String cardId, final Context context) {
        // Every list is given this viewmodel's networkState, so the loads of every search report
        // to the same LiveData.
        order = Transformations.switchMap(search, terms -> new LivePagedListBuilder<>(
                new ProductDataSource.Factory(context, cardId, terms[0], terms[1], networkState), 20).build());
    }

    public void update(LifecycleOwner owner, Context context, String keyword, String category) {
        // setValue, so main thread only; a new array runs the search again even with the same
        // terms.
        search.setValue(new String[]{keyword, category});
    }

    public LiveData<PagedList<Order>> getOrder() {
        return order;
    }

    public LiveData<NetworkState> getNetworkState() {
        return networkState;
    }
}
