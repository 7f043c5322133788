/*
 * Each init call loads the card's categories on a new thread and posts the answer to category,
 * which screens observe through getCategory.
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
 * The shop categories of a card; null when the server can't be reached.
 */
public class ShopCategoryViewmodel extends ViewModel {
    private final MutableLiveData<List<ShopCategory>> category = new MutableLiveData<>();

    public void init(Context context, final String cardId) {
        // The client is made on the calling thread; only the request runs on the new thread.
        final ApiClient api = new ApiClient(context, ApiConfig.apiUrl);
        new Thread(() -> category.postValue(api.loadShopCategories(cardId))).start();
    }

    public LiveData<List<ShopCategory>> getCategory() {
        return category;
    }
}
