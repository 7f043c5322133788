/*
 * Robolectric tests of coupons, reached through the card home or through links and scanned codes.
 * openCoupons opens the Coupons entry and waits until both pager pages show seeded rows. row lays
 * out one page's list tall enough to bind every row and finds a row by its detail text. openCoupon
 * taps that row and builds CouponActivity from the recorded intent, and shown waits until its
 * progress view is hidden or the screen finishes. Alerts are matched by their message through
 * ShadowAlertDialog, and QR images are decoded with ZXing so their text can be compared with what
 * the server and the link supplied.
 */
package com.synera.cards.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.synera.cards.client.newhome.CouponList;
import com.synera.cards.client.newhome.PointList;
import com.synera.cards.shwepalin.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import app.support.ApiClient;

/**
 * Coupons of aye@example.com's Shwe Palin Member Card (OL1001, seeded in stubs/server): the lists,
 * a coupon's screen, using it by its button or by a scanned shop code, the one-time code and the
 * links the coupon screen opens.
 */
@RunWith(RobolectricTestRunner.class)
public class CouponActivityTest {
    /**
     * Set in setUp; used to resolve links, read the device uuid and inspect the content resolver's
     * inserts.
     */
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        TestServer.signIn(context);
    }

    /** The card home's Coupons entry: both pages of the coupon screen, fetched. */
    private CouponList openCoupons() throws Exception {
        CardHomeActivity home = CardScreens.cardHome("Shwe Palin Member Card");
        RecyclerView grid = CardScreens.grid(home);
        // Grid position 1 is the Coupons entry, as in the card home's entry order.
        grid.getChildAt(1).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(CouponList.class.getName(), intent.getComponent().getClassName());
        CouponList coupons = Robolectric.buildActivity(CouponList.class, intent).setup().get();
        // Waiting for a known row on each page keeps later row calls from racing the two fetches.
        TestServer.waitFor(() -> row(coupons, 0, "10% off any drink at Shwe Palin shops.") != null
                && row(coupons, 1, "20% off a birthday cake.") != null);
        return coupons;
    }

    /** The shown row of the page (0: Active, 1: Inactive) with this detail, or null. */
    private View row(CouponList coupons, int page, String detail) {
        ViewPager pager = coupons.findViewById(R.id.home_viewpager);
        // The fragment is looked up by its pager tag, so the page must already be created or the
        // lookup yields null.
        RecyclerView list = coupons.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + pager.getId() + ":" + page).getView().findViewById(R.id.feedlist);
        // The width is exact and the height is at most 20000, so the RecyclerView lays out every
        // row rather than only those a phone screen would hold; rows beyond that would be missing
        // from getChildAt.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, 20000);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Every row is assumed to have an item_feed_detail TextView; the first row whose text
            // equals the detail is returned.
            if (detail.equals(((TextView) list.getChildAt(i).findViewById(R.id.item_feed_detail)).getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The coupon screen as a tap on the row starts it, once its details are shown. */
    private CouponActivity openCoupon(CouponList coupons, int page, String detail) throws Exception {
        row(coupons, page, detail).performClick();
        Intent intent = shadowOf(coupons).getNextStartedActivity();
        assertEquals(CouponActivity.class.getName(), intent.getComponent().getClassName());
        return shown(Robolectric.buildActivity(CouponActivity.class, intent).setup().get());
    }

    private static CouponActivity shown(CouponActivity coupon) throws InterruptedException {
        // A screen that finishes counts as done, so an unknown coupon returns here instead of
        // waiting for a progress view that stays up.
        TestServer.waitFor(() -> coupon.isFinishing()
                || coupon.findViewById(R.id.activity_coupon_progress).getVisibility() == View.GONE);
        return coupon;
    }

    /** The screen a link opens: the activity the system picks for it, started with it. */
    private Activity openLink(String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // resolveActivity asks which activity the manifest's filters pick for the link, so the
        // check proves the link routes to CouponActivity before the test builds it directly.
        String picked = context.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        assertEquals(CouponActivity.class.getName(), picked);
        return Robolectric.buildActivity(CouponActivity.class, intent).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static AlertDialog latestAlert() {
        // ShadowAlertDialog keeps the most recently created dialog, which is cast to the platform
        // AlertDialog.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Waits for an alert with this message and returns it. */
    private static AlertDialog alertSaying(String message) throws InterruptedException {
        // Only a showing alert whose message equals the text counts, so an earlier alert with a
        // different message does not end the wait.
        TestServer.waitFor(() -> latestAlert() != null && latestAlert().isShowing()
                && message.equals(String.valueOf(shadowOf(latestAlert()).getMessage())));
        return latestAlert();
    }

    private static String qrText(ImageView view) throws Exception {
        // The drawable must be a BitmapDrawable; its pixels are copied row by row with a stride
        // equal to the width and passed to ZXing.
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // decode throws when no QR code is found, which the one-time code test uses to wait out
        // the placeholder.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
    }

    private String couponQr(String source, String passcode) {
        // For source "501" and passcode "0" this gives "cp:200001:" + the first four characters of
        // the uuid + ":1001:501:501-200001:0".
        return "cp:200001:" + ApiClient.getUuid(context).substring(0, 4) + ":1001:" + source + ":" + source + "-200001:" + passcode;
    }

    @Test
    public void theCouponsEntryShowsTheValidAndTheUsedCouponsWithTheirMarks() throws Exception {
        CouponList coupons = openCoupons();
        View drinks = row(coupons, 0, "10% off any drink at Shwe Palin shops.");
        // The count badge shows 3, and the used mark stays hidden on a coupon still valid.
        assertEquals("3", ((TextView) drinks.findViewById(R.id.coupon_count)).getText().toString());
        assertEquals(View.GONE, drinks.findViewById(R.id.item_feed_used).getVisibility());
        View lounge = row(coupons, 0, "A 3-hour pass to the members' lounge.");
        assertEquals(View.VISIBLE, lounge.findViewById(R.id.live_label).getVisibility());
        View delivery = row(coupons, 1, "Free delivery on your next order.");
        assertEquals(View.VISIBLE, delivery.findViewById(R.id.item_feed_used).getVisibility());
        assertEquals(View.GONE, delivery.findViewById(R.id.item_feed_expired).getVisibility());
        View cake = row(coupons, 1, "20% off a birthday cake.");
        assertEquals(View.VISIBLE, cake.findViewById(R.id.item_feed_expired).getVisibility());
        // The expired cake coupon appears only on the Inactive page, never on the Active one.
        assertEquals(null, row(coupons, 0, "20% off a birthday cake."));
        // The filter of the Active page, set to the used and expired coupons.
        ViewPager pager = coupons.findViewById(R.id.home_viewpager);
        View page = coupons.getSupportFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":0").getView();
        page.findViewById(R.id.filter).performClick();
        // The filter opens a popup window whose content is a ListView of menu items, and item 1 is
        // the filter under test.
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals("Used and expired coupons", ((MenuItem) menu.getAdapter().getItem(1)).getTitle().toString());
        menu.performItemClick(null, 1, 1);
        // Changing the filter refetches, so the test waits until the list holds the used and
        // expired rows and no longer holds the valid drink coupon.
        TestServer.waitFor(() -> row(coupons, 0, "20% off a birthday cake.") != null
                && row(coupons, 0, "10% off any drink at Shwe Palin shops.") == null);
        assertEquals("Used and expired coupons", ((TextView) page.findViewById(R.id.tvFilter)).getText().toString());
        // Waiting for the refresh to stop keeps the test from ending while the refetch is still
        // running.
        TestServer.waitFor(() -> !((SwipeRefreshLayout) page.findViewById(R.id.swipe_container)).isRefreshing());
    }

    @Test
    public void aCouponShowsItsDatesLimitsAndItsQrForTheShop() throws Exception {
        CouponActivity coupon = openCoupon(openCoupons(), 0, "10% off any drink at Shwe Palin shops.");
        assertEquals("10% off any drink at Shwe Palin shops.", text(coupon, R.id.item_coupon_detail));
        assertEquals("Every day", text(coupon, R.id.usable_date));
        assertEquals("Up to 2 times", text(coupon, R.id.limit));
        // The available count 3 is shown apart from the per-use limit of two.
        assertEquals("3", text(coupon, R.id.item_available_text));
        assertFalse(text(coupon, R.id.item_feed_expire).isEmpty());
        assertEquals("Use coupon", text(coupon, R.id.item_feed_button_verify));
        ImageView qr = coupon.findViewById(R.id.qr_coupon);
        assertEquals(View.VISIBLE, qr.getVisibility());
        // An ordinary coupon's QR carries passcode "0" and the coupon's own source 501.
        assertEquals(couponQr("501", "0"), qrText(qr));
    }

    @Test
    public void usingACouponShowsTheServersCodeSavesTheReceiptAndMovesItToTheUsedList() throws Exception {
        CouponList coupons = openCoupons();
        String snack = "A free snack with any meal.";
        // The extras are built by hand with feedid "502-200001" and cardid, so this screen opens
        // the same snack coupon without the list.
        Intent opened = new Intent(context, CouponActivity.class).putExtra("feedid", "502-200001").putExtra("cardid", "OL1001");
        // The same coupon on a second screen, opened before the use (as on another phone).
        CouponActivity other = shown(Robolectric.buildActivity(CouponActivity.class, opened).setup().get());
        CouponActivity coupon = openCoupon(coupons, 0, snack);
        coupon.findViewById(R.id.item_feed_button_verify).performClick();
        AlertDialog confirm = alertSaying("Use this coupon now?");
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // usedDialog is read straight from the activity and appears only after the server accepts
        // the use.
        TestServer.waitFor(() -> coupon.usedDialog != null && coupon.usedDialog.isShowing());
        String code = ((TextView) coupon.usedDialog.findViewById(R.id.tv_coupon_code_use)).getText().toString();
        // The shown code must be "Code: U" followed by exactly six digits.
        assertTrue(code, code.matches("Code: U\\d{6}"));
        // Robolectric records the permission request without answering, so the test checks request
        // code 1247 and then grants the storage permission by hand.
        assertEquals(1247, shadowOf(coupon).getLastRequestedPermission().requestCode);
        coupon.onRequestPermissionsResult(1247, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        List<String> saved = new ArrayList<>();
        // Only inserts into the external images table are collected, so exactly one receipt image
        // must have been saved, named "Receipt OL1001".
        for (ShadowContentResolver.InsertStatement insert : shadowOf(context.getContentResolver()).getInsertStatements()) {
            if (insert.getUri().equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)) {
                saved.add(insert.getContentValues().getAsString(MediaStore.Images.Media.DISPLAY_NAME));
            }
        }
        assertEquals(List.of("Receipt OL1001"), saved);
        // Closing the dialog makes the list refresh, after which the snack must move from the
        // Active page to the Inactive page.
        coupon.usedDialog.findViewById(R.id.bt_done).performClick();
        TestServer.waitFor(() -> row(coupons, 1, snack) != null && row(coupons, 0, snack) == null);
        assertEquals(View.VISIBLE, row(coupons, 1, snack).findViewById(R.id.item_feed_used).getVisibility());

        // The second screen still shows the coupon as usable, so only the server's reply can
        // refuse the second use.
        other.findViewById(R.id.item_feed_button_verify).performClick();
        alertSaying("Use this coupon now?").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        alertSaying("This coupon has been used.");
    }

    @Test
    public void aScannedShopCodeUsesAScanTypeCouponOnlyWhenTheServerKnowsIt() throws Exception {
        CardHomeActivity home = CardScreens.cardHome("Shwe Palin Member Card");
        // With the camera granted, the scan action starts the scanner, whose intent the loop then
        // reads.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        for (String shopCode : new String[]{"OTHER1", "BAHAN7"}) {
            home.onOptionsItemSelected(new RoboMenuItem(R.id.action_qr));
            Intent scanner = shadowOf(home).getNextStartedActivity();
            assertEquals(QrScannerActivity.class.getName(), scanner.getComponent().getClassName());
            // receiveResult hands the scanner's RESULT_OK and its "result" string to the home,
            // which then starts CouponActivity for coupon 507.
            shadowOf(home).receiveResult(scanner, Activity.RESULT_OK,
                    new Intent().putExtra("result", "ldcd://UC:C1001:507:" + shopCode));
            CouponActivity coupon = shown(Robolectric.buildActivity(CouponActivity.class,
                    shadowOf(home).getNextStartedActivity()).setup().get());
            // Both shop codes open the same coupon, and the use prompt appears without a tap on
            // the button.
            assertEquals("A free cake slice at the Bahan shop.", text(coupon, R.id.item_coupon_detail));
            alertSaying("Use this coupon now?").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // The server refuses "OTHER1" and accepts "BAHAN7", so only the second pass reaches
            // the used-code dialog.
            if (shopCode.equals("OTHER1")) {
                alertSaying("This shop code is not valid for this coupon.");
            } else {
                TestServer.waitFor(() -> coupon.usedDialog != null && coupon.usedDialog.isShowing());
                assertTrue(((TextView) coupon.usedDialog.findViewById(R.id.tv_coupon_code_use)).getText().toString()
                        .matches("Code: U\\d{6}"));
            }
        }
    }

    @Test
    public void theOneTimeCodeLinkPutsTheServersCodeInTheCouponQr() throws Exception {
        // The card home is opened first so the signed-in card data is in place before the link is
        // handled.
        CardScreens.cardHome("Shwe Palin Member Card");
        // The link's last field, 4821, must turn up as the last field of the QR text.
        CouponActivity coupon = (CouponActivity) openLink("ldcd://PC:C1001:1:0:4821");
        ImageView qr = coupon.findViewById(R.id.qr_coupon);
        // The view shows a placeholder until the coupon's QR is drawn from the server's code.
        TestServer.waitFor(() -> {
            try {
                // While the view holds the placeholder, decoding fails and counts as not yet
                // drawn.
                return qrText(qr).endsWith(":4821");
            } catch (Exception notYet) {
                return false;
            }
        });
        assertTrue(qr.isShown());
    }

    @Test
    public void aCouponLinkOpensThatCouponAndOffersToUseIt() throws Exception {
        CardScreens.cardHome("Shwe Palin Member Card");
        // This link opens coupon 501 of card 1001 and prompts for its use at once.
        CouponActivity coupon = shown((CouponActivity) openLink("ldcd://ybatqbpneq:UC:C1001:501"));
        assertEquals("10% off any drink at Shwe Palin shops.", text(coupon, R.id.item_coupon_detail));
        alertSaying("Use this coupon now?");
        // The "synera" scheme is handled like the "ldcd" scheme and opens coupon 506.
        CouponActivity viaScheme = shown((CouponActivity) openLink("synera://UC:C1001:506"));
        assertEquals("Cinema night pass for members.", text(viaScheme, R.id.item_coupon_detail));
    }

    @Test
    public void livePassesShowTheirPassOrCountDownToTheirStart() throws Exception {
        CouponList coupons = openCoupons();
        CouponActivity lounge = openCoupon(coupons, 0, "A 3-hour pass to the members' lounge.");
        // A live pass shows its live QR and live button in place of the use button.
        assertEquals(View.VISIBLE, lounge.findViewById(R.id.qr_live).getVisibility());
        assertEquals(View.VISIBLE, lounge.findViewById(R.id.item_feed_button_live).getVisibility());
        assertEquals(View.GONE, lounge.findViewById(R.id.item_feed_button_verify).getVisibility());
        assertTrue(text(lounge, R.id.item_feed_duration).startsWith("Until "));
        CouponActivity cinema = openCoupon(coupons, 0, "Cinema night pass for members.");
        Button start = cinema.findViewById(R.id.item_feed_button_verify);
        assertFalse(start.isEnabled());
        // A pass that has not started has its button disabled, and the button counts the hours
        // until the start.
        assertTrue(start.getText().toString(), start.getText().toString().matches("Starts: \\d+ hours.*"));
    }

    @Test
    public void usedExpiredAndUnknownCouponsCannotBeUsed() throws Exception {
        CouponList coupons = openCoupons();
        // Used and expired coupons open from the Inactive page with their button disabled and
        // labelled with the reason.
        Button used = openCoupon(coupons, 1, "Free delivery on your next order.").findViewById(R.id.item_feed_button_verify);
        assertFalse(used.isEnabled());
        assertEquals("Used", used.getText().toString());
        Button expired = openCoupon(coupons, 1, "20% off a birthday cake.").findViewById(R.id.item_feed_button_verify);
        assertFalse(expired.isEnabled());
        assertEquals("Expired", expired.getText().toString());
        // Coupon 599 is not on the card, so the screen finishes and shows a toast instead of the
        // coupon.
        CouponActivity unknown = shown((CouponActivity) openLink("ldcd://ybatqbpneq:UC:C1001:599"));
        assertTrue(unknown.isFinishing());
        assertEquals("You don't have this coupon.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ticketCardAndShopLinksOpenWhatTheyName() throws Exception {
        CardScreens.cardHome("Shwe Palin Member Card");
        // A card link opens no coupon; it forwards to InformationActivity with the card as
        // "cardid".
        Activity card = openLink("ldcd://MC:C1001");
        Intent information = shadowOf(card).getNextStartedActivity();
        assertEquals(InformationActivity.class.getName(), information.getComponent().getClassName());
        assertEquals("OL1001", information.getStringExtra("cardid"));
        Activity order = openLink("synera://SO:C1001:77");
        Intent web = shadowOf(order).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        // An order link starts WebActivity with view 3 and the order number 77 as
        // "extra.detail_id".
        assertEquals(3, web.getIntExtra("extra.view", 0));
        assertEquals("77", web.getStringExtra("extra.detail_id"));
        Activity ticket = openLink("ldcd://TK:RC1001D");
        // The expected message is built from the resource with 60 points and the card's name, so a
        // change in wording or amount fails here.
        AlertDialog added = alertSaying(context.getString(R.string.add_point_success_alert, 60, "Shwe Palin Member Card"));
        added.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the start posted by the button run before the started intent is read.
        ShadowLooper.idleMainLooper();
        Intent points = shadowOf(ticket).getNextStartedActivity();
        assertEquals(PointList.class.getName(), points.getComponent().getClassName());
        assertEquals("OL1001", points.getStringExtra("card_id"));
    }
}
