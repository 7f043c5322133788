/*
 * Keeps one card's cart in LiveData that screens observe, filled from server answers. Each request
 * builds its ApiClient and takes the card id on the calling thread, then runs on one static
 * single-thread executor shared by every instance, so all cart requests run one at a time in the
 * order they were made. showCart turns each answer into posted values or into an error. init must
 * run before any request, because it sets the context and card id that those requests read. The
 * chosen note and methods are plain fields that placeOrder copies when it is called.
 */
package com.synera.cards.client.models;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.support.ApiClient;
import app.support.ApiConfig;
import app.support.AppUtils;

/**
 * The shop cart of one card: its items, count and total, the note and the payment and shipment
 * methods chosen for it, and the card's search suggestions. The newest instance is the one the
 * checkout works with. Requests to the server run one after another.
 */
public class OrderNGViewmodel extends ViewModel {
    /**
     * Set by every constructor, so getInstance returns the last instance made, or null before any.
     */
    private static OrderNGViewmodel instance;
    /**
     * Static and shared by all instances, so an order placed from one screen waits behind cart
     * requests queued from another.
     */
    private static final ExecutorService requests = Executors.newSingleThreadExecutor();
    private final MutableLiveData<Integer> ordersNumber = new MutableLiveData<>();
    private final MutableLiveData<String[]> suggestData = new MutableLiveData<>();
    private final MutableLiveData<List> ordersData = new MutableLiveData<>();
    private final MutableLiveData<Float> orderAllPrice = new MutableLiveData<>();
    private final MutableLiveData<List<PaymentMethod>> paymentMethods = new MutableLiveData<>();
    private final MutableLiveData<List<ShipmentMethod>> shipmentMethods = new MutableLiveData<>();
    private final MutableLiveData<ResultResponse> error = new MutableLiveData<>();
    private final MutableLiveData<Bundle> result = new MutableLiveData<>();
    private final MutableLiveData<String> lineResponse = new MutableLiveData<>();
    private final MutableLiveData<Bundle> resultAuthorize = new MutableLiveData<>();
    /**
     * Only setCurrentSuccessResponse sets it, and getAddress reads it, so it must be set before
     * getAddress is called.
     */
    private CartUpdateResponse currentSuccessResponse;
    private Context context;
    private String cardId;
    /**
     * Currency of the last accepted cart answer; it is empty until one arrives and stays unchanged
     * when a later answer is refused.
     */
    private String unit = "";
    private String currentNote = "";
    private PaymentMethod currentPaymentmethod;
    private ShipmentMethod currentShipmentMethod;

    public OrderNGViewmodel() {
        instance = this;
    }

    public static OrderNGViewmodel getInstance() {
        return instance;
    }

    public void init(Context context, String cardId, String cardName) {
        // Only the application context is kept, so requests never hold the calling screen.
        this.context = context.getApplicationContext();
        this.cardId = cardId;
        // setValue, so init must be called on the main thread.
        suggestData.setValue(AppUtils.getSuggestions(context, cardId));
    }

    private ApiClient api() {
        return new ApiClient(context, ApiConfig.apiUrl);
    }

    /**
     * Shows a cart the server answered. A refusal becomes an error; past the maximum of a
     * product (code 201) the server's message is also the result.
     */
    private void showCart(CartUpdateResponse cart) {
        // On a refusal nothing else is posted, so the last accepted cart stays on screen.
        if (!cart.status) {
            error.postValue(cart.toError());
            // For example, an answer with status false and code 201 posts both an error and a
            // result bundle {status=false, msg=cart.msg}.
            if (cart.code == 201) {
                maxItem(cart.msg);
            }
            return;
        }
        // This runs on the executor thread, which is why every value is sent with postValue.
        unit = cart.currency;
        ordersNumber.postValue(cart.itemCount());
        ordersData.postValue(cart.orders);
        orderAllPrice.postValue(cart.total_price);
        paymentMethods.postValue(cart.paymentMethods);
        shipmentMethods.postValue(cart.shipmentMethods);
    }

    /**
     * Asks the server for the cart.
     */
    public void updateCart() {
        // The client and card id are taken now, so a later init for another card doesn't change a
        // request that is already queued.
        final ApiClient api = api();
        final String id = cardId;
        requests.execute(() -> showCart(api.loadCart(id)));
    }

    /**
     * After a checkout: the cart is read again from the server.
     */
    public void updateOrder(Context context) {
        // Every later api() call also uses this context.
        this.context = context.getApplicationContext();
        updateCart();
    }

    /**
     * Takes the cart from an order answer, such as a reorder.
     */
    public void updateCartStatus(CartUpdateResponse response) {
        // setValue, so main thread only. An answer without orders leaves the count as it was, and
        // only the count changes here; items and total wait for the next updateCart.
        if (response != null && response.orders != null) {
            ordersNumber.setValue(response.itemCount());
        }
    }

    /**
     * Puts one of the product in the cart.
     */
    public void addOrder(Order product) {
        addItemNumber(product.credit_product_id, 1);
    }

    /**
     * qty goes to the server as given: addOrder sends 1 and minItem sends -1 through this same
     * request.
     */
    public void addItemNumber(final String itemID, final int qty) {
        final ApiClient api = api();
        final String id = cardId;
        requests.execute(() -> showCart(api.addToCart(id, itemID, qty)));
    }

    public void minItem(final String itemID) {
        addItemNumber(itemID, -1);
    }

    public void deleteItem(final String itemID) {
        final ApiClient api = api();
        final String id = cardId;
        requests.execute(() -> showCart(api.deleteFromCart(id, itemID)));
    }

    /**
     * The message of a product that can't be added any more, shown as a failed result.
     */
    public void maxItem(String msg) {
        // postValue, so this also works from the executor thread that showCart runs on.
        Bundle refused = new Bundle();
        refused.putBoolean("status", false);
        refused.putString("msg", msg);
        result.postValue(refused);
    }

    /**
     * Orders the cart with the chosen methods, note and address. An order paid by card then goes
     * to the card payment service. The result has "status", "msg", "code" and "transaction_id";
     * an order that waits for payment is not a success.
     */
    public void placeOrder(final String address) {
        // A payment method and a shipment method must be set before this call, because their
        // fields are read here on the calling thread. The note and the methods are copied now, so
        // changing them afterwards doesn't affect this order.
        final ApiClient api = api();
        final String id = cardId;
        final int payment = currentPaymentmethod.id;
        final String type = currentPaymentmethod.type;
        final int shipment = currentShipmentMethod.id;
        final String note = currentNote;
        requests.execute(() -> {
            Bundle placed = api.placeOrder(id, payment, shipment, note, address);
            // A successful card order is replaced by the answer of the card payment. Any other
            // successful order that isn't paid becomes a failure: a transfer order answered
            // {status=true, paid=false} is posted with status false.
            if (placed.getBoolean("status") && type.equals("card")) {
                placed = api.payByCard(placed.getString("transaction_id"));
            } else if (placed.getBoolean("status") && !placed.getBoolean("paid")) {
                placed.putBoolean("status", false);
            }
            result.postValue(placed);
            // The cart is reloaded whatever the outcome, and only after the result has been
            // posted.
            showCart(api.loadCart(id));
        });
    }

    /**
     * The order about to be paid.
     */
    public void setCurrentSuccessResponse(CartUpdateResponse response) {
        currentSuccessResponse = response;
    }

    /**
     * Where the order about to be paid goes.
     */
    public String getAddress() {
        return currentSuccessResponse.shipment_address;
    }

    /**
     * Asks LINE Pay to take the payment of the order: the page where it is paid comes as the
     * line response; a refusal comes as a failed authorize result.
     */
    public void placeOrderLine(Context context, final String address, final String orderId) {
        final ApiClient api = new ApiClient(context, ApiConfig.apiUrl);
        // The token is read on the calling thread and added to the payment page's url as a
        // "&token=" parameter.
        final String token = ApiClient.getToken(context);
        requests.execute(() -> {
            Bundle answer = api.requestLinePay(orderId, address);
            if (answer.getBoolean("status")) {
                lineResponse.postValue(ApiConfig.BASE_URL + answer.getString("payment_url") + "&token=" + token);
            } else {
                // A refusal carries an empty url, while checkLinePayResult always puts the checked
                // url in its answer.
                answer.putString("url", "");
                resultAuthorize.postValue(answer);
            }
        });
    }

    /**
     * Asks LINE Pay whether the order of the url LINE Pay came back with ("order_id") is paid. The
     * authorize result has the "url" and its "status".
     */
    public void checkLinePayResult(Context context, final String url) {
        final ApiClient api = new ApiClient(context, ApiConfig.apiUrl);
        requests.execute(() -> {
            // The answer is posted with the url added, whatever its status.
            Bundle answer = api.confirmLinePay(Uri.parse(url).getQueryParameter("order_id"));
            answer.putString("url", url);
            resultAuthorize.postValue(answer);
        });
    }

    public LiveData<String> getLineResponse() {
        return lineResponse;
    }

    public LiveData<Bundle> getResultAuthorize() {
        return resultAuthorize;
    }

    public void resetAuthorize() {
        // Clears a consumed answer so that an observer attached later doesn't get it again;
        // observers must accept null. Main thread only.
        resultAuthorize.setValue(null);
    }

    public LiveData<Integer> getOrdersNumber() {
        return ordersNumber;
    }

    public LiveData<String[]> getSuggestData() {
        return suggestData;
    }

    public LiveData<List> getOrdersData() {
        return ordersData;
    }

    public LiveData<Float> getOrderAllPrice() {
        return orderAllPrice;
    }

    public LiveData<List<PaymentMethod>> getPaymentMethods() {
        return paymentMethods;
    }

    public LiveData<List<ShipmentMethod>> getShipmentMethods() {
        return shipmentMethods;
    }

    public LiveData<ResultResponse> getError() {
        return error;
    }

    public void resetError() {
        // Same as resetAuthorize, for errors; main thread only.
        error.setValue(null);
    }

    public LiveData<Bundle> getResult() {
        return result;
    }

    public void resetResult() {
        // Same as resetAuthorize, for order results; main thread only.
        result.setValue(null);
    }

    /**
     * getUnit and getCurrency return the same field.
     */
    public String getUnit() {
        return unit;
    }

    public String getCurrency() {
        return unit;
    }

    public String getCurrentNote() {
        return currentNote;
    }

    public void setCurrentNote(String note) {
        currentNote = note;
    }

    public PaymentMethod getCurrentPaymentmethod() {
        return currentPaymentmethod;
    }

    public void setCurrentPaymentmethod(PaymentMethod method) {
        currentPaymentmethod = method;
    }

    public ShipmentMethod getCurrentShipmentMethod() {
        return currentShipmentMethod;
    }

    public void setCurrentShipmentMethod(ShipmentMethod method) {
        currentShipmentMethod = method;
    }

    public String getCardID() {
        return cardId;
    }
}
