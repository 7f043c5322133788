package com.synera.cards.client.models;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.support.ApiClient;
import app.support.ApiConfig;
import app.support.AppUtils;

/**
 * The shop cart of one card: its item count and the card's search suggestions. The newest
 * instance is the one the checkout works with.
 */
public class OrderNGViewmodel extends ViewModel {
    private static OrderNGViewmodel instance;
    private final MutableLiveData<Integer> ordersNumber = new MutableLiveData<>();
    private final MutableLiveData<String[]> suggestData = new MutableLiveData<>();
    private Context context;
    private String cardId;
    private String cardName;

    public OrderNGViewmodel() {
        instance = this;
    }

    public static OrderNGViewmodel getInstance() {
        return instance;
    }

    public void init(Context context, String cardId, String cardName) {
        this.context = context.getApplicationContext();
        this.cardId = cardId;
        this.cardName = cardName;
        suggestData.setValue(AppUtils.getSuggestions(context, cardId));
    }

    /**
     * Asks the server for the number of items in the cart.
     */
    public void updateCart() {
        final ApiClient api = new ApiClient(context, ApiConfig.apiUrl);
        final String id = cardId;
        new Thread(() -> {
            int count = api.loadCartCount(id);
            if (count >= 0) {
                ordersNumber.postValue(count);
            }
        }).start();
    }

    /**
     * After a checkout: the cart is read again from the server.
     */
    public void updateOrder(Context context) {
        this.context = context.getApplicationContext();
        updateCart();
    }

    /**
     * Takes the cart from an order answer, such as a reorder.
     */
    public void updateCartStatus(CartUpdateResponse response) {
        if (response != null && response.orders != null) {
            int count = 0;
            for (Order order : response.orders) {
                count += order.numorder;
            }
            ordersNumber.setValue(count);
        }
    }

    public LiveData<Integer> getOrdersNumber() {
        return ordersNumber;
    }

    public LiveData<String[]> getSuggestData() {
        return suggestData;
    }

    public String getCardID() {
        return cardId;
    }

    public String getCardName() {
        return cardName;
    }
}
