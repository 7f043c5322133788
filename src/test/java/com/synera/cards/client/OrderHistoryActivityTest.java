/*
 * Robolectric tests of the member card shop's orders, built on ShopListTest's static helpers and
 * its shared shopController. place puts one product through the cart and payment dialogs and reads
 * the new order id back from the server. myOrders brings the shop back to the front and waits
 * until its "My orders" page lists the given ids, and openOrder taps one of those rows into
 * OrderHistoryActivity. Screen contents are checked against the server through the ApiClient that
 * setUp keeps, so openShop must run before place or myOrders, since both work on the shop it
 * opens.
 */
package com.synera.cards.client;

import static com.synera.cards.client.ShopListTest.addToCart;
import static com.synera.cards.client.ShopListTest.dialogSaying;
import static com.synera.cards.client.ShopListTest.openCart;
import static com.synera.cards.client.ShopListTest.openShop;
import static com.synera.cards.client.ShopListTest.page;
import static com.synera.cards.client.ShopListTest.pay;
import static com.synera.cards.client.ShopListTest.press;
import static com.synera.cards.client.ShopListTest.rows;
import static com.synera.cards.client.ShopListTest.start;
import static com.synera.cards.client.ShopListTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.synera.cards.client.newhome.HelpdeskList;
import com.synera.cards.client.newhome.ShopList;
import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.shwepalin.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.support.ApiClient;
import app.support.ApiConfig;

/**
 * Issue 13: the orders of the member card's shop, opened from the shop's "My orders" page.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderHistoryActivityTest {
    /**
     * Client from ShopListTest.signIn, used to read orders and help desk messages back from the
     * server and compare them with what the screens show.
     */
    private ApiClient api;

    @Before
    public void setUp() throws Exception {
        api = ShopListTest.signIn();
    }

    /** One of the product at that place of "all", ordered with the payment method at that place; its id. */
    private String place(ShopList shop, int product, int payment) throws Exception {
        // Quantity 1 of the product; the cart must then show 2 list rows before paying with the
        // given payment method.
        addToCart(shop, product, 1);
        CheckoutActivity cart = openCart(shop);
        rows(cart.findViewById(R.id.content), R.id.list, 2);
        pay(cart, payment, 0);
        // Confirms the dialog whose text starts with "Order " using its positive button.
        press(dialogSaying("Order "), android.R.id.button1);
        // Takes the first order the server lists, so it finds the one just placed only while the
        // history lists the newest order first.
        return api.loadOrderHistory("OL1001").get(0).id;
    }

    /** The "My orders" page of the shop, shown again after the shop comes back to the front. */
    private LinearLayout myOrders(ShopList shop, String... ids) throws Exception {
        // Pausing and resuming the shop's controller gives the reload the page gets on coming back
        // to the front.
        ShopListTest.shopController.pause().resume();
        LinearLayout orders = page(shop, 3).getView().findViewById(R.id.order_list);
        // True only when every requested id has a row; with no ids it is true at once.
        TestServer.waitFor(() -> {
            for (String id : ids) {
                if (row(orders, id) == null) {
                    return false;
                }
            }
            return true;
        });
        return orders;
    }

    private static View row(LinearLayout orders, String id) {
        for (int i = 0; i < orders.getChildCount(); i++) {
            View row = orders.getChildAt(i);
            // Matches the whole title exactly, with a space after the colon; the detail screen's
            // title has none, as openOrder's check shows.
            if (("Order ID: " + id).equals(((TextView) row.findViewById(R.id.order_title)).getText().toString())) {
                return row;
            }
        }
        return null;
    }

    private OrderHistoryActivity openOrder(ShopList shop, String id) throws Exception {
        row(myOrders(shop, id), id).performClick();
        // start returns the OrderHistoryActivity the row click launched; the progress view turning
        // GONE marks the order as loaded.
        OrderHistoryActivity history = start(shop, OrderHistoryActivity.class);
        TestServer.waitFor(() -> history.findViewById(R.id.progress).getVisibility() == View.GONE);
        assertEquals("Order ID:" + id, label(history, R.id.order_title));
        return history;
    }

    private static String label(Activity screen, int id) {
        // Throws ClassCastException if the view with that id is not a TextView.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void theTwoPlacedOrdersAndTheCompletedOneShowTheirStatus() throws Exception {
        ShopList shop = openShop();
        // Product 1 with payment method 1 and product 2 with method 2; the variable names give the
        // payment kinds. "5001" is an order already completed on the server.
        String transfer = place(shop, 1, 1);
        String line = place(shop, 2, 2);
        LinearLayout orders = myOrders(shop, transfer, line, "5001");
        assertEquals("Waiting for payment", ((TextView) row(orders, transfer).findViewById(R.id.order_status)).getText().toString());
        assertEquals("Waiting for payment", ((TextView) row(orders, line).findViewById(R.id.order_status)).getText().toString());
        assertEquals("Completed", ((TextView) row(orders, "5001").findViewById(R.id.order_status)).getText().toString());
        // Its total with the delivery fee, as its detail shows it.
        assertEquals("23,500.00 MMK", ((TextView) row(orders, "5001").findViewById(R.id.order_total)).getText().toString());
    }

    @Test
    public void aTransferOrderShowsItsPromptPayQrWithTheAccountAndTotal() throws Exception {
        ShopList shop = openShop();
        OrderHistoryActivity history = openOrder(shop, place(shop, 1, 1));
        assertEquals("Waiting for payment", label(history, R.id.order_status));
        // For this payment method the other method's button is hidden, leaving only the QR button.
        assertEquals(View.GONE, history.findViewById(R.id.line_payment_button).getVisibility());
        history.findViewById(R.id.qr_payment_button).performClick();
        // The QR popup is a DialogFragment tagged "popup_info"; its view is read only once the
        // fragment exists.
        TestServer.waitFor(() -> history.getSupportFragmentManager().findFragmentByTag("popup_info") != null);
        View popup = ((DialogFragment) history.getSupportFragmentManager().findFragmentByTag("popup_info")).getView();
        assertEquals("Shwe Palin Co., Ltd.", ((TextView) popup.findViewById(R.id.bank_account_name)).getText().toString());
        assertEquals("0105561234567", ((TextView) popup.findViewById(R.id.bank_account_id)).getText().toString());
        assertEquals("2,500.00 THB", ((TextView) popup.findViewById(R.id.total_value)).getText().toString());
        // A drawable must be set, so the QR image was produced.
        assertNotNull(((ImageView) popup.findViewById(R.id.qr_image)).getDrawable());
    }

    @Test
    public void aLinePayOrderEndsWithTheFailureDialogAndStaysUnpaid() throws Exception {
        ShopList shop = openShop();
        String id = place(shop, 2, 2);
        OrderHistoryActivity history = openOrder(shop, id);
        history.findViewById(R.id.line_payment_button).performClick();
        Intent pay = shadowOf(history).getNextStartedActivity();
        // First launch, before the package is installed on the shadow package manager.
        ActivityController<LinePayActivity> first = Robolectric.buildActivity(LinePayActivity.class, pay).setup();
        // Without the LINE app, the code offers to install it.
        press(dialogSaying("Paying with LINE Pay needs the LINE app"), android.R.id.button2);
        // The first screen is taken through its whole teardown before the second launch with the
        // same intent.
        first.pause().stop().destroy();

        PackageInfo line = new PackageInfo();
        line.packageName = "jp.naver.line.android";
        line.versionCode = 230;
        // Installs a package with that name into the shadow package manager, so the second launch
        // goes on to the sandbox screen.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(line);
        LinePayActivity linePay = Robolectric.buildActivity(LinePayActivity.class, pay).setup().get();
        // Waits until the payment screen has started its next activity.
        TestServer.waitFor(() -> shadowOf(linePay).peekNextStartedActivity() != null);
        Intent sandbox = shadowOf(linePay).getNextStartedActivity();
        assertEquals(LineSandboxActivity.class.getName(), sandbox.getComponent().getClassName());
        LineSandboxActivity page = Robolectric.buildActivity(LineSandboxActivity.class, sandbox).setup().get();
        WebView webView = page.findViewById(R.id.webview);
        String url = shadowOf(webView).getLastLoadedUrl();
        // The sandbox page's link back to the shop, followed as the WebView would.
        Matcher link = Pattern.compile("href=\"/([^\"]*)\"").matcher(
                new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8));
        assertTrue(link.find());
        // Robolectric's WebView does not follow links, so onPageStarted is called with the
        // absolute URL, "&amp;" decoded from the HTML; the page's WebViewClient then finishes the
        // sandbox.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, ApiConfig.BASE_URL + link.group(1).replace("&amp;", "&"), null);
        assertTrue(page.isFinishing());
        // Hands the sandbox's result code and intent back to the payment screen, as the system
        // would after the sandbox finishes.
        shadowOf(linePay).receiveResult(sandbox, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        press(dialogSaying("The payment was not completed."), android.R.id.button1);
        assertTrue(linePay.isFinishing());
        // The server still holds the order with status_cart "N" after the failed payment.
        assertEquals("N", api.loadOrder("OL1001", id).status_cart);
    }

    @Test
    public void theCompletedOrderIsOrderedAgainIntoTheCart() throws Exception {
        ShopList shop = openShop();
        OrderHistoryActivity history = openOrder(shop, "5001");
        // The total under its items and delivery fee, as My orders shows it.
        View delivery = (View) history.findViewById(R.id.delivery_price).getParent();
        ViewGroup summary = (ViewGroup) delivery.getParent();
        assertEquals("23,500.00 MMK", ((TextView) summary.getChildAt(summary.indexOfChild(delivery) + 1).findViewById(R.id.total_price)).getText().toString());
        assertEquals(View.VISIBLE, history.findViewById(R.id.payment_reorder_group).getVisibility());
        history.findViewById(R.id.payment_reorder_button).performClick();
        // Reordering finishes the detail screen; start then takes the CheckoutActivity it
        // launched.
        TestServer.waitFor(history::isFinishing);
        CheckoutActivity cart = start(history, CheckoutActivity.class);
        // Three cart rows: row 0 names the product, and row 1 shows the count 2.
        RecyclerView items = rows(cart.findViewById(R.id.content), R.id.list, 3);
        assertEquals("Jasmine rice 5 kg", text(items, 0, R.id.product_name));
        assertEquals("2", text(items, 1, R.id.item_number));
    }

    @Test
    public void theHelpDeskButtonPostsTheOrderToTheCardsHelpDesk() throws Exception {
        ShopList shop = openShop();
        OrderHistoryActivity history = openOrder(shop, "5001");
        // appCompatButton is the help desk button; its intent carries the card id and the order
        // title as the initial text.
        history.findViewById(R.id.appCompatButton).performClick();
        Intent intent = shadowOf(history).getNextStartedActivity();
        assertEquals(HelpdeskList.class.getName(), intent.getComponent().getClassName());
        assertEquals("OL1001", intent.getStringExtra("card_id"));
        assertEquals("Order ID:5001", intent.getStringExtra("initstring"));
        Robolectric.buildActivity(HelpdeskList.class, intent).setup();
        // Each check first pulls the card's messages through the API, then counts CardProvider
        // rows with exactly that text; a count of 1 means the order was posted once.
        TestServer.waitFor(() -> {
            api.loadMessages("OL1001", 0);
            try (Cursor posted = RuntimeEnvironment.getApplication().getContentResolver().query(CardProvider.MSGS_URI,
                    null, "card_id = ? and msg = ?", new String[]{"OL1001", "Order ID:5001"}, null)) {
                return posted.getCount() == 1;
            }
        });
    }

    @Test
    public void anOrderTheServerCantFindShowsItsMessageWithRetry() throws Exception {
        // Opened directly with the extras and an order id the server does not have, skipping the
        // shop.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrderHistoryActivity.class)
                .putExtra("arg_cardid", "OL1001").putExtra("arg_orderid", "9999");
        OrderHistoryActivity history = Robolectric.buildActivity(OrderHistoryActivity.class, intent).setup().get();
        View root = history.getWindow().getDecorView();
        // The message and its action are found by text anywhere in the window; find ignores case,
        // so "RETRY" matches however the button shows it.
        TestServer.waitFor(() -> find(root, "This order can't be found.") != null);
        assertNotNull(find(root, "RETRY"));
        // The progress view is still visible while the error is shown.
        assertEquals(View.VISIBLE, history.findViewById(R.id.progress).getVisibility());
    }

    private static View find(View view, String text) {
        // Depth-first search returning the first TextView whose text equals the given one,
        // ignoring case, or null.
        if (view instanceof TextView && text.equalsIgnoreCase(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
