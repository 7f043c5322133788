package com.synera.cards.client.models;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.List;

import app.support.ApiClient;
import app.support.ApiConfig;

/**
 * The account's orders at one card; null when the server can't be reached.
 */
public class OrderHistoryViewmodel extends ViewModel {
    private final MutableLiveData<List<CartUpdateResponse>> orders = new MutableLiveData<>();
    private String cardId;

    public void init(Context context, String cardId) {
        this.cardId = cardId;
        refresh(context);
    }

    public void refresh(Context context) {
        final ApiClient api = new ApiClient(context, ApiConfig.apiUrl);
        final String id = cardId;
        new Thread(() -> orders.postValue(api.loadOrderHistory(id))).start();
    }

    public LiveData<List<CartUpdateResponse>> getOrders() {
        return orders;
    }
}
