/*
 * Shows one card as a tabbed home screen, where an id starting with "OL" marks an online card and
 * any other id a local one. onCreate takes the id from the intent or the saved state and loads the
 * card's local rows into two cursors. It then either builds the views at once through initViews,
 * or starts CardFeedFetchTask, whose onCardFetched builds them later. buildTabs picks the tab ids,
 * setupBottomBar puts them in the bottom bar or the overflow menu, and the ViewPager shows one
 * fragment per tab. Task results in onPostExecute and broadcasts caught by the receiver from
 * onResume both reach those fragments by tab id through getPageIndex and findFragment. Scanned QR
 * codes come back to onActivityResult and are routed by their prefix.
 */
package com.synera.cards.client;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.synera.cards.client.fragments.InformationFragment;
import com.synera.cards.client.models.OnlineCard;
import com.synera.cards.client.models.ResultResponse;
import com.synera.cards.client.newhome.CouponList;
import com.synera.cards.client.newhome.CreditList;
import com.synera.cards.client.newhome.HelpdeskList;
import com.synera.cards.client.newhome.PointList;
import com.synera.cards.client.newhome.ShopList;
import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.client.receiver.PaymentReceiver;
import com.synera.cards.client.view.HomeScrollingBehavior;
import com.synera.cards.shwepalin.R;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Objects;

import app.adapter.FragmentPageAdapter;
import callbacks.CardInformationInterface;
import app.feed.CardHomeFragment2;
import app.feed.CommentFragment;
import app.feed.CouponFragment;
import app.feed.CreditsFragment;
import app.feed.FeedFragment;
import app.feed.HelpDeskFragment;
import app.feed.FeedListFragment;
import app.feed.PointFragment;
import app.feed.WebFragment;
import app.support.ApiClient;
import app.support.ApiConfig;
import app.support.AppUtils;
import app.support.DrawerHelper;
import app.support.ImageLoader;
import app.support.ViewPagerHelper;
import qr.QrCodeGenerator;
import tasks.CardEvents;
import tasks.CardFeedFetchTask;
import tasks.CouponOtpTask;
import tasks.FeedActionTask;
import tasks.PaymentTask;
import tasks.ReceiptSaveTask;
import tasks.SerialTask;

/**
 * Besides being the screen, the activity is the listener that every task started here reports back
 * to, so all async results arrive in the callbacks below and are applied on the main thread.
 */
public class CardHomeActivity extends BaseAppActivity implements CardInformationInterface,
        InformationFragment.InformationListener, CardEvents.CardEventListener<Bundle>, FeedActionTask.Listener,
        CardFeedFetchTask.StoreTaskListener, PaymentTask.PaymentListener {
    /**
     * Assigned once in the static block below rather than at the declaration.
     */
    public static final int defaultTab;
    /**
     * Shared by all instances: onCreate sets it to this screen's card, and onDestroy and
     * clearCurrentCardId reset it to null; getCurrentCardId reads it.
     */
    private static String currentCardId;
    /**
     * The visible tabs in display order; a tab's position in this list is also its pager page and
     * its bottom-bar or overflow menu item id.
     */
    final ArrayList<TabEntry> tabs = new ArrayList<>();
    protected FragmentPageAdapter pagerAdapter;
    /**
     * Nothing shown changes this from true; it gates the cover and toolbar taps, the options menu,
     * the profile snackbar and the WebActivity launch in onCardFetched.
     */
    protected boolean fullMode = true;
    public MenuItem starMenuItem;
    ViewPager viewPager;
    String[] tabTitles;
    BroadcastReceiver receiver;
    ContentResolver resolver;
    Context context;
    ImageLoader imageLoader;
    PaymentReceiver paymentReceiver;
    /**
     * Indexed by tab id 0 to 10, in step with tabTitles built in onCreate; addTab reads both
     * arrays at the same index, so each needs an entry for every id buildTabs may add.
     */
    int[] tabIcons = {R.drawable.ic_home, R.drawable.ic_feed, R.drawable.ic_note,
            R.drawable.ic_coupon, R.drawable.ic_point, R.drawable.ic_credit,
            R.drawable.ic_order, R.drawable.ic_info,
            R.drawable.ic_helpdesk, R.drawable.ic_info,
            R.drawable.ic_qr_tab};
    /**
     * Both action names are read from resources in onCreate and used twice, in the IntentFilter
     * and in the receiver's action comparisons.
     */
    public String updateCardAction;
    public String logoutAction;
    /**
     * Starts as the card row's stored pin column value; setPinned later sets it to exactly 0 or 1.
     */
    int pinState = 0;
    /**
     * From the "notab_flag" intent extra or saved state; when true, initViews blocks swiping and
     * hides the bottom bar, so the page chosen at start stays put.
     */
    private boolean noTabFlag = false;
    /**
     * One row of the online-cards table (subscribed, price, publish); kept open and replaced by
     * reloadSubscriptionCursor, which closes the previous one first.
     */
    private Cursor cardCursor = null;
    /**
     * One row of the local cards table, already positioned on that row by reloadCardCursor, so
     * getCardTitle can read it directly.
     */
    private Cursor cardInfoCursor = null;
    /**
     * Only ever read from or written to saved state here; while false and the card is missing
     * locally, onCreate fetches it with the "checkflag" action.
     */
    private boolean cardCheckFlag;
    private MenuItem locationMenuItem;
    private boolean locationVisible = false;
    /**
     * From the "argverify" extra; makes onCreate or the "verify" fetch result open the card image
     * viewer for a card that is not expired.
     */
    private boolean verifyArg = false;
    /**
     * With the next two fields, filled from the "confirm", "tid" and "remark" extras and handed
     * out once through getPendingResult; pendingPoint being non-null is what marks a pending
     * result.
     */
    private Integer pendingPoint = null;
    private String pendingTid = null;
    private String pendingRemark = null;
    /**
     * The unread badge added to the second bottom-bar item in setupBottomBar; null when the bar
     * has fewer than two tabs or before setup.
     */
    private View badgeView;
    private String qrArg;
    private DrawerHelper navigationHelper;
    private ImageView coverImage;
    private CollapsingToolbarLayout collapsingToolbar;
    private ImageButton dotMenuButton;
    private PopupMenu dotPopupMenu = null;
    private Snackbar profileSnackbar;
    private ApiClient apiClient;
    private ActionBar actionBar;
    protected String cardId = null;
    int tabId = 0;
    boolean cameraPending = false;
    /**
     * Becomes true when the first onCardFetched arrives; from then on loadCardInfo starts no new
     * fetch task.
     */
    private boolean callbackPending = false;
    /**
     * From the "onlinestatus" extra or saved state, returned unchanged by getOnlineStatus.
     */
    private int onlineStatus = 0;
    /**
     * Holds the scanned text for the open-link dialog's positive button, which reads it when
     * clicked rather than capturing a local.
     */
    String pendingQrUrl = "";
    static {
        // Requested tab id 0 is the home tab.
        defaultTab = 0;
        // Lets AppCompat inflate vector drawables from resources, which the tab and menu icons may
        // be.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Hides the badge attached to the second bottom-bar item, if it exists.
     */
    static void hideBadge(CardHomeActivity card, int tab) {
        if (card.badgeView != null) {
            card.badgeView.setVisibility(View.GONE);
        }
    }

    /**
     * Static so other screens can learn which card's home screen was opened last; null once it has
     * been destroyed or cleared.
     */
    public static String getCurrentCardId() {
        return currentCardId;
    }

    /**
     * Builds the bottom bar and overflow menu from tabs, so buildTabs must run first; it ends by
     * acting on the requested tabId, either opening a standalone list screen or selecting that
     * tab.
     */
    private void setupBottomBar() {
        int i;
        int tabSize = tabs.size();
        BottomNavigationView bottomBar = findViewById(R.id.bottom_bar);
        // ColorStateList uses the first state set that matches, so checked items get the accent
        // colour and every other item the grey.
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_checked}, // checked
                new int[]{-android.R.attr.state_checked}, // unchecked

        };
        int[] colors = new int[]{
                ResourcesCompat.getColor(getResources(), R.color.accent, null),
                Color.parseColor("#929292")
        };
        ColorStateList colorStateList = new ColorStateList(states, colors);
        bottomBar.setItemIconTintList(colorStateList);
        bottomBar.setItemTextColor(colorStateList);
        bottomBar.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
                // Item ids were assigned as tab positions when the menu was filled below, so the
                // id is the pager page.
                int j = menuItem.getItemId();
                if (viewPager != null) {
                    int tabid = tabIdAt(j);

                    // Tab id 10 is the QR entry: it opens the scanner, and returning false leaves
                    // the current item selected and the page unchanged.
                    if (tabid == 10) {
                        openQrScanner();
                        return false;
                    } else {
                        viewPager.setCurrentItem(j);
                        // Kept so onSaveInstanceState stores the tab the user is on.
                        CardHomeActivity.this.tabId = tabid;
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        // Closes a keyboard opened on the previous page, for example by a comment
                        // field, so it does not cover the new one.
                        imm.hideSoftInputFromWindow(viewPager.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
                    }

                }
                return true;
            }
        });
        Menu menu;
        menu = bottomBar.getMenu();
        // Clearing first keeps a second call from adding every tab twice.
        menu.clear();

        dotMenuButton = findViewById(R.id.dotmenu);
        dotPopupMenu = new PopupMenu(this, dotMenuButton);
        Menu popupMenu = dotPopupMenu.getMenu();
        // Up to five tabs fit in the bottom bar, so the three-dot button is hidden and the
        // overflow menu stays empty.
        if (tabSize <= 5) {
            dotMenuButton.setVisibility(View.GONE);
        } else {

            popupMenu.clear();
            dotPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Overflow ids are tab positions as well; this path moves the pager without
                    // updating tabId and without the QR check used by the bottom bar.
                    int j = item.getItemId();

                    if (viewPager != null) {
                        viewPager.setCurrentItem(j);
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(viewPager.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
                    }
                    return true;
                }
            });
            dotMenuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The popup is shown through MenuPopupHelper so the icons set on the overflow
                    // items are drawn, which a plain PopupMenu does not do by default.
                    MenuPopupHelper menuHelper = new MenuPopupHelper(CardHomeActivity.this.context, (MenuBuilder) dotPopupMenu.getMenu(), dotMenuButton);
                    menuHelper.setForceShowIcon(true);
                    menuHelper.show();
                }
            });
        }

        // The first four tabs go to the bottom bar, the rest to the overflow menu when there are more than five
        for (i = 0; i < tabSize; i++) {
            TabEntry td = tabs.get(i);
            // Example: with 7 tabs, positions 0 to 3 go to the bottom bar and 4 to 6 to the
            // overflow; with 5 tabs all five go to the bottom bar.
            if (tabSize > 5 && i >= 4) {
                popupMenu.add(0, i, 0, td.title).setIcon(td.iconRes);
            } else {
                menu.add(0, i, 0, td.title).setIcon(td.iconRes).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            }
        }
        BottomNavigationMenuView bottomNavigationMenuView =
                (BottomNavigationMenuView) bottomBar.getChildAt(0);
        try {
            // Turns off the bar's private shifting mode by reflection; if the field cannot be
            // found or set, the catches below leave the bar as it is, and the per-item loop is
            // skipped too because it sits in the same try.
            Field shiftingMode = bottomNavigationMenuView.getClass().getDeclaredField("mShiftingMode");
            shiftingMode.setAccessible(true);
            shiftingMode.setBoolean(bottomNavigationMenuView, false);
            shiftingMode.setAccessible(false);

            for (int j = 0; j < bottomNavigationMenuView.getChildCount(); j++) {
                BottomNavigationItemView item = (BottomNavigationItemView) bottomNavigationMenuView.getChildAt(j);
                item.setShifting(false);
                // set once again checked value, so view will be updated
                item.setChecked(item.getItemData().isChecked());
            }
        } catch (NoSuchFieldException e) {

        } catch (IllegalAccessException e) {

        }
        // A single tab needs no bar; otherwise the badge is inflated into the item at position 1
        // and starts hidden.
        if (tabs.size() < 2) {
            bottomBar.setVisibility(View.GONE);
        } else {
            BottomNavigationMenuView menuView = ((BottomNavigationMenuView) bottomBar.getChildAt(0));
            BottomNavigationItemView itemView = (BottomNavigationItemView) menuView.getChildAt(1);

            if (itemView != null) {
                badgeView = LayoutInflater.from(context).inflate(R.layout.notification_badge,
                        bottomBar, false);
                badgeView.setVisibility(View.GONE);
                itemView.addView(badgeView);
            }
        }
        // Tab ids 3, 4, 5, 6 and 8 open their own list screens instead of selecting a page; the
        // shop list takes the id under "card_arg", the others under "card_id".
        switch (tabId) {
            case 3:
                Intent intent = new Intent(this, CouponList.class);
                intent.putExtra("card_id", cardId);
                startActivity(intent);
                break;
            case 4:
                intent = new Intent(this, PointList.class);
                intent.putExtra("card_id", cardId);
                startActivity(intent);
                break;
            case 5:
                intent = new Intent(this, CreditList.class);
                intent.putExtra("card_id", cardId);
                startActivity(intent);
                break;
            case 6:
                intent = new Intent(this, ShopList.class);
                intent.putExtra("card_arg", cardId);
                startActivity(intent);
                break;

            case 8:
                intent = new Intent(this, HelpdeskList.class);
                intent.putExtra("card_id", cardId);
                startActivity(intent);
                break;
            default:
                // Selecting an item fires the listener above; when initViews calls this, viewPager
                // is still null there, so only the bar selection changes and initViews then moves
                // the pager itself.
                i = getPageIndex(tabId);
                if (i == -1) {
                    // getPageIndex returns -1 when this card has no tab with the requested id.
                    AppUtils.showMessage("You are not member of this card.", this);
                } else {
                    bottomBar.setSelectedItemId(i);
                }
                break;
        }
        // Runs last so the badge state reflects the card row after the bar is built.
        refreshUnreadBadge();
    }

    /**
     * Either explains why the camera is needed, asks for it under request code 1223 (answered in
     * onRequestPermissionsResult), or, when already granted, opens the scanner under code 13320,
     * whose result onActivityResult reads.
     */
    private void openQrScanner() {
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                View viewById = findViewById(R.id.home_content_block);
                AppUtils.showMessage("For qr scan please allow camera permission", viewById);
            } else {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, 1223);
            }
        } else {
            Intent qrIntent = new Intent(this, QrScannerActivity.class);
            startActivityForResult(qrIntent, 13320);
        }
    }

    /**
     * Compares the card's expire_date in epoch seconds with the current time in seconds; only
     * online cards are checked, so local cards are not expired here.
     */
    private boolean isExpired() {
        long now = System.currentTimeMillis() / 1000;
        long expire = 0;
        if (isOnlineCard()) {
            Cursor cursor = resolver.query(CardProvider.CARDS_URI, new String[]{"expire_date"}, "card_id LIKE ?", new String[]{cardId}, "card_id asc limit 1");
            if (cursor.moveToNext()) {
                expire = cursor.getLong(0);
                cursor.close();
            }
        }
        // An expire value of 0, including a missing row, means no expiry; for example, with now =
        // 2000, expire 1500 is expired and expire 2500 is not.
        if (isOnlineCard() && expire > 0 && expire < now) {
            return true;
        }
        return false;
    }

    /**
     * Starts CardFeedFetchTask, which answers through onCardFetched or onCardResult with the
     * action passed here; once callbackPending is set, the call does nothing.
     */
    private void loadCardInfo(boolean refresh, String action) {
        if (!callbackPending) {
            CardFeedFetchTask task = new CardFeedFetchTask(this, cardId, refresh, action);
            task.execute(0);
        }
    }

    /**
     * Turns a tab's loading indicator on or off; a tab with no page or no created fragment is
     * skipped.
     */
    private void setTabRefreshing(int tabId, boolean refreshing) {
        FeedFragment fragment = getTabFragment(tabId);
        if (fragment != null) {
            fragment.setLoading(refreshing);
        }
    }

    /**
     * Resets the shared card id to null whatever argument is passed.
     */
    public static void clearCurrentCardId(String card_id) {
        currentCardId = null;
    }

    /**
     * Maps a finished task to the tab whose spinner must stop: "getfeeds" with apps 0, 1 or 2 goes
     * to tab 1, 2 or 3, "msg" and "postsmsg" to tab 8, "addcomments" to tab 2; apps must be
     * non-null for "getfeeds", since it is unboxed.
     */
    private void handleFeedTaskResult(String task, Integer apps) {
        if (task.contentEquals("getfeeds")) {
            if (apps == 1) {
                setTabRefreshing(2, false);
            } else if (apps == 2) {
                setTabRefreshing(3, false);
            } else if (apps == 0) {
                setTabRefreshing(1, false);
            }
        } else if (task.contentEquals("msg")) {
            setTabRefreshing(8, false);
        } else if (task.contains("addcomments")) {
            setTabRefreshing(2, false);
        } else if (task.contains("postsmsg")) {
            setTabRefreshing(8, false);
        }
    }

    /**
     * Online cards open OnlineCardImageActivity with a slide animation, other cards
     * PhotoFullActivity; both receive the id under "cardid".
     */
    private void openImageViewer() {
        if (isOnlineCard()) {
            Intent intent = new Intent(this, OnlineCardImageActivity.class);
            Bundle extras = new Bundle();
            extras.putString("cardid", cardId);
            intent.putExtras(extras);
            startActivity(intent);
            overridePendingTransition(R.anim.right_to_left_re, R.anim.right_to_left);
        } else {
            Intent intent = new Intent(this, PhotoFullActivity.class);
            Bundle extras = new Bundle();
            extras.putString("cardid", cardId);
            intent.putExtras(extras);
            startActivity(intent);
        }
    }

    /**
     * Unlike refreshTabData, which only redraws from stored data, onRefresh has the fragment
     * reload its content.
     */
    private void refreshTab(int tabid) {
        FeedFragment fragment1 = getTabFragment(tabid);
        if (fragment1 != null) {
            fragment1.onRefresh();
        }
    }

    /**
     * Replaces the cached card row; the old cursor is closed before the new query so only one
     * stays open.
     */
    private void reloadCardCursor() {
        if (cardInfoCursor != null) {
            cardInfoCursor.close();
        }
        cardInfoCursor = resolver.query(CardProvider.CARDS_URI,
                new String[]{"name", "cat_id", "card_description", "thumb_id"},
                "card_id LIKE ?", new String[]{cardId}, "card_id asc limit 1");
        // Positions on the single row so getCardTitle can read without moving; with no row, the
        // later column reads throw and are caught there.
        cardInfoCursor.moveToNext();
    }

    /**
     * Online cards use the server cover URL; local cards use their first stored image, then the
     * card thumbnail, and a local card whose thumbnail lookup fails may be deleted and this screen
     * closed.
     */
    private void loadCover() {
        if (imageLoader != null) {
            String imageUrl = null;
            if (isOnlineCard()) {

                imageUrl = buildImageUrl("cover");
            } else {
                // Sorting by defaultOrder descending and then img_order ascending puts an image
                // marked as default first and otherwise the lowest order.
                Cursor imageCursor = resolver.query(CardProvider.IMAGES_REAL_URI, new String[]{"img_url"}, "card_id like ? ",
                        new String[]{cardId}, "defaultOrder desc, img_order asc");

                if (imageCursor != null && imageCursor.moveToNext()) {
                    imageUrl = imageCursor.getString(imageCursor.getColumnIndex("img_url"));
                }
                if (imageCursor != null) {
                    imageCursor.close();
                }

                if (imageUrl == null) {
                    try {
                        imageCursor = resolver.query(CardProvider.CARDS_URI, new String[]{"thumb_id"}, "card_id LIKE ?", new String[]{cardId}, null);
                        if (imageCursor != null && imageCursor.moveToNext()) {
                            try {
                                // Builds a full-size URL from the thumbnail path by replacing
                                // "crop" with "full", then adds the API token and uuid as query
                                // values; a null thumb_id throws NullPointerException on replace
                                // and goes to the catch below.
                                imageUrl = ApiConfig.HOME_URL + imageCursor.getString(imageCursor.getColumnIndex("thumb_id")).replace("crop", "full");
                                imageUrl = imageUrl + "&token=" + apiClient.getToken() + "&uuid=" + apiClient.getUuid();
                                imageCursor.close();
                            } catch (NullPointerException e) {
                                // Loading goes ahead with the literal "error" as the URL, so the
                                // placeholder-driven loader gets a value instead of null.
                                imageUrl = "error";
                                // Temporary cards without a thumbnail are dropped
                                if (cardId.startsWith("TMP")) {
                                    resolver.delete(CardProvider.IMAGES_REAL_URI, " card_id like ?", new String[]{cardId});
                                    resolver.delete(CardProvider.CARDS_URI, " card_id like ?", new String[]{cardId});
                                    AppUtils.broadcastAction(context, context.getString(R.string.action_update_card));
                                    CardHomeActivity.this.finish();
                                }
                                imageCursor.close();
                            }

                        }
                    } catch (Exception e) {
                        // Any other failure deletes the card and its images, tells other screens
                        // through the update-card broadcast and closes this screen.
                        resolver.delete(CardProvider.CARDS_URI, "card_id like ?", new String[]{cardId});
                        resolver.delete(CardProvider.IMAGES_REAL_URI, "card_id like ?", new String[]{cardId});
                        AppUtils.broadcastAction(context, context.getString(R.string.action_update_card));
                        CardHomeActivity.this.finish();
                    }
                }
            }
            // The waiting drawable is shown while the image loads.
            imageLoader.load(imageUrl, coverImage,
                    ResourcesCompat.getDrawable(getResources(), R.drawable.ic_cover_waiting, null)
                    , 0, 0);
        }
    }

    /**
     * Reads the card's unread_feeds count; whatever the count, the badge ends hidden.
     */
    private void refreshUnreadBadge() {
        Cursor cursor = resolver.query(CardProvider.CARDS_URI, new String[]{"unread_feeds"}, "card_id LIKE ?", new String[]{cardId}, "card_id asc limit 1");
        if (cursor != null && cursor.moveToNext()) {
            cursor.getInt(0);
            cursor.close();
        }
        if (badgeView != null) {
            badgeView.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a server image URL for the given size name ("cover", "icon", "background") with a
     * density bucket from 1 to 4.
     */
    private String buildImageUrl(String size) {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int densityIndex = 0;
        // Buckets are exclusive at their lower bound: density 3.5 gives 4, 2.625 gives 3, exactly
        // 2.0 gives 2, and 1.0 gives 1.
        if (metrics.density > 3.0f) {
            densityIndex = 4;
        } else if (metrics.density > 2.0f) {
            densityIndex = 3;
        } else if (metrics.density > 1.0f) {
            densityIndex = 2;
        } else {
            densityIndex = 1;
        }


        String imageUrl = null;
        Cursor cursor = getContentResolver().query(CardProvider.CARDS_ONLINE_URI, new String[]{"image", "img_updated", "level", "level_id"}, "_id like ?", new String[]{cardId}, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            // Example: image "a/full/b", size "cover", density 2.0 and img_updated "77" give
            // CDN_HOME_URL + "a/cover/b/2/77"; both "full" and "crop" are swapped for the size
            // name.
            imageUrl = ApiConfig.CDN_HOME_URL + cursor.getString(0).replace("full", size).replace("crop", size) + "/" + densityIndex + "/" + cursor.getString(1);
            String level = cursor.getString(2);
            String levelId = cursor.getString(3);
            // When the card has a non-empty level, its level_id is added as the "level" query
            // value, which makes the URL differ per level.
            if (level != null && !level.isEmpty()) {
                imageUrl = imageUrl + "?level=" + levelId;
            }
            cursor.close();
        } else {
            // With no online row, the URL is built from the card id with "OL" removed; for example
            // "OL42" and size "icon" at density 2.0 give HOME_URL +
            // "client/getcardimg/42/icon/2/".
            imageUrl = ApiConfig.HOME_URL + "client/getcardimg/" + cardId.replace("OL", "") + "/" + size + "/" + densityIndex + "/";
        }
        return imageUrl;
    }

    /**
     * Replaces the cached online-card row, closing the previous cursor first, and positions it on
     * that row.
     */
    private void reloadSubscriptionCursor() {
        if (cardCursor != null) {
            cardCursor.close();
        }
        cardCursor = resolver.query(CardProvider.CARDS_ONLINE_URI, new String[]{"subscribed", "price", "publish"}, "_id LIKE ?", new String[]{cardId}, "_id asc limit 1");
        cardCursor.moveToNext();

    }

    /**
     * Only in branded apps in full mode: a complete profile dismisses any showing snackbar, an
     * incomplete one shows an indefinite snackbar whose OK action is handled by
     * CardHomeProfileClickListener; the "update_profile" broadcast re-runs this check.
     */
    private void checkProfileSnackbar() {
        if (AppUtils.isBrandedApp(this) && fullMode) {
            if (AppUtils.isProfileComplete(getApplicationContext())) {
                if (profileSnackbar != null && profileSnackbar.isShown()) {
                    profileSnackbar.dismiss();
                }
            } else {
                if (findViewById(R.id.myCoordinatorLayout) != null) {
                    profileSnackbar = Snackbar.make(findViewById(R.id.myCoordinatorLayout), R.string.prevent, Snackbar.LENGTH_INDEFINITE);

                    profileSnackbar.setActionTextColor(ResourcesCompat.getColor(getResources(), R.color.white_opaque, null));
                    profileSnackbar.setAction(android.R.string.ok, new CardHomeProfileClickListener(this));
                    View sbView = profileSnackbar.getView();
                    // Zero padding and bottom gravity keep the snackbar flush with the bottom edge
                    // of the coordinator layout.
                    sbView.setPadding(0, 0, 0, 0);
                    CoordinatorLayout.LayoutParams params1 = (CoordinatorLayout.LayoutParams) sbView.getLayoutParams();
                    params1.gravity = Gravity.BOTTOM;
                    sbView.setLayoutParams(params1);
                    profileSnackbar.show();
                }
            }
        }
    }

    /**
     * Writes a status value to every row of the given table whose feed_id matches; onTaskResult
     * uses "D" for removed items.
     */
    private void updateFeedStatus(String feedid, String status, Uri feedsUri) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        resolver.update(feedsUri, values, "feed_id like ?", new String[]{feedid});
    }

    /**
     * Stores the bundle's "to" value in the tab fragment's untilTime and, when the bundle's
     * "length" is below 10, calls showAdapterLoading; tabs without a page or fragment are skipped.
     */
    private void updateTabTimestamp(Bundle bundle, int tab) {

        int tabPos = getPageIndex(tab);
        FeedFragment fragment = findFragment(tabPos, FeedFragment.class);
        if (tabPos >= 0 && fragment != null) {
            fragment.untilTime = bundle.getLong("to");
            if (bundle.getInt("length") < 10) {
                fragment.showAdapterLoading();
            }
        }
    }

    /**
     * Before the pager exists the whole screen is built by initViews; afterwards only the home
     * page fragment, tab 0, reloads its data.
     */
    private void refreshHome() {
        if (pagerAdapter == null) {
            initViews();
        } else {
            CardHomeFragment2 fragment = findFragment(getPageIndex(0), CardHomeFragment2.class);
            if (fragment != null) {
                fragment.reloadData();
            }
        }
    }

    /**
     * Same pattern as refreshHome for the information page, tab 9: it is re-bound to the card and
     * redrawn.
     */
    final void refreshInformation() {
        if (pagerAdapter == null) {
            initViews();
        } else {
            InformationFragment fragment = findFragment(getPageIndex(9), InformationFragment.class);
            if (fragment != null) {
                fragment.setCard(cardId, true, false);
                fragment.refreshViews();
            }
        }
    }

    /**
     * Adds the tab with this id when selected is true, taking its icon and title from the arrays
     * at the same index.
     */
    protected void addTab(boolean selected, int index) {
        if (selected) {
            TabEntry data = new TabEntry();
            data.iconRes = tabIcons[index];
            data.tabId = index;
            data.title = tabTitles[index];
            tabs.add(data);
        }
    }

    /**
     * True only when the card row's has_plastic column is exactly 1; a missing row gives false.
     */
    public boolean hasPlastic() {
        boolean hasPlastic = false;
        Cursor c = getContentResolver().query(CardProvider.CARDS_URI, new String[]{"has_plastic"}, "card_id like ? ", new String[]{cardId}, null);
        if (c != null && c.moveToFirst()) {
            hasPlastic = c.getInt(0) == 1;
            c.close();
        }
        return hasPlastic;
    }

    public boolean matchesCardQr(String code) {
        if (code.startsWith("ldcd://")) {
            // Removing the "ybatqbpneq:" segment makes codes with and without it split into the
            // same positions.
            String filterSchema = code.replace("ybatqbpneq:", "");
            String[] splitted = filterSchema.split(":");
            if (splitted.length < 3) {
                return false;
            }
            // Leading zeros are dropped by parsing, so "X007" matches "OL7"; a non-numeric piece
            // throws NumberFormatException to the caller.
            int card = Integer.parseInt(splitted[2].substring(1));
            if (cardId.contentEquals("OL" + card))
                return true;
        }
        return false;
    }

    /**
     * Builds the tabbed screen: the toolbar, tabs, bottom bar, pager, cover and background. Any
     * exception is printed and ends the setup early.
     */
    protected void initViews() {
        try {
            // Single-feature screens build their content in setupFragments and skip everything
            // below.
            if (!isHomePage) {
                setupFragments();
                return;
            }

            View progress = findViewById(R.id.activity_home_progress);
            progress.setVisibility(View.GONE);
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowTitleEnabled(true);
                Drawable mDrawable = ContextCompat.getDrawable(context, R.drawable.abc_ic_ab_back_material);
                // Tints the back arrow in the accent colour before setting it as the up indicator.
                mDrawable.setColorFilter(ContextCompat.getColor(context, R.color.accent), PorterDuff.Mode.SRC_ATOP);

                getSupportActionBar().setHomeAsUpIndicator(mDrawable);
            }
            apiClient = new ApiClient(this, ApiConfig.HOME_URL);
            // Order matters: buildTabs fills tabs, setupBottomBar reads it, and the adapter count
            // below depends on it.
            buildTabs();
            setupBottomBar();

            View createBar = findViewById(R.id.create_bar);
            CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) createBar.getLayoutParams();
            layoutParams.setBehavior(new HomeScrollingBehavior());


            viewPager = findViewById(R.id.home_viewpager);
            ViewPagerHelper pagerHelper = new ViewPagerHelper(this, viewPager);
            pagerHelper.setup();
            pagerAdapter = new FragmentPageAdapter(getSupportFragmentManager(), this, cardId);
            // For online cards the last tab is the QR entry (id 10), which opens the scanner
            // instead of a page, so one fewer page is created.
            if (isOnlineCard()) {
                pagerAdapter.setCount(tabs.size() - 1);
            } else {
                pagerAdapter.setCount(tabs.size());
            }
            viewPager.setAdapter(pagerAdapter);

            // Keeps one page on each side of the current one created.
            viewPager.setOffscreenPageLimit(1);
            // tabId comes from the intent (default 1, the feed tab) or the saved state.
            viewPager.setCurrentItem(getPageIndex(tabId));
            viewPager.addOnPageChangeListener(new CardHomePageChangeListener(this));
            if (noTabFlag) {
                // Swiping between pages is disabled when tabs are hidden
                viewPager.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return true;
                    }
                });

                findViewById(R.id.bottom_bar).setVisibility(View.GONE);

            }

            View contentBlock = findViewById(R.id.home_content_block);
            contentBlock.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    Log.e("mymy", "changed1:" + viewPager.getHeight());
                }
            });
            contentBlock.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    Log.e("mymy", "changed2:" + viewPager.getHeight());
                }
            });
            viewPager.setVisibility(View.VISIBLE);

            // The title comes from the cached card rows; it is null when neither can be read.
            actionBar.setTitle(getCardTitle());
            context = this;
            coverImage = findViewById(R.id.iv_cover);
            // In full mode, tapping the cover opens the same image viewer as tapping the toolbar.
            if (fullMode) {
                findViewById(R.id.v_cover_click).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openImageViewer();
                    }
                });
            }
            loadCover();


            ImageView bg = findViewById(R.id.home_background);
            if (bg != null && imageLoader != null) {
                // The background uses the "background" size; local cards also go through
                // buildImageUrl and so get its fallback URL.
                imageLoader.load(buildImageUrl("background"), bg, ResourcesCompat.getDrawable(getResources(), R.drawable.home_bg_android, null), 0, 0);
            }

            progress.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * FragmentPagerAdapter tags each page fragment "android:switcher:<pager id>:<item id>", so the
     * fragment is found by that tag. Returns null when there is no pager, no such fragment, or the
     * fragment is not of the requested class.
     */
    protected <T extends Fragment> T findFragment(int position, Class<T> clazz) {
        if (viewPager != null) {
            try {
                return clazz.cast(
                        getSupportFragmentManager().findFragmentByTag(
                                "android:switcher:" + viewPager.getId()
                                        + ":" + pagerAdapter.getItemId(position)));
            } catch (ClassCastException e) {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Online cards get tab ids 0, 1, 9 and 10 (home, feed, information, QR); any other card gets
     * only tab 2 (notes). Ids 3 to 8 are never added here. Locked on tabs while the list is
     * rebuilt.
     */
    protected void buildTabs() {
        synchronized (tabs) {
            tabs.clear();

            for (int id = 0, count = tabTitles.length; id < count; id++) {
                switch (id) {
                    case 0:
                        addTab(isOnlineCard(), id);

                        break;
                    case 1:
                        addTab(isOnlineCard(), id);

                        break;
                    case 2:
                        addTab(!isOnlineCard(), id);

                        break;
                    case 9:
                        addTab(isOnlineCard(), id);

                        break;
                    case 10:
                        addTab(isOnlineCard(), id);

                        break;
                    default:
                        break;
                }
            }

        }
    }

    /**
     * Resolves a tab id to its page and returns that page's fragment as a FeedFragment, or null
     * when the tab is absent or not created.
     */
    protected FeedFragment getTabFragment(int tabId) {
        int pos = getPageIndex(tabId);
        if (pos >= 0) {
            return findFragment(pos, FeedFragment.class);
        } else {
            return null;
        }
    }

    public int getTabId() {
        return tabId;
    }

    public String getQrArg() {
        return qrArg;
    }

    /**
     * For online cards, this returns the position of the given tab id in tabs, or -1 when the card
     * has no such tab. Other cards have one page, the notes tab's, at position 0.
     */
    public int getPageIndex(int tabId) {
        if (isOnlineCard()) {
            for (int i = 0; i < tabs.size(); i++) {
                if (tabs.get(i).tabId == tabId) {
                    return i;
                }
            }
            return -1;
        } else {
            return !tabs.isEmpty() && tabs.get(0).tabId == tabId ? 0 : -1;
        }
    }

    /**
     * Reads the name column from the local card row and falls back to cardCursor; any exception
     * from either read is printed and leaves the title null.
     */
    @Override
    public String getCardTitle() {
        String title = null;
        try {
            title = cardInfoCursor.getString(cardInfoCursor.getColumnIndex("name"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (title == null) {
            try {
                title = cardCursor.getString(cardCursor.getColumnIndex("name"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return title;
    }

    /**
     * position must be a valid index in tabs; menu item ids passed here are positions.
     */
    public int tabIdAt(int position) {
        return tabs.get(position).tabId;
    }

    /**
     * cardId must be set before this is called, since a null id throws.
     */
    protected boolean isOnlineCard() {
        return cardId.startsWith("OL");
    }

    /**
     * Asks for the SMS code in a masked text field; OK sends it with the request ids and amount to
     * ApiClient.confirmOtp, and Cancel calls dismisProgress.
     */
    @Override
    public void confirmSMS(final String otpReqId, final String transactionId, final String amount, final String session) {


        String textTitle = getString(R.string.MSG_SMS_CONFIRM_TITLE);
        String textMsg = getString(R.string.MSG_SMS_CONFIRM_MSG, amount);

        String positvieButtontext = getString(R.string.ok);
        String negetiveButtontext = getString(R.string.cancel);


        final EditText et = new EditText(this);
        et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        new AlertDialog.Builder(this)
                .setTitle(textTitle)
                .setMessage(textMsg).setView(et).setPositiveButton(positvieButtontext, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // The cast works because context is this activity, which implements
                // PaymentTask.PaymentListener.
                new ApiClient(context, ApiConfig.HOME_URL).confirmOtp((PaymentTask.PaymentListener) context, otpReqId, transactionId, session, amount, et.getText().toString());
            }
        }).setNegativeButton(negetiveButtontext, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dismisProgress();
            }
        }).show();
    }

    /**
     * This and the next five task callbacks do nothing on this screen.
     */
    @Override
    public void createProgress() {

    }

    @Override
    public void onPreExecute() {

    }

    @Override
    public void dismisProgress() {

    }

    @Override
    public void onAllFinished() {

    }

    @Override
    public void onAttatchAgain() {

    }

    @Override
    public void onCancelled() {

    }

    /**
     * Only online cards have a server icon; local cards return null.
     */
    @Override
    public String getIconUrl() {
        if (isOnlineCard()) {
            return buildImageUrl("icon");
        } else {
            return null;
        }
    }

    /**
     * "fragmentrefresh" results only stop the information page's spinner; any other action means
     * the card could not be loaded, so a message is shown and the screen closes.
     */
    @Override
    public void onCardResult(String task, String act, ResultResponse response) {
        if (act.contentEquals("fragmentrefresh")) {
            InformationFragment informationFragment = findFragment(getPageIndex(9), InformationFragment.class);
            if (informationFragment != null) {
                informationFragment.setLoading(false);

            }
        } else {
            AppUtils.showMessage("Cannot load this card", this);
            finish();
        }
    }

    @Override
    public void onProgressUpdate(Bundle values) {

    }

    /**
     * Moves to the home tab with animation; nothing happens before the pager exists.
     */
    public void selectHomeTab() {
        if (viewPager != null) {
            viewPager.setCurrentItem(getPageIndex(0), true);
        }
    }

    /**
     * After a removal succeeds, the feed post is marked "D" and the feed list redrawn; for a
     * comment it is marked in both the feed and comment tables, and the notes and feed tabs are
     * redrawn.
     */
    @Override
    public void onTaskResult(String task, String feedId) {
        int feedTaskId = FeedListFragment.TASK_ID;
        if (task.contentEquals("TASK_FEED")) {
            updateFeedStatus(feedId, "D", CardProvider.FEEDS_URI);
            refreshTabData(1);
        } else {
            int commentTaskId = CommentFragment.TASK_ID;
            if (task.contentEquals("TASK_COMMENT")) {
                updateFeedStatus(feedId, "D", CardProvider.FEEDS_URI);
                updateFeedStatus(feedId, "D", CardProvider.COMMENT_FEEDS_URI);
                refreshTabData(2);
                refreshTabData(1);
            }
        }
    }

    /**
     * Remembers the current page in tabHistory before switching to the page of the given tab id.
     */
    public void pushTab(int tabId) {
        if (viewPager != null) {
            tabHistory.push(viewPager.getCurrentItem());
            viewPager.setCurrentItem(getPageIndex(tabId), true);
        }

    }

    /**
     * Any finished task passed here closes the screen.
     */
    @Override
    public void onFinished(String task) {
        finish();
    }

    /**
     * Results of CardFeedFetchTask and the other tasks, told apart by "task" and "status"; nothing
     * is done once the activity is finishing.
     */
    @Override
    public void onPostExecute(Bundle bundle) {
        String task = bundle.getString("task");
        Boolean success = bundle.getBoolean("status");
        if (!isFinishing()) {
            if (success) {
                // Both cursors are re-read first, since the task may have updated the card rows
                // that the title and subscription reads use.
                reloadCardCursor();
                reloadSubscriptionCursor();
                if (task.contentEquals("getfeeds")) {
                    handleFeedTaskResult(task, bundle.getInt("apps"));
                    // apps 0 is the feed (tab 1), 1 the notes (tab 2, whose changes also show in
                    // the feed), 2 the coupons (tab 3).
                    switch (bundle.getInt("apps")) {
                        case 0:
                            refreshTabData(1);
                            updateTabTimestamp(bundle, 1);
                            break;
                        case 1:
                            refreshTabData(2);
                            refreshTabData(1);
                            break;
                        case 2:
                            refreshTabData(3);
                            updateTabTimestamp(bundle, 3);
                            break;
                    }
                } else if (task.contentEquals("getcoupons")) {
                    setTabRefreshing(3, false);
                    refreshTabData(3);
                    updateTabTimestamp(bundle, 3);

                } else if (task.contentEquals("msg")) {
                    handleFeedTaskResult(task, null);
                    refreshTabData(8);
                    HelpDeskFragment fragment = (HelpDeskFragment) getTabFragment(8);
                    if (fragment != null) {
                        // untilTime is checked before it is overwritten: 0 means the first load,
                        // which is scrolled to the newest message at the end.
                        if (fragment.untilTime == 0) {
                            fragment.scrollToOffsetFromEnd(0);
                        }
                        fragment.untilTime = bundle.getLong("timestamp");
                    }
                } else if (task.contentEquals("fullimage")) {
                    handleFeedTaskResult(task, null);
                    Intent intent;
                    {
                        intent = new Intent(this, ImageFullActivity.class);
                        Bundle extras = new Bundle();
                        extras.putString("card_id", cardId);
                        intent.putExtras(extras);
                        startActivity(intent);
                    }
                } else if (task.contains("addcomments")) {
                    handleFeedTaskResult(task, null);
                    refreshTab(2);
                    refreshTabData(1);
                    if (!isOnlineCard()) {
                        refreshTab(1);
                    }
                    CommentFragment fragment = (CommentFragment) getTabFragment(2);
                    if (fragment != null) {
                        fragment.dismissProgressDialog();
                        fragment.notifyDataChanged();
                        fragment.scrollToOffsetFromEnd(0);
                        fragment.resetInputFields();
                    }
                } else if (task.contains("Like")) {
                    showLikeFeed();
                } else if (task.contains("postsmsg")) {
                    handleFeedTaskResult(task, null);
                    refreshTab(8);
                    HelpDeskFragment fragment = (HelpDeskFragment) getTabFragment(8);
                    if (fragment != null) {
                        fragment.dismissProgressDialog();
                        fragment.clearInput();
                        fragment.enableSend();
                    }

                } else if (task.contains("onlinedescription")) {
                    handleFeedTaskResult(task, null);
                    refreshInformation();
                    refreshHome();
                } else if (bundle.getString("task").contentEquals("privatecardsub")) {
                    if (bundle.getBoolean("status")) {
                        AppUtils.showMessage("Subscribe success", this);
                    } else {
                        AppUtils.showMessage(bundle.getString("msg"), this);
                    }
                } else if (bundle.getString("task").contentEquals("addpointticket")) {
                    if (bundle.getBoolean("status")) {
                        String card = bundle.getString("card_id");
                        // The alert text is built from the bundle's "new" value and the card
                        // title; OK opens the card's point list through PointListLauncher.
                        String message = getString(R.string.add_point_success_alert, bundle.get("new"), getCardTitle());
                        refreshPointTab();
                        AppUtils.showAlert(message, this, new PointListLauncher(card));
                    } else {
                        AppUtils.showMessage(bundle.getString("msg"), this);
                    }
                } else if (bundle.getString("task").contentEquals("ticketcardsub")) {
                    if (bundle.getBoolean("status")) {
                        AppUtils.showMessage("Subscribe success", this);
                    } else {
                        AppUtils.showMessage(bundle.getString("msg"), this);
                    }
                } else if (task.contentEquals("couponotp")) {
                    AppUtils.showMessage(bundle.getString("msg"), this);
                }
            } else {
                // On failure, "postsmsg" must be tested before the plain "msg" check, since
                // "postsmsg" also contains "msg".
                if (task.contains("addcomments")) {
                    AppUtils.showMessage(bundle.getString("msg"), this);
                    CommentFragment fragment = (CommentFragment) getTabFragment(2);
                    if (fragment != null) {
                        fragment.dismissProgressDialog();
                        fragment.enableSend();
                    }
                } else if (task.contains("addpointticket") || task.contains("couponotp")) {
                    AppUtils.showMessage(bundle.getString("msg"), this);
                } else if (task.contains("postsmsg")) {
                    HelpDeskFragment fragment = (HelpDeskFragment) getTabFragment(8);
                    if (fragment != null) {
                        fragment.dismissProgressDialog();
                        fragment.enableSend();
                    }
                } else if (task.contains("getcoupons")) {
                    setTabRefreshing(3, false);
                } else if (task.contains("msg")) {
                    setTabRefreshing(8, false);
                }
            }
        }
    }

    /**
     * Answer to loadCardInfo. "fragmentrefresh" redraws the information and home pages; "verify"
     * opens the image viewer or the information screen; any other action may open WebActivity or
     * the information screen and then builds the views.
     */
    @Override
    public void onCardFetched(final String id, boolean flag, boolean authFlag,
                             String action, OnlineCard card) {
        callbackPending = true;
        if (action.contentEquals("fragmentrefresh")) {
            InformationFragment informationFragment = findFragment(getPageIndex(9), InformationFragment.class);
            if (informationFragment != null) {
                informationFragment.setLoading(false);
                informationFragment.refreshViews();
            }
            refreshHome();

        } else if (action.contentEquals("verify")) {
            // Only acts when the screen was opened to verify and the card is not expired;
            // otherwise the result is ignored.
            boolean expire = isExpired();
            if (verifyArg && !expire) {
                if (flag) {
                    reloadSubscriptionCursor();
                    openImageViewer();
                } else {
                    // A card that is not available here goes to the information screen with the
                    // auth flag; a false flag also shows the membership message, and this screen
                    // closes.
                    Intent intent = new Intent(this, InformationActivity.class);
                    intent.putExtra("cardid", id);
                    intent.putExtra("flag", authFlag);
                    startActivity(intent);
                    if (!authFlag) {
                        AppUtils.showMessage("You are not member of this card.", this);
                    }
                    finish();
                }
            }
        } else {
            reloadSubscriptionCursor();
            if (flag) {
                if (fullMode) {
                    Intent intent = new Intent(CardHomeActivity.this, WebActivity.class);
                    intent.putExtra("extra.id", id);
                    startActivity(intent);
                }
            } else {
                if (isOnlineCard()) {
                    Intent intent = new Intent(this, InformationActivity.class);
                    intent.putExtra("cardid", id);
                    intent.putExtra("flag", authFlag);
                    startActivity(intent);
                    if (!authFlag) {
                        AppUtils.showMessage("You are not member of this card.", this);
                    }
                    finish();
                }
            }
            // Runs after either launch above, including after finish has been called.
            initViews();
        }
    }

    /**
     * Hands out the pending point confirmation once: the bundle holds remark, tid and point, and
     * clearing pendingPoint makes the next call return null.
     */
    @Override
    public Bundle getPendingResult() {
        Bundle result = null;
        if (pendingPoint != null) {
            result = new Bundle();
            result.putString("remark", pendingRemark);
            result.putString("tid", pendingTid);
            result.putInt("point", pendingPoint);
            pendingPoint = null;
        }
        return result;
    }

    /**
     * Records the subscription through the API and then opens the card's web page.
     */
    @Override
    public void loadSubscribeSuccess(String card, String message) {
        new ApiClient(this, ApiConfig.HOME_URL).markSubscribed(card);
        Intent intent = new Intent(this, WebActivity.class);
        intent.putExtra("extra.id", card);
        startActivity(intent);
    }

    /**
     * Removes the user's feed post or comment on the server; onTaskResult then marks it deleted.
     */
    @Override
    public void removeItem(String task, String id) {
        new FeedActionTask(this, this).execute(task, id);
    }

    /**
     * The first entry of the stored user info is the uid.
     */
    @Override
    public String getUid() {
        return QrCodeGenerator.getUserInfo(this)[0];
    }

    @Override
    public int getOnlineStatus() {
        return onlineStatus;
    }

    /**
     * Redraws a tab's list from stored data; a tab without a page or fragment is skipped.
     */
    protected void refreshTabData(int tab) {
        int tabPos = getPageIndex(tab);
        try {
            FeedFragment fragment = findFragment(tabPos, FeedFragment.class);
            if (tabPos >= 0 && fragment != null) {
                fragment.notifyDataChanged();
            }
        } catch (ClassCastException e) {

        }
    }

    /**
     * Request codes: 10220 is the photo edit screen, 100 a profile image result, and 13320 the QR
     * scanner.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The cover is reloaded for any result from the edit screen, including a cancel, because
        // the images may have changed.
        if (requestCode == 10220) {
            loadCover();
        }
        if (requestCode == 10220 && resultCode == Activity.RESULT_OK) {
            Bundle extra = data.getExtras();
            if (extra != null && extra.getBoolean("finish")) {
                finish();
            }
        } else if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            Bundle extra = data.getExtras();
            if (extra != null) {
                String url = extra.getString("url");
                // The profile image id is the eighth "/"-separated piece of the returned URL; a
                // shorter URL throws here.
                String[] spliter = url.split("/");
                AppUtils.saveProfileImage(this, spliter[7]);
                if (navigationHelper != null) {
                    navigationHelper.refresh();
                }
            }
        } else if (requestCode == 13320 && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                Bundle extras = data.getExtras();
                if (extras != null) {
                    String scan = extras.getString("result");
                    // The app's own scheme prefix is turned into "ldcd", so the prefix checks
                    // below treat both forms alike.
                    scan = scan.replace(getString(R.string.default_scheme), "ldcd");
                    String serial = extras.getString("code");
                    // A scanned serial in "code" starts a receipt save for this card, in addition
                    // to any handling of the scanned text below.
                    if (serial != null) {
                        ReceiptSaveTask task = new ReceiptSaveTask(this, this);
                        Bundle bundle = new Bundle();
                        bundle.putString("serial", serial);
                        bundle.putString("cardId", cardId);
                        task.execute(bundle);
                    }
                    try {
                        String[] splitted;

                        if (scan != null && !scan.isEmpty()) {
                            if (scan.startsWith("ldcd://BP") && hasPlastic()) {
                                splitted = scan.split(":");
                                int card = Integer.valueOf(splitted[2].substring(1));
                                String serial1 = splitted[3];
                                Intent intentBind = new Intent(this, BindPlasticActivity.class);
                                Bundle bundle = new Bundle();
                                if (cardId.contentEquals("OL" + card)) {
                                    bundle.putString("card_id", "OL" + card);
                                    bundle.putString("code", serial1);
                                    intentBind.putExtras(bundle);
                                    CardHomeActivity.this.startActivity(intentBind);
                                } else {
                                    AppUtils.showMessage("Invalid Card", context);
                                }
                            } else if (scan.startsWith("ldcd://UP")) {
                                // The point-use code is passed on to PointList, which handles it
                                // for this card.
                                if (matchesCardQr(scan)) {
                                    getPageIndex(4);
                                    Intent pointIntent = new Intent(this, PointList.class);
                                    pointIntent.putExtra("card_id", cardId);
                                    pointIntent.putExtra("arg_use_qr", scan);
                                    startActivity(pointIntent);
                                } else {
                                    AppUtils.showMessage("Invalid Card", context);
                                }
                            } else if (scan.startsWith("ldcd://ybatqbpneq:UC") || scan.startsWith("ldcd://UC")) {
                                // Codes without the "ybatqbpneq" segment get it inserted, so
                                // matchesCardQr and CouponActivity see one form.
                                if (!scan.contains("ybatqbpneq")) {
                                    scan = scan.replace("ldcd://UC", "ldcd://ybatqbpneq:UC");
                                }
                                if (matchesCardQr(scan)) {
                                    Intent intentCoupon = new Intent(this, CouponActivity.class);
                                    intentCoupon.setFlags(intentCoupon.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
                                    intentCoupon.setData(Uri.parse(scan));
                                    startActivity(intentCoupon);
                                } else {
                                    AppUtils.showMessage("Invalid Card", context);
                                }
                            } else if (scan.startsWith("ldcd://UD")) {
                                if (matchesCardQr(scan)) {
                                    // matchesCardQr leaves this scan unchanged, so the pieces are
                                    // "ldcd", "//UD", the card piece, then the credit id.
                                    String[] split = scan.split(":");
                                    String card = "OL" + Integer.valueOf(split[2].substring(1));
                                    String cdid = split[3];

                                    Intent webIntent = new Intent(context, CreditsActivity.class);
                                    webIntent.putExtra("cardid", card);
                                    webIntent.putExtra("cdid", cdid);
                                    webIntent.putExtra("code", scan);
                                    context.startActivity(webIntent);
                                } else {
                                    AppUtils.showMessage("Invalid Card", context);
                                }
                            } else if (scan.startsWith("ldcd://ybatqbpneq:MC") || scan.startsWith("ldcd://MC")) {
                                if (!scan.contains("ybatqbpneq")) {
                                    scan = scan.replace("ldcd://MC", "ldcd://ybatqbpneq:MC");
                                }
                                scan = scan.replace("ldcd://", "");
                                String[] splitter = scan.split(":");
                                int card = Integer.valueOf(splitter[2].substring(1));
                                if (cardId.contentEquals("OL" + String.valueOf(card))) {
                                    openImageViewer();
                                } else {
                                    AppUtils.showMessage("Invalid Card", context);
                                }
                            } else if (scan.startsWith("ldcd://ybatqbpneq:PC") || scan.startsWith("ldcd://PC:")) {
                                int card;
                                String couponOtp;
                                String level;
                                if (!scan.contains("ybatqbpneq")) {
                                    scan = scan.replace("ldcd://PC", "ldcd://ybatqbpneq:PC");
                                }
                                scan = scan.replace("ldcd://", "");
                                // Pieces are "ybatqbpneq", "PC", the card piece, the level, then
                                // two more; piece 5 is the OTP, so a code with fewer than six
                                // pieces throws and ends in "Wrong QR".
                                String[] splitter = scan.split(":");
                                card = Integer.valueOf(splitter[2].substring(1));
                                // This local shadows the field, so the comparison below uses
                                // this.cardId.
                                String cardId = "OL" + card;
                                if (this.cardId.contentEquals(cardId)) {
                                    couponOtp = splitter[5];
                                    level = splitter[3];
                                    CouponOtpTask couponOtpTask = new CouponOtpTask(this, this);
                                    Bundle bundle = new Bundle();
                                    bundle.putString("CardID", cardId);
                                    bundle.putString("otp", couponOtp);
                                    bundle.putString("level", level);
                                    couponOtpTask.execute(bundle);
                                } else {
                                    AppUtils.showMessage("Invalid Card", context);
                                }
                            } else if (scan.startsWith("MT")) {
                                splitted = scan.split(":");
                                String serial1 = splitted[1];

                                SerialTask task1 = new SerialTask(this, this);
                                Bundle bundle = new Bundle();
                                bundle.putString("serial", serial1);
                                task1.execute(bundle);
                            } else if (scan.startsWith("TK")) {
                                splitted = scan.split(":");
                                String serial1 = splitted[1];
                                ReceiptSaveTask task1 = new ReceiptSaveTask(this, this);
                                Bundle bundle = new Bundle();
                                bundle.putString("serial", serial1);
                                bundle.putString("cardId", cardId);
                                task1.execute(bundle);

                            } else if (scan.startsWith("ldcd://ybatqbpneq:GO") || scan.startsWith("ldcd://GO:")) {
                                // GO codes need no action on this screen
                            } else {
                                // Any other code is treated as a plastic code when the card has
                                // one; in branded apps it is offered as a link; otherwise it is
                                // rejected.
                                if (hasPlastic()) {
                                    Intent intentBind = new Intent(this, BindPlasticActivity.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putString("card_id", cardId);
                                    bundle.putString("code", scan.trim());
                                    intentBind.putExtras(bundle);
                                    startActivity(intentBind);
                                } else if (AppUtils.isBrandedApp(this)) {
                                    // Scanning this app's own update URL is answered with a
                                    // message instead of a link dialog.
                                    if (scan.equalsIgnoreCase(ApiConfig.UPDATE_URL + AppUtils.getAppCode(CardHomeActivity.this))) {
                                        AppUtils.showMessage("You have already installed the app!", context);
                                    } else {
                                        pendingQrUrl = scan;
                                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                                        builder.setTitle("QR Code")
                                                .setMessage(scan + "\n\nDo you want to open it?")
                                                .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        Intent myIntent = new Intent(
                                                                Intent.ACTION_VIEW, Uri.parse(pendingQrUrl)
                                                        );
                                                        CardHomeActivity.this.startActivity(Intent.createChooser(myIntent, "View"));
                                                        dialog.dismiss();
                                                    }
                                                })
                                                .setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                    }
                                                });
                                        builder.show();
                                    }
                                } else {
                                    AppUtils.showMessage("Wrong QR", context);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        e.getMessage();
                        AppUtils.showMessage("Wrong QR", context);
                    }
                }
            }
        }
        // Every result is also passed to the base class, whatever branch ran above.
        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * Back from any page but the first returns to page 0 first; the slide-out animation is applied
     * in both cases.
     */
    @Override
    public void onBackPressed() {
        if (viewPager != null && viewPager.getCurrentItem() != 0) {
            viewPager.setCurrentItem(0, true);
        } else {
            super.onBackPressed();
        }
        overridePendingTransition(R.anim.left_to_right_re, R.anim
                .left_to_right);
    }

    @Override
    protected void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance();

        imageLoader = ImageLoader.getInstance(this);

        resolver = getContentResolver();
        // Indexed by tab id like tabIcons; index 7 reuses the coupons title. It must be set before
        // any initViews call, since buildTabs reads its length.
        tabTitles = new String[]{getResources().getString(R.string.tab_home),
                getResources().getString(R.string.tab_feed),
                getResources().getString(R.string.tab_notes),
                getResources().getString(R.string.tab_coupons),
                getResources().getString(R.string.tab_point),
                getResources().getString(R.string.tab_credit),
                getResources().getString(R.string.tab_order),
                getResources().getString(R.string.tab_coupons),
                getResources().getString(R.string.tab_helpdesk),
                getResources().getString(R.string.tab_info),
                getResources().getString(R.string.action_qr)};
        context = this;
        updateCardAction = getResources().getString(R.string.action_update_card);
        logoutAction = getResources().getString(R.string.action_logout);
        if (fullMode) {
            // Lets the layout extend under the status bar; the insets listener below makes room
            // for it.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        setContentView(R.layout.activity_testandroidtab);

        Toolbar mToolbar = findViewById(R.id.mToolbar);
        if (fullMode) {
            mToolbar.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Opens the image viewer on the first touch and consumes it; other touch
                    // events are left to the toolbar.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        openImageViewer();
                        return true;
                    }
                    return false;
                }
            });
        }
        View coordinatorLayout = findViewById(R.id.coordinatorlayout);
        collapsingToolbar = findViewById(R.id.collapsing_toolbar);

        setSupportActionBar(mToolbar);

        // Grow the collapsing toolbar by the status bar height
        ViewCompat.setOnApplyWindowInsetsListener(coordinatorLayout, new OnApplyWindowInsetsListener() {

            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                int statusBarInsetHeight = insets.getSystemWindowInsetTop();
                int navigationBarInsetHeight = insets.getStableInsetBottom();
                Log.d("MainActivity", String.format("%s %s", statusBarInsetHeight, navigationBarInsetHeight));
                LinearLayout.LayoutParams toolbarLayoutParams = (LinearLayout.LayoutParams) collapsingToolbar.getLayoutParams();
                // Sets the toolbar height to 96 dp plus the status bar inset; for example, at
                // density 3.0 with a 72 px inset it becomes 288 + 72 = 360 px.
                toolbarLayoutParams.height = (int) (96 * collapsingToolbar.getContext().getResources().getDisplayMetrics().density) + statusBarInsetHeight;
                collapsingToolbar.setLayoutParams(toolbarLayoutParams);
                ViewCompat.onApplyWindowInsets(v, insets);
                return insets;
            }
        });

        actionBar = getSupportActionBar();
        // A fresh start reads the intent; a restart after process or configuration change reads
        // the keys written by onSaveInstanceState.
        boolean firstInit = saveInstanceState == null;

        if (firstInit) {
            Intent intent = getIntent();
            cardId = intent.getStringExtra("card_id");
            noTabFlag = intent.getBooleanExtra("notab_flag", false);
            onlineStatus = intent.getIntExtra("onlinestatus", 0);
            // Without a "tab_id" extra, the feed tab (id 1) is requested.
            tabId = intent.getIntExtra("tab_id", 1);
            verifyArg = intent.getBooleanExtra("argverify", false);
            qrArg = intent.getStringExtra("qrarg");
            String confirmPoint = intent.getStringExtra("confirm");
            pendingRemark = intent.getStringExtra("remark");
            pendingTid = intent.getStringExtra("tid");
            if (confirmPoint != null) {
                // A non-numeric "confirm" value throws NumberFormatException here.
                pendingPoint = Integer.valueOf(confirmPoint);
            }
        } else {

            cardCheckFlag = saveInstanceState.getBoolean("chcekflagarg", false);
            noTabFlag = saveInstanceState.getBoolean("notab_flag", false);
            cardId = saveInstanceState.getString("card_id");
            onlineStatus = saveInstanceState.getInt("onlinestatus");
            tabId = saveInstanceState.getInt("tab_id");
        }

        // cardId must be set before these queries, since they filter on it.
        reloadCardCursor();
        reloadSubscriptionCursor();
        // The card counts as loaded locally when online cards have exactly one row in both tables
        // and other cards have one row in the local table.
        boolean defaultLoaded = false;
        if (isOnlineCard()) {
            if (cardInfoCursor != null && cardInfoCursor.getCount() == 1) {
                if (cardCursor != null && cardCursor.getCount() == 1) {
                    defaultLoaded = true;
                }
            }
        } else {
            if (cardInfoCursor != null && cardInfoCursor.getCount() == 1) {
                defaultLoaded = true;
            }
        }


        // Published after cardId is known, so getCurrentCardId reflects this screen.
        CardHomeActivity.currentCardId = cardId;

        int pin = 0;
        Cursor cursor = resolver.query(CardProvider.CARDS_URI, new String[]{"pin"}, "card_id LIKE ?", new String[]{cardId}, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToPosition(0);
            pin = cursor.getInt(cursor.getColumnIndex("pin"));
            cursor.close();
        }
        pinState = pin;
        // Checked in order: expired cards go to the information screen; a loaded card builds its
        // views and may open the viewer; a missing card is fetched with "verify", "checkflag" or
        // "loadauto". For example, a restored screen with cardCheckFlag true and no local row uses
        // "loadauto".
        boolean expire = isExpired();
        if (expire) {
            Intent intent = new Intent(this, InformationActivity.class);
            intent.putExtra("cardid", cardId);
            startActivity(intent);
            finish();
        } else if (defaultLoaded && verifyArg && !expire) {
            reloadSubscriptionCursor();
            initViews();
            openImageViewer();
        } else if (defaultLoaded) {
            reloadSubscriptionCursor();
            initViews();
        } else if (verifyArg) {
            loadCardInfo(true, "verify");
        } else if (!cardCheckFlag && !defaultLoaded) {
            loadCardInfo(true, "checkflag");
        } else if (!defaultLoaded) {
            loadCardInfo(true, "loadauto");
        }

        // Branded apps in full mode get the navigation drawer and the profile snackbar check.
        if (AppUtils.isBrandedApp(this) && fullMode) {
            navigationHelper = new DrawerHelper(this);
            navigationHelper.setup(LayoutInflater.from(this));
            checkProfileSnackbar();
        }
    }

    /**
     * The card menu is inflated only in full mode; pin, edit and location items are shown per card
     * type and app type.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (fullMode) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.detailcard, menu);
            starMenuItem = menu.findItem(R.id.action_star);
            // With a stored pin value such as 5000, this call finds no change against pinState, so
            // nothing is written, the active star is shown and pinState becomes 1.
            setPinned(pinState);
            MenuItem editMenuItem = menu.findItem(R.id.action_edit);
            locationMenuItem = menu.findItem(R.id.action_location);

            if (locationMenuItem != null) {
                locationMenuItem.setVisible(locationVisible);
            }
            if (isOnlineCard()) {
                editMenuItem.setVisible(false);
            }
            MenuItem qrItem = menu.findItem(R.id.action_qr);
            MenuItem pinItem = menu.findItem(R.id.action_star);
            // The QR menu item is hidden in both app types; the pin star shows only outside
            // branded apps.
            if (AppUtils.isBrandedApp(this)) {
                pinItem.setVisible(false);
                qrItem.setVisible(false);
            } else {
                pinItem.setVisible(true);
                qrItem.setVisible(false);
            }
            if (!fullMode) {
                pinItem.setVisible(false);
            }

        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Clears the shared card id and drops the broadcast receiver registered in onResume.
     */
    @Override
    public void onDestroy() {
        CardHomeActivity.currentCardId = null;
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                if (navigationHelper != null) {
                    navigationHelper.onHomeSelected(item);
                } else {
                    finish();
                    overridePendingTransition(R.anim.left_to_right_re, R.anim
                            .left_to_right);
                }
                return true;
            // Falls through to the base class after handling.
            case R.id.action_qr:
                openQrScanner();
                break;
            case R.id.action_star:
                // Toggles between unpinned (0) and pinned (1) through setPinned, which stores the
                // change and broadcasts it.
                if (pinState == 1) {
                    setPinned(0);
                } else {
                    setPinned(1);
                }
                break;

            case R.id.action_edit:
                Intent intent = new Intent(this, PhotoCardEdit.class);
                Bundle extras = new Bundle();
                extras.putString("card_id", cardId);
                intent.putExtras(extras);
                // The edit result comes back under 10220 to onActivityResult, which reloads the
                // cover.
                startActivityForResult(intent, 10220);
                break;

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {

        super.onPause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if (navigationHelper != null) {
            navigationHelper.syncState();
        }
    }

    /**
     * 1235 retries a point-page scan and 1223 is the request from openQrScanner; an empty result
     * array, as from a cancelled request, is ignored entirely.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        if (grantResults != null && grantResults.length > 0) {
            if (requestCode == 1235) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int pointPos = getPageIndex(4);
                    if (pointPos >= 0) {
                        PointFragment fragment = findFragment(pointPos, PointFragment.class);
                        if (fragment != null) {
                            fragment.scanQr();
                        }
                    }

                } else {
                    AppUtils.showMessage(getString(R.string.ask_qr_permission), this);
                }
            } else if (requestCode == 1223) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent qrIntent = new Intent(this, QrScannerActivity.class);
                    startActivityForResult(qrIntent, 13320);
                } else {
                    AppUtils.showMessage(getString(R.string.ask_qr_permission), this);
                }
            } else {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppEventsLogger.activateApp(getApplication());
        // Rebuilds the options menu on each resume so the star reflects the current pin state.
        supportInvalidateOptionsMenu();

        if (this.navigationHelper != null) {
            this.navigationHelper.refresh();
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("updatehelpdesk");
        filter.addAction("updatecoupon");
        filter.addAction("updatepoint");
        filter.addAction("updatecredit");
        filter.addAction("updateinformation");
        filter.addAction("dismiss_point");
        filter.addAction("confirm_point");
        filter.addAction("update_profile");
        filter.addAction(updateCardAction);
        filter.addAction(logoutAction);
        // The filter also lists the app's account category.
        filter.addCategory(getString(R.string.account_authority));

        // The receiver of an earlier resume goes first; it stays registered while paused, so a
        // sign-out from another screen still closes this one.
        if (this.receiver != null) unregisterReceiver(this.receiver);
        this.receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Signing out opens the welcome screen, clears the session and closes this screen.
                if (action.contentEquals(logoutAction)) {
                    Activity activity = CardHomeActivity.this;
                    Objects.requireNonNull(activity);
                    Intent intent2 = new Intent(activity, WelcomeActivity.class);
                    activity.startActivity(intent2);
                    AppUtils.clearSession();
                    activity.finish();
                } else if (action.contentEquals("updateinformation")) {
                    refreshInformation();
                } else if (action.contentEquals("updatecoupon")) {
                    refreshTabData(3);
                    int pos = getPageIndex(3);
                    CouponFragment fragment = findFragment(pos, CouponFragment.class);
                    if (fragment != null) {
                        fragment.resetUntilTime();
                    }
                    // The coupon list screen has the used and expired coupons on the next page.
                    CouponFragment usedPage = findFragment(pos + 1, CouponFragment.class);
                    if (usedPage != null) {
                        usedPage.resetUntilTime();
                    }
                    refreshFeedTab();
                } else if (action.contentEquals(updateCardAction)) {
                    try {
                        reloadSubscriptionCursor();
                        reloadCardCursor();
                        refreshInformation();

                        refreshUnreadBadge();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (action.contentEquals("updatehelpdesk")) {
                    refreshTabData(8);
                } else if (action.contentEquals("updatepoint")) {
                    refreshPointTab();
                } else if (action.contentEquals("updatecredit")) {
                    int pos = getPageIndex(5);
                    if (pos >= 0) {
                        CreditsFragment fragment = findFragment(pos, CreditsFragment.class);
                        if (fragment != null) {
                            fragment.onRefresh();
                        }
                    }
                } else if (action.contentEquals("confirm_point")) {
                    finish();
                    overridePendingTransition(R.anim.left_to_right_re, R.anim.left_to_right);
                } else if (action.contentEquals("dismiss_point")) {
                    int pointTab = getPageIndex(4);
                    // Only a point page at a position above 0 is handled; the broadcast must carry
                    // extras with "msg".
                    if (pointTab > 0) {
                        String msg = intent.getExtras().getString("msg");
                        try {
                            PointFragment fragment = findFragment(pointTab, PointFragment.class);
                            if (fragment != null) {
                                fragment.dismissConfirmFor(msg);
                            }
                        } catch (ClassCastException e) {
                            try {
                                WebFragment fragment = findFragment(pointTab, WebFragment.class);
                                if (fragment != null) {
                                    fragment.reloadPage();
                                }
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }

                        }
                    }
                } else if (action.contentEquals("update_profile")) {
                    checkProfileSnackbar();
                }
            }
        };
        // Registered as not exported, so broadcasts from other apps are not delivered to it.
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Nothing is saved without a card id; the keys match the ones onCreate reads on restore.
        if (cardId != null) {
            outState.putString("card_id", cardId);
            outState.putInt("onlinestatus", onlineStatus);
            outState.putInt("tab_id", tabId);
            outState.putBoolean("chcekflagarg", cardCheckFlag);
            outState.putBoolean("notab_flag", noTabFlag);
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();


    }

    @Override
    public void onStop() {
        super.onStop();

    }

    /**
     * Pages left through pushTab, most recent first.
     */
    Deque<Integer> tabHistory = new ArrayDeque<>();
    boolean backNavigation = false;
    /**
     * False in the screens that show one feature of the card instead of its tabs; they build
     * their content in setupFragments.
     */
    protected boolean isHomePage = true;
    /**
     * Declared for subclasses; not set in this class.
     */
    protected FragmentPageAdapter fragmentAdapter;

    /**
     * Hook for screens with isHomePage false, called by initViews in place of the tab setup; empty
     * here, like the hooks below.
     */
    protected void setupFragments() {
    }

    protected void reloadContent() {
    }

    public void refreshCardMenu() {
    }

    public void refreshCardInfo() {
    }

    /**
     * Fetches the card again from the server, as after an order in its shop.
     */
    public void syncCard() {
        loadCardInfo(true, null);
    }

    public void refreshContent() {
        refreshHome();
    }

    protected void onDataUpdated(int idx) {
    }

    /**
     * viewPager must be set, so this works only after initViews has run.
     */
    void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(viewPager.getWindowToken(), 0);
    }

    /**
     * Fully reloads the feed tab (id 1) if it has a created list fragment.
     */
    public void refreshFeedTab() {
        int pos = getPageIndex(1);
        try {
            FeedListFragment fragment = findFragment(pos, FeedListFragment.class);
            if (pos >= 0 && fragment != null) {
                fragment.onRefresh();
            }
        } catch (ClassCastException e) {

        }

    }

    /**
     * Only redraws the feed list after a like, without reloading it.
     */
    public void showLikeFeed() {
        int pos = getPageIndex(1);
        try {
            FeedListFragment fragment = findFragment(pos, FeedListFragment.class);
            if (pos >= 0 && fragment != null) {
                fragment.refreshAdapter();
            }
        } catch (ClassCastException e) {

        }

    }

    /**
     * Updates the star icon and pinState when the menu exists, and on a real change writes the
     * card row and broadcasts the card update.
     */
    public void setPinned(int flag) {
        boolean changed = (flag != pinState);
        if (starMenuItem != null) {
            if (flag == 0) {
                pinState = 0;
                starMenuItem.setIcon(R.drawable.ic_star_menu);
            } else {
                pinState = 1;
                starMenuItem.setIcon(R.drawable.ic_star_active);
            }
        }
        if (changed) {
            ContentValues values = new ContentValues();
            // Epoch seconds, cast to int, are used both as the pin value and as the change time.
            int now = (int) (System.currentTimeMillis() / 1000);
            if (flag == 0) {
                values.put("pin", 0);
                values.put("flag", "U");
            } else {

                // A pinned card stores the time of pinning in pin with flag "P"; unpinning stores
                // 0 with flag "U".
                values.put("pin", now);
                values.put("flag", "P");
            }
            values.put("changed", now);
            resolver.update(CardProvider.CARDS_URI, values, "card_id like ?", new String[]{cardId});
            // The update-card broadcast carries the account category, so this screen's receiver
            // and other screens reload the card.
            Intent intent = new Intent();
            intent.setAction(getString(R.string.action_update_card));
            intent.addCategory(getString(R.string.account_authority));
            sendBroadcast(intent);
        }
    }

    /**
     * Reloads the point page (tab 4) history.
     */
    public void refreshPointTab() {
        int pos = getPageIndex(4);
        try {
            PointFragment fragment = findFragment(pos, PointFragment.class);
            if (pos >= 0 && fragment != null) {
                fragment.reloadHistory();
            }
        } catch (ClassCastException e) {
            WebFragment wFragment = findFragment(pos, WebFragment.class);
            if (pos >= 0 && wFragment != null) {
                wFragment.reloadPage();
            }
        }

    }

    /**
     * Asks for SMS permission and listens for incoming SMS with the highest filter priority
     * through PaymentReceiver while the payment waits for its code.
     */
    @Override
    public void watingSMS(final String otpReqId, final String serverTransactionID, final String session) {
        AppUtils.requestSmsPermission(this);
        paymentReceiver = new PaymentReceiver();
        IntentFilter intentfilter = new IntentFilter();
        intentfilter.addAction("android.provider.Telephony.SMS_RECEIVED");
        intentfilter.setPriority(Integer.MAX_VALUE);
        registerReceiver(paymentReceiver, intentfilter);

    }

    @Override
    public void showConsent(String cardId) {

    }

    /**
     * One visible tab: its icon, its id (the index into tabIcons and tabTitles), and its title.
     */
    class TabEntry {
        int iconRes;
        int tabId;
        private String title;

    }

    /**
     * OK action of the point-added alert; opens the point list for the card given at creation.
     */
    class PointListLauncher implements DialogInterface.OnClickListener {
        private String mCardId;

        PointListLauncher(String card) {
            mCardId = card;
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            Intent intent = new Intent(context, PointList.class);

            // NO_HISTORY keeps the point list out of the back stack once the user leaves it.
            intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.putExtra("card_id", mCardId);

            startActivity(intent);
        }
    }
}
