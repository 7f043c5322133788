/*
 * Robolectric tests for a card's shop screens, from the card home's Shop entry through product
 * lists, search, categories, product detail, cart and checkout. The static helpers chain together:
 * openShop builds the shop, page picks a pager fragment, rows waits for a list to reach a given
 * count and lays it out, addToCart and openCart reach the cart, and pay with dialogSaying and
 * press finish an order. The api field reads cart, credits and order history straight from the
 * server, so each test checks server state as well as what the screens show. Asynchronous answers
 * are awaited with TestServer.waitFor, and pending main-thread work is run with ShadowLooper.
 */
package com.synera.cards.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.synera.cards.client.models.CartUpdateResponse;
import com.synera.cards.client.newhome.ShopList;
import com.synera.cards.client.newhome.ShopSearch;
import com.synera.cards.shwepalin.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.TimeUnit;

import app.feed.ShopCategoryFragment;
import app.feed.ShopSuggestFragment;
import app.support.ApiClient;
import app.support.ApiConfig;

/**
 * Issue 12: the shop of a card, from the card list through its home's Shop entry.
 */
@RunWith(RobolectricTestRunner.class)
public class ShopListTest {
    /**
     * Set anew before each test. Assertions read the cart, credits and order history through it
     * rather than trusting the screens.
     */
    private ApiClient api;

    @Before
    public void setUp() throws Exception {
        api = signIn();
    }

    /** Signs aye@example.com in; the seed gives aye's member card an empty cart. */
    static ApiClient signIn() throws Exception {
        // The client is built after sign-in, on the same application context the screens use.
        Context context = RuntimeEnvironment.getApplication();
        TestServer.signIn(context);
        return new ApiClient(context, ApiConfig.apiUrl);
    }

    /** The shop screen openShop started last. */
    static ActivityController<ShopList> shopController;

    /** The card list, the member card's home, and its Shop entry's screen. */
    static ShopList openShop() throws Exception {
        CardHomeActivity home = CardScreens.cardHome("Shwe Palin Member Card");
        RecyclerView grid = CardScreens.grid(home);
        // Grid child 3 is the entry whose intent targets ShopList, as the next assertion requires.
        grid.getChildAt(3).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(ShopList.class.getName(), intent.getComponent().getClassName());
        shopController = Robolectric.buildActivity(ShopList.class, intent).setup();
        return shopController.get();
    }

    private static void layout(View view) {
        // Exact 1080x1920 specs make a RecyclerView create views for the rows that fit; before
        // layout getChildAt returns null.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    /** The screen the activity started last, which must be of the class. */
    static <T extends Activity> T start(Activity from, Class<T> screen) {
        // Fails if the last started activity is not of the given class, so callers can rely on the
        // returned type.
        return CardScreens.start(screen, CardScreens.next(from, screen));
    }

    static Fragment page(ShopList shop, int position) {
        ViewPager pager = shop.findViewById(R.id.shop_tab);
        // Changing the page and then idling lets the pager create the fragment. The tag built
        // below is the one FragmentPagerAdapter gives its fragments, and the lookup returns null
        // if the page was never created.
        pager.setCurrentItem(position);
        ShadowLooper.idleMainLooper();
        return shop.getSupportFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":" + position);
    }

    /** The list's rows once the server's answer is shown, laid out. */
    static RecyclerView rows(View root, int id, int count) throws Exception {
        RecyclerView list = root.findViewById(id);
        // Waits for the exact count, so a list that settles at another size keeps waitFor polling
        // until it gives up.
        TestServer.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == count);
        layout(list);
        return list;
    }

    static String text(RecyclerView list, int position, int id) {
        // Position is a laid-out child index, which matches the adapter position only while all
        // rows fit on the 1920-pixel screen.
        return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
    }

    @Test
    public void theShopHomeShowsTheSeededHotAndAllProducts() throws Exception {
        ShopList shop = openShop();
        View home = page(shop, 0).getView();
        RecyclerView hot = rows(home, R.id.hot_list, 3);
        assertEquals("Jasmine rice 5 kg", text(hot, 0, R.id.product_name));
        RecyclerView all = rows(home, R.id.all_list, 5);
        assertEquals("Shwe Palin coffee beans 250 g", text(all, 4, R.id.product_name));
        // Prices are formatted with grouping and two decimals plus the unit, e.g. 2500 gives
        // "2,500.00 MMK".
        assertEquals("2,500.00 MMK", text(all, 1, R.id.product_price));
    }

    /** A tap on the search box (down, move, up) opens one search screen. */
    private ShopSearch openSearch(ShopList shop) {
        // All three events share one down and event time at (0, 0), so together they read as a tap
        // rather than a drag.
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            shop.findViewById(R.id.msearch).dispatchTouchEvent(MotionEvent.obtain(now, now, action, 0, 0, 0));
        }
        ShopSearch search = start(shop, ShopSearch.class);
        // After start() takes the first started activity, nothing else may be queued: a single tap
        // must open exactly one search screen.
        assertNull(shadowOf(shop).getNextStartedActivity());
        return search;
    }

    private static View shown(FragmentActivity screen) {
        // Idling first commits any pending fragment transaction; the lookup then throws if the
        // container is still empty.
        ShadowLooper.idleMainLooper();
        return screen.getSupportFragmentManager().findFragmentById(R.id.container).getView();
    }

    @Test
    public void aSearchForTeaFindsItsProductsAndIsSuggestedTheNextTime() throws Exception {
        ShopList shop = openShop();
        ShopSearch search = openSearch(shop);
        TextView input = search.findViewById(R.id.msearch);
        input.setText("tea");
        ShadowLooper.idleMainLooper();
        // The search runs from the keyboard's search action, not from typing alone.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        RecyclerView found = rows(shown(search), R.id.list, 2);
        assertEquals("Tea leaf salad kit", text(found, 0, R.id.product_name));
        assertEquals("Iced milk tea", text(found, 1, R.id.product_name));

        ShopSearch again = openSearch(shop);
        // The second search screen opens on suggestions, which now hold the earlier query "tea";
        // clicking it reruns that search.
        assertTrue(again.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ShopSuggestFragment);
        RecyclerView suggestions = rows(shown(again), R.id.order_list, 1);
        assertEquals("tea", text(suggestions, 0, R.id.suggest_item));
        suggestions.getChildAt(0).performClick();
        assertEquals(2, rows(shown(again), R.id.list, 2).getAdapter().getItemCount());
    }

    @Test
    public void aCategoryOpensTheSearchOfItsProducts() throws Exception {
        ShopList shop = openShop();
        // Page 2 of the pager is the category list.
        RecyclerView categories = rows(page(shop, 2).getView(), R.id.list, 2);
        assertEquals("Groceries", text(categories, 0, R.id.category_name));
        categories.getChildAt(1).performClick();
        ShopSearch search = start(shop, ShopSearch.class);
        assertEquals("Drinks", search.getSupportActionBar().getTitle());
        RecyclerView found = rows(shown(search), R.id.list, 2);
        assertEquals("Iced milk tea", text(found, 0, R.id.product_name));
        assertEquals("Shwe Palin coffee beans 250 g", text(found, 1, R.id.product_name));
        // Buy leads to a product's try; one that can only be bought is bought from its detail.
        assertEquals(View.GONE, found.getChildAt(0).findViewById(R.id.product_buy).getVisibility());
        assertEquals(View.VISIBLE, found.getChildAt(1).findViewById(R.id.product_buy).getVisibility());
        found.getChildAt(0).performClick();
        start(search, OrderDetailActivity.class).findViewById(R.id.product_buy).performClick();
        TestServer.waitFor(() -> api.loadCart("OL1001").itemCount() == 1);
    }

    @Test
    public void aProductWithATryOpensTheTryScreenAtItsPlace() throws Exception {
        ShopList shop = openShop();
        RecyclerView all = rows(page(shop, 0).getView(), R.id.all_list, 5);
        all.getChildAt(4).performClick();
        // The try screen starts only after a server answer, so this peeks without taking the
        // intent before start() takes it.
        TestServer.waitFor(() -> shadowOf(shop).peekNextStartedActivity() != null);
        LongRouteActivity tryScreen = start(shop, LongRouteActivity.class);
        assertEquals("Shwe Palin coffee beans 250 g", tryScreen.getTitle().toString());
        assertEquals("Product 1 of 1", ((TextView) tryScreen.findViewById(R.id.product_position)).getText().toString());

        // A refused try shows the server's message and opens nothing.
        Context context = RuntimeEnvironment.getApplication();
        AccountManager accounts = AccountManager.get(context);
        // Replacing the stored token makes the server refuse the next try, which must show a toast
        // and start nothing.
        accounts.setUserData(accounts.getAccountsByType(context.getString(R.string.account_type))[0], "token", "expired");
        all.getChildAt(4).performClick();
        TestServer.waitFor(() -> "Please sign in again.".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(shop).getNextStartedActivity());
    }

    @Test
    public void aSectionsSearchKeepsItsTitleAndOneResultListWhenRecreated() throws Exception {
        ShopList shop = openShop();
        page(shop, 0).getView().findViewById(R.id.hot_label_more).performClick();
        ActivityController<ShopSearch> search = Robolectric.buildActivity(ShopSearch.class, CardScreens.next(shop, ShopSearch.class)).setup();
        // Recreating the search must keep the "#hot" title and restore its fragment rather than
        // add a second one.
        search.recreate();
        ShadowLooper.idleMainLooper();
        assertEquals("#hot", search.get().getSupportActionBar().getTitle());
        assertEquals(1, search.get().getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void refreshingTheCategoriesOfACardWithoutAnyStopsTheSpinner() throws Exception {
        CardScreens.cardList("Shwe Palin Gold");
        ShopList shop = Robolectric.buildActivity(ShopList.class, new Intent(RuntimeEnvironment.getApplication(), ShopList.class)
                .putExtra("card_arg", "OL1002")).setup().get();
        ShopCategoryFragment categories = (ShopCategoryFragment) page(shop, 2);
        TestServer.waitFor(() -> categories.getView().findViewById(R.id.empty).getVisibility() == View.VISIBLE);
        SwipeRefreshLayout swipe = categories.getView().findViewById(R.id.swipe_container);
        // The spinner is turned on by hand and a load is then started directly, so the test only
        // checks that the load turns it off again.
        swipe.setRefreshing(true);
        ShopCategoryFragment.Companion.loadCategories(categories);
        TestServer.waitFor(() -> !swipe.isRefreshing());
    }

    @Test
    public void theShopWithoutACardClosesAtOnce() {
        // Built with no intent extras and taken only to create, the shop must already be
        // finishing.
        ActivityController<ShopList> shop = Robolectric.buildActivity(ShopList.class).create();
        assertTrue(shop.get().isFinishing());
    }

    /** The product's page opened from the shop home's "all" list, with its button pressed times times. */
    static OrderDetailActivity addToCart(ShopList shop, int position, int times) throws Exception {
        RecyclerView all = rows(page(shop, 0).getView(), R.id.all_list, 5);
        all.getChildAt(position).performClick();
        OrderDetailActivity detail = start(shop, OrderDetailActivity.class);
        // txtCount is the cart badge on the shop screen, not on the detail. Each press waits until
        // the badge shows its own count, so presses never overlap a pending server answer and the
        // count assumes the cart starts without that product.
        TextView count = shop.findViewById(R.id.txtCount);
        for (int i = 1; i <= times; i++) {
            detail.findViewById(R.id.product_buy).performClick();
            String shown = String.valueOf(i);
            TestServer.waitFor(() -> count.getVisibility() == View.VISIBLE && count.getText().toString().equals(shown));
        }
        return detail;
    }

    static CheckoutActivity openCart(ShopList shop) throws Exception {
        ((View) shop.findViewById(R.id.txtCount).getParent()).performClick();
        return start(shop, CheckoutActivity.class);
    }

    /** The dialog shown last, once its message starts with the text. */
    static Dialog dialogSaying(String text) throws Exception {
        // Matches only a prefix of the message, so callers can wait for messages whose tail
        // varies.
        TestServer.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString().startsWith(text));
        return ShadowDialog.getLatestDialog();
    }

    /** Presses the dialog's button (android.R.id.button1: positive, button2: negative). */
    static void press(Dialog dialog, int button) {
        dialog.findViewById(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void twoOfAProductAreInTheCartWithTheirCountAndTotal() throws Exception {
        ShopList shop = openShop();
        addToCart(shop, 1, 2);
        CheckoutActivity cart = openCart(shop);
        RecyclerView items = rows(cart.findViewById(R.id.content), R.id.list, 2);
        assertEquals("Palm sugar candy", text(items, 0, R.id.product_name));
        assertEquals("2", text(items, 0, R.id.item_number));
        // Two of the product priced 2,500.00 give a total of 5,000.00.
        assertEquals("Total: 5,000.00 MMK", ((TextView) cart.findViewById(R.id.total_price)).getText().toString());
    }

    /** The text of the snackbar the screen shows, a second on (a newer one replaces it within that). */
    private static String snackbar(Activity screen) {
        // Advances the main looper by one second first; returns null when no snackbar view is
        // present.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        TextView text = screen.findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    @Test
    public void addingPastTheMaximumShowsTheServersMessage() throws Exception {
        ShopList shop = openShop();
        OrderDetailActivity detail = addToCart(shop, 1, 5);
        assertEquals("Added to the cart.", snackbar(detail));
        detail.findViewById(R.id.product_buy).performClick();
        // The sixth press is refused by the server, and its message replaces the earlier snackbar.
        TestServer.waitFor(() -> "You can order at most 5 of Palm sugar candy.".equals(snackbar(detail)));
        CheckoutActivity cart = openCart(shop);
        RecyclerView items = rows(cart.findViewById(R.id.content), R.id.list, 2);
        items.getChildAt(0).findViewById(R.id.item_add).performClick();
        // The cart's add button on a row at the maximum gets the same refusal, shown as a dialog,
        // and the server count stays at 5.
        dialogSaying("You can order at most 5 of Palm sugar candy.");
        assertEquals(5, api.loadCart("OL1001").orders.get(0).numorder);
    }

    private static double credits(ApiClient api) {
        // The amount of the first credit of card OL1001, read from the server.
        return api.getCredits("OL1001").credits.get(0).amount;
    }

    /** Pay now, the payment and shipment methods at those places, and the order placed. */
    static void pay(CheckoutActivity cart, int payment, int shipment) throws Exception {
        cart.findViewById(R.id.paynow).performClick();
        ShadowLooper.idleMainLooper();
        RadioGroup payments = cart.findViewById(R.id.payment_methods);
        // Waits until the payment group holds four options before clicking by index; payment and
        // shipment are child positions in their groups.
        TestServer.waitFor(() -> payments.getChildCount() == 4);
        payments.getChildAt(payment).performClick();
        ((RadioGroup) cart.findViewById(R.id.shipment_methods)).getChildAt(shipment).performClick();
        cart.findViewById(R.id.place_order).performClick();
    }

    @Test
    public void payingWithCreditsPlacesTheOrderAndLowersTheCredits() throws Exception {
        double before = credits(api);
        ShopList shop = openShop();
        addToCart(shop, 1, 2);
        CheckoutActivity cart = openCart(shop);
        rows(cart.findViewById(R.id.content), R.id.list, 2);
        pay(cart, 0, 0);
        // Pressing the positive button of the success dialog closes checkout with RESULT_OK.
        press(dialogSaying("Used credits successfully."), android.R.id.button1);
        assertTrue(cart.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(cart).getResultCode());
        // Credits fall by the cart total, 2 × 2,500 = 5,000, within 0.001.
        assertEquals(before - 5000, credits(api), 0.001);
        List<CartUpdateResponse> orders = api.loadOrderHistory("OL1001");
        assertEquals("Paid", orders.get(0).status_name);
        assertEquals(2, orders.get(0).orders.get(0).numorder);
    }

    @Test
    public void payingByCardThroughTheStandInLeavesTheOrderUnpaid() throws Exception {
        double before = credits(api);
        ShopList shop = openShop();
        addToCart(shop, 3, 1);
        CheckoutActivity cart = openCart(shop);
        rows(cart.findViewById(R.id.content), R.id.list, 2);
        // Payment option 3 with shipment option 1 is the card path.
        pay(cart, 3, 1);
        dialogSaying("The card payment was not completed.");
        assertFalse(cart.isFinishing());
        CartUpdateResponse order = api.loadOrderHistory("OL1001").get(0);
        // The order is recorded but its status_cart stays "N", checkout stays open, and credits
        // are unchanged.
        assertEquals("N", order.status_cart);
        assertEquals("Iced milk tea", order.orders.get(0).product_name);
        assertEquals(before, credits(api), 0.001);
    }

    @Test
    public void creditsArePaidNeverPastTheBalance() throws Exception {
        double before = credits(api);
        ShopList shop = openShop();
        addToCart(shop, 0, 1);
        CheckoutActivity cart = openCart(shop);
        rows(cart.findViewById(R.id.content), R.id.list, 2);
        pay(cart, 0, 1);
        // The refusal's message begins with "Your credits"; neither the credits nor the one-order
        // cart change.
        dialogSaying("Your credits");
        assertEquals(before, credits(api), 0.001);
        assertEquals(1, api.loadCart("OL1001").orders.size());
    }

    @Test
    public void lessStopsAtOneAndDeleteEmptiesTheCart() throws Exception {
        ShopList shop = openShop();
        addToCart(shop, 2, 2);
        CheckoutActivity cart = openCart(shop);
        View content = cart.findViewById(R.id.content);
        rows(content, R.id.list, 2).getChildAt(0).findViewById(R.id.item_less).performClick();
        // One press on less from two leaves one unit, so the total becomes that unit's price,
        // 4,800.00.
        TestServer.waitFor(() -> "Total: 4,800.00 MMK".equals(((TextView) cart.findViewById(R.id.total_price)).getText().toString()));
        RecyclerView items = rows(content, R.id.list, 2);
        // At one unit the less button is disabled, so the count cannot drop to zero that way;
        // deleting the row is what empties the cart.
        assertFalse(items.getChildAt(0).findViewById(R.id.item_less).isEnabled());
        items.getChildAt(0).findViewById(R.id.item_delete).performClick();
        TestServer.waitFor(() -> cart.findViewById(R.id.empty).getVisibility() == View.VISIBLE);
        assertEquals("No items", ((TextView) cart.findViewById(R.id.empty)).getText().toString());
        // With the cart empty, the pay-now button is disabled.
        assertFalse(cart.findViewById(R.id.paynow).isEnabled());
    }
}
