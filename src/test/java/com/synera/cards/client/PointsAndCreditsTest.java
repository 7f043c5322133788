/*
 * Robolectric tests drive the points and credits screens of a signed-in member card against the
 * test server and check both what the screens show and the balance the server reports afterwards.
 * Before each test, setUp gets the CardServer, signs in and grants the camera permission. The
 * helpers open a card-home menu entry, build the points screen and wait for its first load, answer
 * the QR scanner, and press dialog buttons. Tests read balance() before acting and assert a
 * difference from it, because screens and server answers arrive asynchronously and
 * TestServer.waitFor polls until a condition holds.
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.RecyclerView;

import com.synera.cards.client.newhome.CreditList;
import com.synera.cards.client.newhome.PointList;
import com.synera.cards.shwepalin.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.support.ApiClient;
import app.support.ApiConfig;
import stubs.server.CardServer;

@RunWith(RobolectricTestRunner.class)
public class PointsAndCreditsTest {
    /**
     * The application context, used to build intents and API clients directly, without going
     * through a screen.
     */
    private Context context;
    /**
     * Lets tests read the server-side balance and create point-use requests, independent of the
     * UI.
     */
    private CardServer server;

    @Before
    public void setUp() throws Exception {
        server = TestServer.get();
        context = RuntimeEnvironment.getApplication();
        TestServer.signIn(context);
        // The use and get buttons start QrScannerActivity, so the camera permission is granted up
        // front for every test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    /**
     * Reads the server's balance for member "200001" on card "OL1001", the card every test here
     * works on, so assertions can compare before and after an action.
     */
    private int balance() {
        return server.pointBalance("200001", "OL1001");
    }

    /** The Shwe Palin card's home from the card list, and the screen its menu entry (0 Points, 2 Credits) starts. */
    private Intent menuEntry(int entry) throws Exception {
        // Clicks the grid child at the given index, then returns the started intent without
        // building it so the caller can check its target class first.
        CardHomeActivity home = CardScreens.cardHome("Shwe Palin Member Card");
        RecyclerView grid = CardScreens.grid(home);
        grid.getChildAt(entry).performClick();
        return shadowOf(home).getNextStartedActivity();
    }

    /** The points screen with its first history load shown (a card not yet held is fetched first). */
    private PointList points(Intent intent) throws Exception {
        // setup() takes the activity through create, start and resume. It then waits until the
        // reward button exists and is enabled, which the tests treat as the first history load
        // having finished.
        PointList points = Robolectric.buildActivity(PointList.class, intent).setup().get();
        TestServer.waitFor(() -> points.findViewById(R.id.point_get_rewardn) != null
                && points.findViewById(R.id.point_get_rewardn).isEnabled());
        return points;
    }

    private String text(Activity activity, int id) {
        // Throws ClassCastException if the id is not a TextView, and NullPointerException if the
        // view is absent.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Presses the use (or get) button and hands the scanner's answer back as the scanner returns it. */
    private void scan(PointList points, int button, String extra, String text) {
        // Pressing the button must start QrScannerActivity; the next line asserts that before any
        // answer is fed back.
        points.findViewById(button).performClick();
        Intent scanner = shadowOf(points).getNextStartedActivity();
        assertEquals(QrScannerActivity.class.getName(), scanner.getComponent().getClassName());
        // "result" is always put, empty at first; when extra is also "result", the second putExtra
        // replaces it, and when extra is "code" the screen receives an empty "result" plus the
        // code.
        Intent data = new Intent().putExtra("result", "").putExtra(extra, text);
        shadowOf(points).receiveResult(scanner, Activity.RESULT_OK, data);
        // Runs the work the result posted, so any toast or dialog exists when the caller asserts
        // on it.
        ShadowLooper.idleMainLooper();
    }

    private void yes() {
        // Presses the positive button of the most recent alert dialog, so a dialog must already be
        // showing.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private TextView child(ViewGroup group, String text) {
        // Only the group's current children are searched, and each must contain a reward_name
        // view; if none matches, the AssertionError carries the missing text.
        for (int i = 0; i < group.getChildCount(); i++) {
            TextView name = group.getChildAt(i).findViewById(R.id.reward_name);
            if (name.getText().toString().equals(text)) {
                return name;
            }
        }
        throw new AssertionError(text);
    }

    @Test
    public void pointsShowTheBalanceAndHistoryAndFilterToUsed() throws Exception {
        Intent intent = menuEntry(0);
        assertEquals(PointList.class.getName(), intent.getComponent().getClassName());
        PointList points = points(intent);
        // "%,d" groups thousands, so a balance of 12345 must show as "12,345".
        assertEquals(String.format("%,d", balance()), text(points, R.id.point_point));
        RecyclerView history = points.findViewById(R.id.point_history);
        assertTrue(history.getAdapter().getItemCount() >= 3);

        points.findViewById(R.id.filter).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((ListView) popup.getContentView()).performItemClick(null, 2, 0);
        TestServer.waitFor(() -> text(points, R.id.point_label).equals("Points used"));
        assertTrue(text(points, R.id.point_point).startsWith("-"));
        for (int i = 0; i < history.getAdapter().getItemCount(); i++) {
            // Each row is created and bound directly with view type 0, so every item is checked
            // even if it would lie off screen.
            RecyclerView.ViewHolder row = history.getAdapter().createViewHolder(history, 0);
            history.getAdapter().bindViewHolder(row, i);
            assertTrue(((TextView) row.itemView.findViewById(R.id.history_point)).getText().toString().startsWith("-"));
        }
    }

    @Test
    public void aShopQrSpendsItsPointsOnTheServer() throws Exception {
        PointList points = points(menuEntry(0));
        int before = balance();
        // The dialog message must repeat the 50 and the last field of the scanned text; only after
        // yes() does the server balance fall by exactly 50.
        scan(points, R.id.point_use_buttonn, "result", "ldcd://UP:C1001:9:50:Free iced coffee");
        assertEquals("Use 50 points for Free iced coffee?",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        yes();
        TestServer.waitFor(() -> balance() == before - 50);
        TestServer.waitFor(() -> "Points used".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
    }

    @Test
    public void aTypedCodeSpendsItsPointsAndOneBeyondTheBalanceShowsTheServersRefusal() throws Exception {
        PointList points = points(menuEntry(0));
        int before = balance();
        // A typed code arrives under the "code" extra rather than "result".
        scan(points, R.id.point_use_buttonn, "code", "C1001:9:50:T9:shop:Free iced coffee");
        yes();
        TestServer.waitFor(() -> "Points used".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        // The on-screen total must follow the server, e.g. 1,000 before gives "950" afterwards.
        TestServer.waitFor(() -> text(points, R.id.point_point).equals(String.format("%,d", before - 50)));
        // This request for 20000 points is sent and refused by the server; the toast comes from
        // that answer, and the balance stays at before - 50.
        scan(points, R.id.point_use_buttonn, "code", "C1001:10:20000:T8:shop:Shwe Palin bicycle");
        yes();
        TestServer.waitFor(() -> "You don't have enough points.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(before - 50, balance());
    }

    @Test
    public void aReceiptTicketAddsItsPointsOnce() throws Exception {
        PointList points = points(menuEntry(0));
        int before = balance();
        // The same receipt text is scanned twice: the first scan adds 120, the second is refused
        // with a toast and leaves the balance at before + 120.
        scan(points, R.id.point_get_buttonn, "result", "TK:RC1001C");
        TestServer.waitFor(() -> "You got 120 points from Shwe Palin Member Card.".equals(
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        assertEquals(before + 120, balance());
        scan(points, R.id.point_get_buttonn, "result", "TK:RC1001C");
        TestServer.waitFor(() -> "This receipt has already been used.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(before + 120, balance());
    }

    @Test
    public void aPointUseTheShopAsksForIsConfirmedOrDeclined() throws Exception {
        int before = balance();
        // Creates a pending request on the server and returns its tid, which the intent carries
        // along with the amount and remark to show.
        String tid = server.requestPointUse("200001", "OL1001", 30, "Shop counter");
        PointList points = points(new Intent(context, PointList.class).putExtra("card_id", "OL1001")
                .putExtra("confirm", "30").putExtra("tid", tid).putExtra("remark", "Shop counter"));
        // The confirmation dialog is expected once the screen resumes again with these extras.
        CardScreens.resumeAgain(points, "confirm_point");
        assertEquals("Use 30 points for Shop counter?",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        yes();
        TestServer.waitFor(() -> balance() == before - 30);

        String declined = server.requestPointUse("200001", "OL1001", 30, "Shop counter");
        PointList again = points(new Intent(context, PointList.class).putExtra("card_id", "OL1001")
                .putExtra("confirm", "30").putExtra("tid", declined).putExtra("remark", "Shop counter"));
        // Declines the second request instead of confirming it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        Fragment fragment = again.getSupportFragmentManager().findFragmentByTag("mytags");
        // Waits until the fragment tagged "mytags" no longer has loader 2, i.e. the decline has
        // finished.
        TestServer.waitFor(() -> LoaderManager.getInstance(fragment).getLoader(2) == null);
        // Confirming the declined tid directly through the API must fail, and the balance must
        // still reflect only the first, confirmed 30.
        assertFalse(new ApiClient(context, ApiConfig.apiUrl).confirmPointUse(declined, "1"));
        assertEquals(before - 30, balance());
    }

    @Test
    public void theRewardButtonOpensTheRewardsAndOneIsGot() throws Exception {
        PointList points = points(menuEntry(0));
        int before = balance();
        points.findViewById(R.id.point_get_rewardn).performClick();
        Intent intent = shadowOf(points).getNextStartedActivity();
        // The reward screen gets the card id as "item_id".
        assertEquals(RewardActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("OL1001", intent.getStringExtra("item_id"));
        RewardActivity rewards = Robolectric.buildActivity(RewardActivity.class, intent).setup().get();
        ViewGroup list = rewards.findViewById(R.id.reward_list);
        TestServer.waitFor(() -> list.getChildCount() > 0);
        ((View) child(list, "Free iced coffee").getParent()).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.reward_submit).performClick();
        TestServer.waitFor(() -> balance() == before - 50);
        // The success message includes a reward code, and the header must show the new balance.
        TestServer.waitFor(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Code: RW"));
        TestServer.waitFor(() -> text(rewards, R.id.reward_point).contains(String.format("%,d", before - 50)));
    }

    @Test
    public void rewardsBeyondTheBalanceCannotBeGotAndOneNeedingCardDetailsAsksForThem() throws Exception {
        int before = balance();
        // The reward screen is opened directly, with the current balance passed as "item_point".
        RewardActivity rewards = Robolectric.buildActivity(RewardActivity.class, new Intent(context, RewardActivity.class)
                .putExtra("item_id", "OL1001").putExtra("item_point", before)).setup().get();
        ViewGroup list = rewards.findViewById(R.id.reward_list);
        TestServer.waitFor(() -> list.getChildCount() > 0);
        ((View) child(list, "Shwe Palin bicycle").getParent()).performClick();
        // A reward costing more than the passed balance opens a dialog whose submit button is
        // disabled.
        assertFalse(ShadowDialog.getLatestDialog().findViewById(R.id.reward_submit).isEnabled());
        ShadowDialog.getLatestDialog().findViewById(R.id.reward_cancel).performClick();

        ((View) child(list, "Gold voucher").getParent()).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.reward_submit).performClick();
        TestServer.waitFor(() -> rewards.cardDialog != null && rewards.cardDialog.isShowing());
        rewards.idInput.setText("12345");
        rewards.cardDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A five-digit id is rejected with an error on the field, and the card dialog stays open.
        assertEquals("Invalid input", rewards.idInput.getError().toString());
        rewards.idInput.setText("1234567890123");
        rewards.cardFirstInput.setText("4111");
        rewards.cardSecondInput.setText("11");
        rewards.cardDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // With a valid 13-digit id but the last card field still empty, submitting keeps the
        // dialog open.
        assertTrue(rewards.cardDialog.isShowing());
        rewards.cardLastInput.setText("1111");
        rewards.cardDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(rewards.cardDialog.isShowing());
        // Only after all card fields are filled does the dialog close and the server balance drop
        // by 800.
        TestServer.waitFor(() -> balance() == before - 800);
    }

    @Test
    public void qrRulesRefuseWrongCardsAndCodesWithoutAskingTheServer() throws Exception {
        PointList points = points(new Intent(context, PointList.class).putExtra("card_id", "OL1001"));
        int before = balance();
        // One point more than the balance is refused locally with a toast; these checks assert
        // right after scan() without waitFor.
        scan(points, R.id.point_use_buttonn, "result", "ldcd://UP:C1001:9:" + (before + 1) + ":Too much");
        assertEquals("You don't have enough points.", ShadowToast.getTextOfLatestToast());
        scan(points, R.id.point_use_buttonn, "result", "ldcd://UP:C1002:9:50:Other card");
        assertEquals("Wrong Card", ShadowToast.getTextOfLatestToast());
        // A different code prefix for the same card is refused as "Wrong QR".
        scan(points, R.id.point_use_buttonn, "result", "ldcd://UC:C1001:9:50:Coupon");
        assertEquals("Wrong QR", ShadowToast.getTextOfLatestToast());
        // Receipt text without the "TK:" prefix is refused by the get button.
        scan(points, R.id.point_get_buttonn, "result", "RC1001A");
        assertEquals("Wrong QR", ShadowToast.getTextOfLatestToast());
        // None of the refused scans changed the server balance.
        assertEquals(before, balance());
    }

    @Test
    public void creditsShowTheCardsCreditsAndOnesHistory() throws Exception {
        Intent intent = menuEntry(2);
        assertEquals(CreditList.class.getName(), intent.getComponent().getClassName());
        CreditList credits = Robolectric.buildActivity(CreditList.class, intent).setup().get();
        RecyclerView list = credits.findViewById(R.id.listview);
        TestServer.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        // Measures unspecified and then lays out at 1080x1920 so the RecyclerView creates child
        // views; getChildAt would return null without layout.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        assertEquals("15000.50 MMK", ((TextView) list.getChildAt(0).findViewById(R.id.credit_amount)).getText().toString());
        list.getChildAt(0).performClick();
        Intent open = shadowOf(credits).getNextStartedActivity();
        assertEquals(CreditsActivity.class.getName(), open.getComponent().getClassName());

        CreditsActivity credit = Robolectric.buildActivity(CreditsActivity.class, open).setup().get();
        RecyclerView history = credit.findViewById(R.id.listview);
        // The detail screen loads two history entries and shows the credit's name and amount from
        // the list.
        TestServer.waitFor(() -> history.getAdapter() != null && history.getAdapter().getItemCount() == 2);
        assertEquals("Gift credit", text(credit, R.id.credit_name));
        assertEquals("15000.50 MMK", text(credit, R.id.credit_amount));
    }

    @Test
    public void aCreditOpenedByItsQrFindsItsNameAndUnitAndAStrangerCardCloses() throws Exception {
        // Opened from a QR with no "name" or "unit" extra, the screen must still show both, e.g.
        // "Coffee stamps" and "7 stamps".
        CreditsActivity credit = Robolectric.buildActivity(CreditsActivity.class, new Intent(context, CreditsActivity.class)
                .putExtra("cardid", "OL1001").putExtra("cdid", "C2").putExtra("code", "ldcd://UD:C1001:C2")).setup().get();
        RecyclerView history = credit.findViewById(R.id.listview);
        TestServer.waitFor(() -> history.getAdapter() != null && history.getAdapter().getItemCount() == 1);
        assertEquals("Coffee stamps", text(credit, R.id.credit_name));
        assertEquals("7 stamps", text(credit, R.id.credit_amount));

        CreditsActivity stranger = Robolectric.buildActivity(CreditsActivity.class, new Intent(context, CreditsActivity.class)
                .putExtra("cardid", "OL9999").putExtra("cdid", "C1").putExtra("name", "Gift").putExtra("unit", "MMK")).setup().get();
        // A card id the signed-in member does not hold makes the screen finish, even with name and
        // unit given.
        TestServer.waitFor(stranger::isFinishing);
    }
}
