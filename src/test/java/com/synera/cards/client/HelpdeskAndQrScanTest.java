/*
 * Drives the help-desk thread and the QR scanner under Robolectric against the test server, with
 * an account signed in before each test. The helpers chain together: openDesk and send wait on
 * thread, which lays the list out and reads its row texts. scan builds a real QrScannerActivity,
 * hands its detector one barcode and returns the scanner's result intent; dispatch gives that
 * intent to the card home, and bind follows the bind screen the home then starts and returns the
 * server's toast. imageOf and posted read the provider's messages table rather than the screen,
 * and posted first reloads the thread from the server, so its count reflects what the server kept.
 */
package com.synera.cards.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.util.SparseArray;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.synera.cards.client.newhome.HelpdeskList;
import com.synera.cards.client.newhome.PointList;
import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.shwepalin.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import app.feed.HelpDeskFragment;
import app.support.ApiClient;
import app.support.ApiConfig;

@RunWith(RobolectricTestRunner.class)
public class HelpdeskAndQrScanTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The help desk, the bind screen and the scanned codes all act for the signed-in account.
        TestServer.signIn(context);
    }

    /** The texts of the help-desk rows, oldest first, once the list has settled. */
    private List<String> thread(HelpdeskList desk) {
        // A 20000-pixel-tall layout binds every row of the thread at once; a shorter one would
        // create only the rows that fit, and later messages would be missed.
        RecyclerView list = desk.findViewById(R.id.feedlist);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.item_feed_detail);
            // Rows without a detail text view are skipped, so only message rows are returned.
            if (text != null) {
                texts.add(text.getText().toString());
            }
        }
        return texts;
    }

    private HelpdeskList openDesk(Intent intent) throws Exception {
        HelpdeskList desk = Robolectric.buildActivity(HelpdeskList.class, intent).setup().get();
        // The greeting is the server's first message, so its arrival shows the thread has loaded.
        TestServer.waitFor(() -> thread(desk).contains("Hello, how can we help you?"));
        return desk;
    }

    /** The address of the newest picture the account sent, as stored from the server's answer. */
    private String imageOf(HelpdeskList desk) {
        // Picture messages are stored with an empty text; rows are sorted by timestamp ascending,
        // so moveToLast gives the newest, and the result is null when there is none.
        try (Cursor image = context.getContentResolver().query(CardProvider.MSGS_URI, new String[]{"image"},
                "card_id = ? and msg = ''", new String[]{"OL1001"}, "timestamp asc")) {
            return image.moveToLast() ? image.getString(0) : null;
        }
    }

    /** How many of the account's help-desk messages on the server have this text. */
    private int posted(String text) {
        // Loads the card's messages from index 0 into the provider before counting, so the count
        // reflects the server and not only what the screen stored.
        new ApiClient(context, ApiConfig.apiUrl).loadMessages("OL1001", 0);
        try (Cursor rows = context.getContentResolver().query(CardProvider.MSGS_URI, null,
                "card_id = ? and msg = ?", new String[]{"OL1001", text}, null)) {
            return rows.getCount();
        }
    }

    private void send(HelpdeskList desk) throws Exception {
        // The row count before the send; the wait ends only once the list has grown past it.
        int shown = thread(desk).size();
        desk.findViewById(R.id.msg_send_button).performClick();
        TestServer.waitFor(() -> thread(desk).size() > shown);
    }

    /** The scanner as the card home starts it, handed the text its detector decoded. */
    private Intent scan(String text) {
        // The camera permission is granted before the scanner is built, so its setup finds it
        // already granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        QrScannerActivity scanner = Robolectric.buildActivity(QrScannerActivity.class).setup().get();
        SparseArray<Barcode> codes = new SparseArray<>();
        // A Barcode with only rawValue set, stored under key 0, is all the scanner reads here; no
        // camera frames are involved.
        Barcode code = new Barcode();
        code.rawValue = text;
        codes.put(0, code);
        // The detections are handed straight to the scanner, as its detector would hand them over.
        scanner.receiveDetections(new Detector.Detections<>(codes, new Frame.Metadata(), true));
        // Idling runs the work the scanner posted, after which it must be finishing with its
        // result set.
        ShadowLooper.idleMainLooper();
        assertTrue(scanner.isFinishing());
        return shadowOf(scanner).getResultIntent();
    }

    private void dispatch(CardHomeActivity home, Intent result) {
        // The result goes straight to onActivityResult with RESULT_OK, so no real
        // startActivityForResult round trip is needed.
        home.onActivityResult(13320, Activity.RESULT_OK, result);
        ShadowLooper.idleMainLooper();
    }

    /** Confirms the bind screen the home started and returns the server's answer as shown. */
    private String bind(CardHomeActivity home, String code) throws Exception {
        // The home must have started the bind screen with the card id and the scanned code; a
        // wrong screen or extra fails here.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(BindPlasticActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("OL1001", intent.getStringExtra("card_id"));
        assertEquals(code, intent.getStringExtra("code"));
        BindPlasticActivity screen = Robolectric.buildActivity(BindPlasticActivity.class, intent).setup().get();
        // Cleared so that the latest toast can only be this screen's answer.
        ShadowToast.reset();
        screen.findViewById(R.id.bind_confirm).performClick();
        TestServer.waitFor(() -> ShadowToast.getLatestToast() != null);
        // The answer and whether the screen closed come back as one string: a successful bind
        // gives "... (closed)", while a refusal keeps the screen open and adds nothing.
        return ShadowToast.getTextOfLatestToast() + (screen.isFinishing() ? " (closed)" : "");
    }

    @Test
    public void theHelpDeskShowsTheThreadAndSendsTextThenAnImage() throws Exception {
        CardHomeActivity home = CardScreens.cardHome("Shwe Palin Member Card");
        RecyclerView grid = CardScreens.grid(home);
        // Grid item 4 opens the help desk.
        grid.getChildAt(4).performClick();
        HelpdeskList desk = openDesk(shadowOf(home).getNextStartedActivity());

        ((EditText) desk.findViewById(R.id.msg_comment_text)).setText("Is the shop open on Sunday?");
        send(desk);
        desk.findViewById(R.id.msg_add_image).performClick();
        // The add-image button starts the picker for a result; its class is checked before the
        // result is faked.
        Intent pick = shadowOf(desk).getNextStartedActivityForResult().intent;
        assertEquals("com.synera.imagepickercropper.PickActivity", pick.getComponent().getClassName());
        // A three-byte file in the cache folder stands as the picked photo; only its upload is
        // tested, not its content.
        File photo = new File(context.getCacheDir(), "shop.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(new byte[]{1, 2, 3});
        }
        // Returns the file's URI as the picker's result, after which send uploads it.
        shadowOf(desk).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        send(desk);

        HelpDeskFragment chat = (HelpDeskFragment) desk.getSupportFragmentManager().findFragmentByTag("mytags");
        // Deleting the local rows and notifying the fragment must empty the list, which shows the
        // list reads only the provider.
        context.getContentResolver().delete(CardProvider.MSGS_URI, "card_id = ?", new String[]{"OL1001"});
        chat.notifyDataChanged();
        assertTrue(thread(desk).isEmpty());
        // A refresh reloads the thread from the server, bringing back the sent text and picture.
        chat.onRefresh();
        TestServer.waitFor(() -> thread(desk).contains("Is the shop open on Sunday?"));
        List<String> texts = thread(desk);
        // The picture was sent right after the text, so its row, whose detail text is empty, must
        // come next; the list is printed when this fails.
        int sent = texts.lastIndexOf("Is the shop open on Sunday?");
        assertEquals("Hello, how can we help you?", texts.get(0));
        assertEquals(texts.toString(), "", texts.get(sent + 1));
        // The stored picture address points under the server's upload/helpdesk/ path.
        assertTrue(imageOf(desk), imageOf(desk).startsWith(ApiConfig.BASE_URL + "upload/helpdesk/"));
    }

    @Test
    public void anOrderSubjectIsPostedOnceAndAnEmptyMessageIsNotSent() throws Exception {
        CardScreens.cardHome("Shwe Palin Member Card");
        // Counted first, so the test checks for exactly one more message rather than an absolute
        // number.
        int before = posted("Order ID:5001");
        ActivityController<HelpdeskList> controller = Robolectric.buildActivity(HelpdeskList.class,
                new Intent(context, HelpdeskList.class).putExtra("card_id", "OL1001").putExtra("initstring", "Order ID:5001"));
        HelpdeskList desk = controller.setup().get();
        View sendButton = desk.findViewById(R.id.msg_send_button);
        // The send button enabled with an empty field means the subject was sent rather than left
        // in the field.
        TestServer.waitFor(() -> sendButton.isEnabled() && ((EditText) desk.findViewById(R.id.msg_comment_text)).length() == 0);
        Dialog progress = ShadowDialog.getLatestDialog();
        sendButton.performClick();
        // An empty message opens no new progress dialog: the latest dialog is still the same
        // object.
        assertSame(progress, ShadowDialog.getLatestDialog());
        // A recreated desk must not post the subject again; the server count below must rise by
        // one only.
        controller.recreate();
        TestServer.waitFor(() -> thread(controller.get()).contains("Order ID:5001"));
        assertEquals(before + 1, posted("Order ID:5001"));
    }

    @Test
    public void theQrTabAsksForTheCameraAndAScannedPointsQrOpensThePoints() throws Exception {
        CardHomeActivity home = CardScreens.cardHome("Shwe Palin Member Card");
        BottomNavigationView bar = home.findViewById(R.id.bottom_bar);
        // Selects the item whose id is the menu size minus one, which is the QR tab here.
        bar.setSelectedItemId(bar.getMenu().size() - 1);
        String[] asked = shadowOf(home).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.CAMERA, asked[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The permission answer is delivered by hand, after which the home starts the scanner for
        // a result.
        home.onRequestPermissionsResult(1223, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent scanner = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(QrScannerActivity.class.getName(), scanner.getComponent().getClassName());

        // The scanner's result goes back to the home matched to the request that started it.
        shadowOf(home).receiveResult(scanner, Activity.RESULT_OK, scan("synera://UP:C1001:7:100:T55"));
        Intent points = shadowOf(home).getNextStartedActivity();
        assertEquals(PointList.class.getName(), points.getComponent().getClassName());
        // The points screen gets the same code with the synera scheme replaced by ldcd.
        assertEquals("ldcd://UP:C1001:7:100:T55", points.getStringExtra("arg_use_qr"));
        assertEquals("OL1001", points.getStringExtra("card_id"));
    }

    @Test
    public void aBindCodeBindsOnceAndAnUnknownTextIsRefusedByTheServer() throws Exception {
        CardHomeActivity home = CardScreens.cardHome("Shwe Palin Member Card");
        // The same bind code is sent twice: the first bind succeeds and closes the screen, and the
        // second is refused and leaves it open.
        dispatch(home, scan("synera://BP:C1001:8800100001"));
        assertEquals("Your plastic card is now bound to Shwe Palin Member Card. (closed)", bind(home, "8800100001"));
        dispatch(home, scan("synera://BP:C1001:8800100001"));
        assertEquals("This plastic card is already bound.", bind(home, "8800100001"));
        // The spaces around the typed number are dropped before it reaches the bind screen, as the
        // "12345" code checked in bind shows.
        dispatch(home, scan(" 12345 "));
        assertEquals("This plastic card number is not known for this card.", bind(home, "12345"));
    }

    @Test
    public void couponAndReceiptCodesReachTheirScreenAndTask() throws Exception {
        CardHomeActivity home = CardScreens.cardHome("Shwe Palin Member Card");
        dispatch(home, scan("synera://UC:C1001:501"));
        Intent coupon = shadowOf(home).getNextStartedActivity();
        assertEquals(CouponActivity.class.getName(), coupon.getComponent().getClassName());
        // The coupon screen receives the code as its data, checked as an exact string.
        assertEquals("ldcd://ybatqbpneq:UC:C1001:501", coupon.getDataString());

        // A coupon's one-time code: the server's answer, accepted or refused.
        for (String[] answer : new String[][]{{"synera://PC:C1001:2:X:4711", "The code is accepted."}, {"synera://PC:C1001:2:X:47", "This code is not valid."}}) {
            ShadowToast.reset();
            dispatch(home, scan(answer[0]));
            TestServer.waitFor(() -> ShadowToast.getLatestToast() != null);
            assertEquals(answer[1], ShadowToast.getTextOfLatestToast());
        }

        // A receipt code prefixed "TK:" is redeemed through the server, whose answer shows as an
        // alert dialog.
        dispatch(home, scan("TK:RC1001S"));
        TestServer.waitFor(() -> "You got 60 points from Shwe Palin Member Card.".equals(
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));

        // Typing the code and pressing the button gives the same kind of result intent a scan
        // does; the receipt just used is then refused as already used.
        QrScannerActivity scanner = Robolectric.buildActivity(QrScannerActivity.class).setup().get();
        ((EditText) scanner.findViewById(R.id.qr_input)).setText("RC1001S");
        scanner.findViewById(R.id.qr_code_button).performClick();
        ShadowToast.reset();
        dispatch(home, shadowOf(scanner).getResultIntent());
        TestServer.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("This receipt has already been used.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void codesOfAnotherCardOrCutShortAreRejected() throws Exception {
        CardHomeActivity home = CardScreens.cardHome("Shwe Palin Member Card");
        // Codes naming card C1003 are refused as another card's; codes with parts missing are
        // refused as malformed.
        String[][] answers = {{"synera://UP:C1003:7:100:T55", "Invalid Card"}, {"synera://UD:C1003:C1", "Invalid Card"},
                {"synera://BP:C1003:8800100001", "Invalid Card"}, {"synera://PC:C1001", "Wrong QR"}, {"TK", "Wrong QR"},
                {"synera://MC", "Wrong QR"}};
        for (String[] answer : answers) {
            ShadowToast.reset();
            dispatch(home, scan(answer[0]));
            // The toast is read right after dispatch with no wait, so each refusal must be shown
            // once the main looper is idle; the code is the failure message.
            assertEquals(answer[0], answer[1], ShadowToast.getTextOfLatestToast());
        }
    }
}
