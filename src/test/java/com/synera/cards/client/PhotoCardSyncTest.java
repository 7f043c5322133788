/*
 * Robolectric tests of the account's background sync and of photo card editing. sync follows the
 * system's path: it requests a sync, finds the app's sync adapter service from the manifest,
 * checks that the service's XML metadata names the app's authority and account type, binds the
 * service and calls startSync as the system uid. The end of a sync is seen as a new entry in
 * broadcasts, filled by the receiver that setUp registers, so setUp must run before any sync.
 * Photo card tests go from the card list to the store to PhotoCardEdit, answer the picture picker
 * with files fetched from the test server, swipe photo rows, confirm, then read CardProvider
 * tables through column.
 */
package com.synera.cards.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.client.view.DragAndSwipeListView;
import com.synera.cards.shwepalin.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import app.support.ApiConfig;

/**
 * The account's background sync, run as Android runs a sync adapter, and photo cards made in the
 * store or opened from the card home, edited, and uploaded by the next sync.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoCardSyncTest {
    private Context context;
    /**
     * Actions of every DATA_UPDATED and DATA_UPDATE_FAIL broadcast, in arrival order; sync waits
     * for the list to grow, and tests read its last entry.
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter("com.synera.cards.client.DATA_UPDATED");
        filter.addAction("com.synera.cards.client.category.DATA_UPDATE_FAIL");
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }
    /**
     * Asks for a sync as the app does, then runs it as Android does: the service that declares a
     * sync adapter for the app's authority and account type is bound and told to start.
     */
    private void sync(Account account) throws Exception {
        String authority = context.getString(R.string.account_authority);
        Bundle extras = new Bundle();
        // The same extras bundle is passed to startSync below, so the adapter receives what was
        // requested.
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        ContentResolver.requestSync(account, authority, extras);
        // The SyncAdapter action restricted to the app's package; get(0) takes the first matching
        // service and throws if there is none.
        Intent bind = new Intent("android.content.SyncAdapter").setPackage(context.getPackageName());
        ServiceInfo service = context.getPackageManager().queryIntentServices(bind, PackageManager.GET_META_DATA).get(0).serviceInfo;
        // The metadata entry holds the resource id of the XML file describing the sync adapter.
        XmlResourceParser xml = context.getResources().getXml(service.metaData.getInt("android.content.SyncAdapter"));
        // Advances to the first start tag, the root element whose attributes are read below; the
        // loop body is empty on purpose.
        while (xml.next() != XmlResourceParser.START_TAG) {
        }
        String android = "http://schemas.android.com/apk/res/android";
        // Both attributes are resource references, so they are resolved through getString; a
        // missing attribute gives the default 0, and getString(0) throws.
        assertEquals(authority, context.getString(xml.getAttributeResourceValue(android, "contentAuthority", 0)));
        assertEquals(account.type, context.getString(xml.getAttributeResourceValue(android, "accountType", 0)));
        // The service class named in the manifest is loaded and created with the bind intent, then
        // bound directly instead of being started.
        Service adapter = Robolectric.buildService(Class.forName(service.name).asSubclass(Service.class), bind).create().get();
        // Counting first means the wait below ends only on a broadcast sent after this sync
        // starts.
        int before = broadcasts.size();
        // The system's sync manager is the caller the adapter answers.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        ISyncAdapter.Stub.asInterface(adapter.onBind(bind)).startSync(null, authority, account, extras);
        ShadowBinder.reset();
        TestServer.waitFor(() -> broadcasts.size() > before);
    }

    private List<String> column(Uri uri, String column, String where) {
        List<String> values = new ArrayList<>();
        // Ordered by card_id so results compare as fixed lists; where is raw SQL, and callers
        // build it by concatenating ids.
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{column}, where, null, "card_id")) {
            while (cursor.moveToNext()) {
                values.add(cursor.getString(0));
            }
        }
        return values;
    }

    /** A picture the device holds, as the picker gives it. */
    private Uri picture(String name) throws Exception {
        // Downloads a test image into the cache directory under the given name and returns its
        // file URI, standing where a gallery picker's answer would.
        File file = new File(context.getCacheDir(), name + ".png");
        try (InputStream in = new URL(ApiConfig.baseUrl + "images/test/" + name + ".png").openStream()) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return Uri.fromFile(file);
    }

    private static void pick(PhotoCardEdit edit, Uri picture) {
        edit.findViewById(R.id.photocard_add).performClick();
        // The add button starts the picker for a result; the test answers that request with
        // RESULT_OK and the picture as data, without running a picker.
        shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(picture));
    }

    private static DragAndSwipeListView photos(PhotoCardEdit edit) {
        DragAndSwipeListView list = edit.findViewById(R.id.photocard_photos);
        // An exact 1080 by 1600 measure and layout creates the row children, so getChildAt and
        // getTop work for swipe.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1600);
        return list;
    }

    /** A finger moving along a row from x to toX. */
    private static void swipe(DragAndSwipeListView list, int row, float x, float toX) {
        // Ten pixels below the row's top edge, so every event lands inside that row.
        float y = list.getChildAt(row).getTop() + 10;
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // Three moves at quarter steps between x and toX, for 100 to 900 at 300, 500 and 700, with
        // event times 10 to 30 ms, then the up event at toX at 40 ms.
        for (int i = 1; i <= 3; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(0, 10 * i, MotionEvent.ACTION_MOVE, x + (toX - x) * i / 4, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(0, 40, MotionEvent.ACTION_UP, toX, y, 0));
    }

    /** The button's dialog, answered yes. */
    private static void confirm(View button) {
        button.performClick();
        // Presses the positive button of the newest AlertDialog, then idles the main looper to run
        // work the answer posted.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private PhotoCardEdit addPhotoCardInStore() {
        MycardsActivity cards = Robolectric.buildActivity(MycardsActivity.class).setup().get();
        shadowOf(cards).clickMenuItem(R.id.action_store);
        shadowOf(cards).getNextStartedActivityForResult();
        // The store is built from the intent the card list started through its store menu action;
        // the add photo action then starts PhotoCardEdit.
        StoreActivity store = Robolectric.buildActivity(StoreActivity.class, shadowOf(cards).getNextStartedActivity()).setup().get();
        shadowOf(store).clickMenuItem(R.id.action_add_photo);
        Intent intent = shadowOf(store).getNextStartedActivity();
        assertEquals(PhotoCardEdit.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(PhotoCardEdit.class, intent).setup().get();
    }

    @Test
    public void aSyncFetchesTheAccountsCardsAndSetsLastSyncAndTheBadge() throws Exception {
        Account account = TestServer.signIn(context);
        // Taken before the sync, so lastsync must be at or after it.
        long start = System.currentTimeMillis();
        sync(account);
        assertEquals("com.synera.cards.client.DATA_UPDATED", broadcasts.get(broadcasts.size() - 1));
        assertEquals(List.of("OL1001", "OL1002"), column(CardProvider.CARDS_URI, "card_id", null));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getLong("lastsync", 0) >= start);
        int unread = 0;
        for (String count : column(CardProvider.CARDS_URI, "unread_feeds", null)) {
            // column returns strings, so each card's unread_feeds is parsed; the sum must be above
            // 0 for the badge comparison to mean anything.
            unread += Integer.parseInt(count);
        }
        assertTrue(unread > 0);
        // -1 as the default makes a missing badge count fail the comparison.
        assertEquals(unread, context.getSharedPreferences("badge", Context.MODE_PRIVATE).getInt("count", -1));
    }

    @Test
    public void aPhotoCardMadeInTheStoreIsUploadedByTheNextSync() throws Exception {
        Account account = TestServer.newUser(context);
        PhotoCardEdit edit = addPhotoCardInStore();
        // The local id the editor was opened with, before any upload.
        String draft = edit.getIntent().getStringExtra("card_id");
        Uri kept = picture("library");
        pick(edit, picture("blurred"));
        pick(edit, kept);
        // Swiping row 0 to the right removes the first picture, leaving only the kept one.
        swipe(photos(edit), 0, 100, 900);
        assertEquals(1, photos(edit).getAdapter().getCount());
        ((EditText) edit.findViewById(R.id.photocard_name)).setText("Library card");
        ((Spinner) edit.findViewById(R.id.photocard_option)).setSelection(2);
        ShadowLooper.idleMainLooper();
        confirm(edit.findViewById(R.id.photocard_confirm));
        assertTrue(edit.isFinishing());
        // After saving, the draft row has status "D" and is not yet on the server.
        assertEquals(List.of("D"), column(CardProvider.CARDS_URI, "status", "card_id = '" + draft + "'"));

        sync(account);
        List<String> photoCards = column(CardProvider.CARDS_URI, "card_id", "card_type = 1");
        assertEquals(1, photoCards.size());
        String card = photoCards.get(0);
        // The server records the new card under the account's uid user data.
        assertTrue(TestServer.get().holds(AccountManager.get(context).getUserData(account, "uid"), card));
        assertEquals(List.of("Library card"), column(CardProvider.CARDS_URI, "name", "card_id = '" + card + "'"));
        List<String> images = column(CardProvider.IMAGES_REAL_URI, "img_url", "card_id = '" + card + "'");
        assertEquals(1, images.size());
        try (InputStream uploaded = new URL(images.get(0)).openStream(); InputStream picked = context.getContentResolver().openInputStream(kept)) {
            // The uploaded image must match the kept picture byte for byte.
            assertTrue(java.util.Arrays.equals(picked.readAllBytes(), uploaded.readAllBytes()));
        }
        // The draft row is gone, replaced by the card under its server id.
        assertTrue(column(CardProvider.CARDS_URI, "card_id", "card_id = '" + draft + "'").isEmpty());
        // Made now, in the epoch seconds of the card table, as the card image pager shows it.
        long created = Long.parseLong(column(CardProvider.CARDS_URI, "created", "card_id = '" + card + "'").get(0));
        // The 600 second window allows for slow runs; the failure message shows the value read.
        assertTrue(String.valueOf(created), Math.abs(created - System.currentTimeMillis() / 1000) < 600);
        // The account's card web page lists the photo card by its name.
        WebActivity web = Robolectric.buildActivity(WebActivity.class, new Intent(context, WebActivity.class).putExtra("extra.id", "1001")).setup().get();
        // The URL the web screen loaded is fetched directly, since the WebView does not load it
        // here.
        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf((WebView) web.findViewById(R.id.fullscreen_webview)).getLastLoadedUrl()).openConnection();
        assertEquals(200, page.getResponseCode());
        assertTrue(new String(page.getInputStream().readAllBytes(), "UTF-8").contains("<li>Library card</li>"));
    }

    @Test
    public void theCardHomesEditMenuOpensAPhotoCardWhichWithoutPhotosIsRemoved() throws Exception {
        TestServer.newUser(context);
        PhotoCardEdit made = addPhotoCardInStore();
        pick(made, picture("ticket"));
        confirm(made.findViewById(R.id.photocard_confirm));
        String draft = made.getIntent().getStringExtra("card_id");

        MycardsActivity list = Robolectric.buildActivity(MycardsActivity.class).setup().get();
        ListView cards = list.findViewById(R.id.mycards_list);
        // Two cards: the account's card and the new draft.
        TestServer.waitFor(() -> cards.getAdapter() != null && cards.getAdapter().getCount() == 2);
        for (int i = 0; i < cards.getAdapter().getCount(); i++) {
            // Clicks the list row whose cursor holds the draft's card_id.
            if (draft.equals(((Cursor) cards.getAdapter().getItem(i)).getString(((Cursor) cards.getAdapter().getItem(i)).getColumnIndex("card_id")))) {
                cards.performItemClick(null, i, 0);
            }
        }
        CardHomeActivity home = Robolectric.buildActivity(CardHomeActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        shadowOf(home).clickMenuItem(R.id.action_edit);
        org.robolectric.shadows.ShadowActivity.IntentForResult opened = shadowOf(home).getNextStartedActivityForResult();
        // The editor is started for a result with this request code, and its result is delivered
        // back to the home below.
        assertEquals(10220, opened.requestCode);
        PhotoCardEdit edit = Robolectric.buildActivity(PhotoCardEdit.class, opened.intent).setup().get();
        assertEquals(draft, PhotoCardEdit.getEditingCardId());
        assertEquals(1, photos(edit).getAdapter().getCount());
        // Swiping from 900 to 50 removes the only photo; confirming then removes the card.
        swipe(photos(edit), 0, 900, 50);
        confirm(edit.findViewById(R.id.photocard_confirm));
        // The editor's result carries "finish" set to true, and delivering it back finishes the
        // card home as well.
        assertTrue(shadowOf(edit).getResultIntent().getBooleanExtra("finish", false));
        shadowOf(home).receiveResult(opened.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        assertTrue(home.isFinishing());
        assertTrue(column(CardProvider.CARDS_URI, "card_id", "card_id = '" + draft + "'").isEmpty());
    }

    /** The draft open in the editor is neither sent nor dropped by a sync; once saved, the next sync sends it. */
    @Test
    public void aSyncLeavesTheDraftBeingEditedForTheNextOne() throws Exception {
        Account account = TestServer.newUser(context);
        PhotoCardEdit edit = addPhotoCardInStore();
        String draft = edit.getIntent().getStringExtra("card_id");
        pick(edit, picture("gym"));
        confirm(edit.findViewById(R.id.photocard_confirm));
        // A second editor on the same draft stays open through the first sync.
        PhotoCardEdit again = Robolectric.buildActivity(PhotoCardEdit.class, edit.getIntent()).setup().get();
        sync(account);
        // The open draft is neither uploaded nor deleted, while the account's card OL1001 is
        // fetched.
        assertEquals(List.of(draft), column(CardProvider.CARDS_URI, "card_id", "card_type = 1"));
        assertEquals(List.of("OL1001"), column(CardProvider.CARDS_URI, "card_id", "card_type = 0"));
        // Confirming in the second editor saves the draft, so the next sync uploads it under a new
        // id.
        confirm(again.findViewById(R.id.photocard_confirm));
        sync(account);
        List<String> uploaded = column(CardProvider.CARDS_URI, "card_id", "card_type = 1");
        assertEquals(1, uploaded.size());
        assertFalse(uploaded.contains(draft));
    }

    /** Reset brings back the photos and the name the card was opened with. */
    @Test
    public void resetDiscardsTheEdits() throws Exception {
        TestServer.newUser(context);
        PhotoCardEdit edit = addPhotoCardInStore();
        pick(edit, picture("first"));
        EditText name = edit.findViewById(R.id.photocard_name);
        name.setText("Changed");
        confirm(edit.findViewById(R.id.photocard_reset));
        assertEquals(0, photos(edit).getAdapter().getCount());
        // Reset gives back the untitled default name and an empty photo list.
        assertEquals(context.getString(R.string.activity_photocard_edit_untitled_card_name), name.getText().toString());
    }

    @Test
    public void signedOutTheSyncBroadcastsItsFailure() throws Exception {
        // An account that was never signed in, so the sync sends only the failure broadcast and
        // leaves the card table empty.
        sync(new Account("aye@example.com", context.getString(R.string.account_type)));
        assertEquals(List.of("com.synera.cards.client.category.DATA_UPDATE_FAIL"), broadcasts);
        assertTrue(column(CardProvider.CARDS_URI, "card_id", null).isEmpty());
    }
}
