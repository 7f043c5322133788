/*
 * Loads a card's order history, one order's details, and a reorder, each on a plain background
 * thread. Each result is posted to its own LiveData, so screens observe it on the main thread.
 * init must run first, because it stores the card id that every later call reads. A refused
 * details or reorder answer goes to the shared error LiveData through toError. resetReorder and
 * resetError mark answers as used; they call setValue, so they must run on the main thread.
 */
package com.synera.cards.client.models;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.List;

import app.support.ApiClient;
import app.support.ApiConfig;

/**
 * The account's orders at one card (null when the server can't be reached) and the one order
 * OrderID, shown with its details. The newest instance is the one the order screen works with.
 */
public class OrderHistoryViewmodel extends ViewModel {
    private static OrderHistoryViewmodel instance;
    private final MutableLiveData<List<CartUpdateResponse>> orders = new MutableLiveData<>();
    private final MutableLiveData<CartUpdateResponse> orderDetails = new MutableLiveData<>();
    private final MutableLiveData<CartUpdateResponse> reorder = new MutableLiveData<>();
    private final MutableLiveData<ResultResponse> error = new MutableLiveData<>();
    private String cardId;
    /**
     * Must be set before reloadOrder is called; it is read once, when the call starts.
     */
    public String OrderID;

    public OrderHistoryViewmodel() {
        instance = this;
    }

    public static OrderHistoryViewmodel getInstance() {
        return instance;
    }

    public void init(Context context, String cardId) {
        this.cardId = cardId;
        refresh(context);
    }

    public void refresh(Context context) {
        final ApiClient api = new ApiClient(context, ApiConfig.apiUrl);
        // Copied into a local before the thread starts, so a later init with another card doesn't
        // change this request.
        final String id = cardId;
        // Posted as it comes back, with no status check, unlike the two calls below.
        new Thread(() -> orders.postValue(api.loadOrderHistory(id))).start();
    }

    /**
     * Asks the server for the order OrderID; a failure becomes an error.
     */
    public void reloadOrder(Context context, String reload) {
        final ApiClient api = new ApiClient(context, ApiConfig.apiUrl);
        final String id = cardId;
        // Read now, so changing OrderID while the request runs doesn't affect it.
        final String orderId = OrderID;
        new Thread(() -> {
            CartUpdateResponse order = api.loadOrder(id, orderId);
            // Success and refusal go to different LiveData, so a details observer never receives a
            // refused order.
            if (order.status) {
                orderDetails.postValue(order);
            } else {
                error.postValue(order.toError());
            }
        }).start();
    }

    /**
     * Puts the items of the order in the cart again; the answer is the cart.
     */
    public void reorder(Context context, final String orderId) {
        final ApiClient api = new ApiClient(context, ApiConfig.apiUrl);
        final String id = cardId;
        new Thread(() -> {
            CartUpdateResponse cart = api.reorder(id, orderId);
            if (cart.status) {
                reorder.postValue(cart);
            } else {
                error.postValue(cart.toError());
            }
        }).start();
    }


    public LiveData<List<CartUpdateResponse>> getOrders() {
        return orders;
    }

    public LiveData<CartUpdateResponse> getOrderDetails() {
        return orderDetails;
    }

    public LiveData<CartUpdateResponse> getReorder() {
        return reorder;
    }

    /**
     * The reorder's answer is used: what follows is an answer without success.
     */
    public void resetReorder() {
        // A new CartUpdateResponse has status false by default, so an observer that acts only when
        // status is true ignores it.
        reorder.setValue(new CartUpdateResponse());
    }

    public LiveData<ResultResponse> getError() {
        return error;
    }

    public void resetError() {
        // null marks the error as shown, so error observers must accept null.
        error.setValue(null);
    }

    public String getCardID() {
        return cardId;
    }
}
