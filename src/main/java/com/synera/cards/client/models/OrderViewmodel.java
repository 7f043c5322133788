/*
 * Drives a card's product list. Each write of {keyword, categoryId} to search makes switchMap
 * build a fresh paged list from ProductDataSource, and the screen observes it through getOrder.
 * init must come first: the switchMap lambda reads context and cardId when it runs, and init's
 * first write to search is what starts it. The cart count and the rounded total are fetched on new
 * threads and posted, while a refused answer only posts an error.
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

import java.util.List;

import app.support.ApiClient;
import app.support.ApiConfig;
import app.support.AppUtils;
import app.task.OrderTryTask;

/**
 * The product list of one card: its products by keyword and category, the categories, the
 * number of items in the cart and what they cost, and the card's earlier searches.
 */
public class OrderViewmodel extends ViewModel {
    private final MutableLiveData<String[]> search = new MutableLiveData<>();
    /**
     * Replaced by a new paged list on every write to search; observers of getOrder follow the
     * latest one.
     */
    private final LiveData<PagedList<Order>> order;
    private final MutableLiveData<Integer> ordersNumber = new MutableLiveData<>();
    /**
     * The cart total rounded to a whole number.
     */
    private final MutableLiveData<Integer> orderAllPrice = new MutableLiveData<>();
    private final MutableLiveData<List<ShopCategory>> category = new MutableLiveData<>();
    private final MutableLiveData<String[]> suggestData = new MutableLiveData<>();
    private final MutableLiveData<ResultResponse> error = new MutableLiveData<>();
    private Context context;
    private String cardId;
    private String keyword = "";
    /**
     * Null means no category filter.
     */
    private String categoryId;

    public OrderViewmodel() {
        // The lambda reads context and cardId when search changes, not now, so init must set them
        // before the first write to search. Pages hold 20 products, and no network state is
        // reported.
        order = Transformations.switchMap(search, terms -> new LivePagedListBuilder<>(
                new ProductDataSource.Factory(context, cardId, terms[0], terms[1], null), 20).build());
    }

    public void init(Context context, String cardId, String cardName) {
        this.context = context.getApplicationContext();
        this.cardId = cardId;
        suggestData.setValue(AppUtils.getSuggestions(context, cardId));
        // setValue, so main thread only; this first write starts the product query.
        search.setValue(new String[]{keyword, categoryId});
    }

    private ApiClient api() {
        return new ApiClient(context, ApiConfig.apiUrl);
    }

    /**
     * Searches the card's products; a keyword is kept in the card's search history.
     */
    public void setKeyword(LifecycleOwner owner, String keyword) {
        this.keyword = keyword;
        // The history is saved before the suggestions are read, so the new keyword already appears
        // among them.
        AppUtils.saveSearchHistory(context, cardId, keyword);
        suggestData.setValue(AppUtils.getSuggestions(context, cardId));
        // The category stays as it was; only the keyword changes.
        search.setValue(new String[]{keyword, categoryId});
    }

    /**
     * Limits the products to a category; null shows all.
     */
    public void setCategory(String categoryId) {
        this.categoryId = categoryId;
        search.setValue(new String[]{keyword, categoryId});
    }

    /**
     * Loads the products again.
     */
    public void refresh() {
        // A new array makes switchMap build a new list even when the terms haven't changed.
        search.setValue(new String[]{keyword, categoryId});
    }

    public void updateCategory() {
        final ApiClient api = api();
        final String id = cardId;
        // Each request runs on its own new thread, so answers may be posted in any order.
        new Thread(() -> category.postValue(api.loadShopCategories(id))).start();
    }

    private void showCart(CartUpdateResponse cart) {
        if (!cart.status) {
            error.postValue(cart.toError());
            return;
        }
        ordersNumber.postValue(cart.itemCount());
        // Math.round of the float total: 12.5 becomes 13, and 12.49 becomes 12.
        orderAllPrice.postValue(Math.round(cart.total_price));
    }

    public void updateCart() {
        final ApiClient api = api();
        final String id = cardId;
        new Thread(() -> showCart(api.loadCart(id))).start();
    }

    public void addOrder(final Order product) {
        final ApiClient api = api();
        final String id = cardId;
        new Thread(() -> showCart(api.addToCart(id, product.credit_product_id, 1))).start();
    }

    /**
     * Tries the product; the answer goes to the listener.
     */
    public void loadTry(Context context, String productId, OrderTryTask.OrderTryListener listener) {
        // The task gets this viewmodel's card id; the context given is passed on as it is.
        new OrderTryTask(context, listener, cardId, productId).execute(0);
    }

    /**
     * Takes the cart from an order answer, such as a reorder.
     */
    public void updateCartStatus(CartUpdateResponse response) {
        // setValue, so main thread only; an answer without orders leaves the count unchanged.
        if (response != null && response.orders != null) {
            ordersNumber.setValue(response.itemCount());
        }
    }

    public LiveData<PagedList<Order>> getOrder() {
        return order;
    }

    public LiveData<Integer> getOrdersNumber() {
        return ordersNumber;
    }

    public LiveData<Integer> getOrderAllPrice() {
        return orderAllPrice;
    }

    public LiveData<List<ShopCategory>> getCategory() {
        return category;
    }

    public LiveData<String[]> getSuggestData() {
        return suggestData;
    }

    public LiveData<ResultResponse> getError() {
        return error;
    }

    public void resetError() {
        error.setValue(null);
    }
}
