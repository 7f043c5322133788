/*
 * Holds three paged lists of a card's products, each built from ProductDataSource with its own
 * fixed keyword. The lists stay null until init runs, and each init replaces them with new ones,
 * so screens must read the getters again after every init.
 */
package com.synera.cards.client.models;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;
import androidx.paging.LivePagedListBuilder;
import androidx.paging.PagedList;

/**
 * The three product sections of a card's shop home: hot, recommended and all.
 */
public class ShopHomeViewmodel extends ViewModel {
    private final String cardId;
    private LiveData<PagedList<Order>> orderHot;
    private LiveData<PagedList<Order>> orderRecommend;
    private LiveData<PagedList<Order>> orderAll;

    public ShopHomeViewmodel(String cardId) {
        this.cardId = cardId;
    }

    /**
     * Loads every section again from the server.
     */
    public void init(Context context) {
        // Observers of the old lists keep them, so they must switch to the new lists from the
        // getters.
        orderHot = products(context, "#hot");
        orderRecommend = products(context, "#recommended");
        orderAll = products(context, "#*");
    }

    private LiveData<PagedList<Order>> products(Context context, String keyword) {
        // No category and no network state; pages hold 20 products.
        return new LivePagedListBuilder<>(new ProductDataSource.Factory(context, cardId, keyword, null, null), 20).build();
    }

    public LiveData<PagedList<Order>> getOrderHot() {
        return orderHot;
    }

    public LiveData<PagedList<Order>> getOrderRecommend() {
        return orderRecommend;
    }

    public LiveData<PagedList<Order>> getOrderAll() {
        return orderAll;
    }
}
