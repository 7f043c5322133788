/*
 * Keeps app-wide flags and ids in the default SharedPreferences and gives the screens shared
 * static helpers for messages, notifications, broadcasts, formatting, saving images and signing
 * out. Every preference read and write goes through prefs, and the writes use apply, so they reach
 * disk later while a read right after already sees the new value. Every broadcast passes through
 * broadcast, which adds the account authority as a category, so only receivers whose filters
 * declare it get them. Notifications come from one private builder that also creates the "cards"
 * channel. init must run before anything reads "uuid".
 */
package app.support;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.res.ResourcesCompat;

import com.bumptech.glide.Glide;
import com.facebook.login.LoginManager;
import com.google.android.material.snackbar.Snackbar;
import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.shwepalin.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import session.SessionManager;

/**
 * App-wide state kept in the default preferences, and small helpers the screens share.
 */
public class AppUtils {

    /**
     * A fresh lookup on each call; all keys of this class share the one default preferences file.
     */
    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Null means the key was never written, which init and isProfileComplete rely on to tell an
     * unset value from a set one.
     */
    static String getString(Context context, String key) {
        return prefs(context).getString(key, null);
    }

    private static void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    /**
     * Gives the device its uuid the first time it is needed.
     */
    public static void init(Context context) {
        // Only a missing uuid is replaced, so calling init on every start keeps the same id, and a
        // uuid set through setUuid survives it.
        if (getString(context, "uuid") == null) {
            setUuid(context, UUID.randomUUID().toString());
        }
    }

    public static boolean hasSupportMultiSync(Context context) {
        // Read from the build's resources, so the value is fixed per build and cannot be changed
        // at run time.
        return context.getResources().getBoolean(R.bool.multi_sync);
    }

    public static String getDefaultCardId(Context context) {
        return context.getString(R.string.default_card_id);
    }

    public static String getCustomAppId(Context context) {
        return context.getString(R.string.customapp_id);
    }

    /**
     * The language comes from the JVM default locale, not from context, and is the bare language
     * code, such as "en" for an English US device.
     */
    public static String getLocale(Context context) {
        return Locale.getDefault().getLanguage();
    }

    static int getVersionCode(Context context) {
        try {
            // Reads the version code from the app's own package info.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // The lookup of the app's own package is not expected to fail; 0 is what callers get
            // if it does.
            return 0;
        }
    }

    public static String getUserToken(Context context) {
        // The token is held by ApiClient; isSignedIn treats a null token as signed out.
        return ApiClient.getToken(context);
    }

    public static boolean hasConsent(Context context) {
        return prefs(context).getBoolean("consent", false);
    }

    public static void setConsentAccepted(Context context, Boolean accepted) {
        // accepted is unboxed to boolean here, so it must not be null.
        putBoolean(context, "consent", accepted);
    }

    public static void setNewAccount(Context context, boolean newAccount) {
        putBoolean(context, "newaccount", newAccount);
    }

    public static void setLoginFlag(Context context, boolean login) {
        putBoolean(context, "login", login);
    }

    public static void setNeedsResync(Context context, boolean resync) {
        putBoolean(context, "resync", resync);
    }

    public static void setRegistrationId(Context context, String regId) {
        prefs(context).edit().putString("regid", regId).apply();
    }

    public static boolean needsTokenRenewal(Context context) {
        return prefs(context).getBoolean("token_renewal", false);
    }

    public static void setTokenRenewal(Context context, boolean renewal) {
        putBoolean(context, "token_renewal", renewal);
    }

    public static boolean isTokenRegistered(Context context) {
        return prefs(context).getBoolean("token_registered", false);
    }

    public static void setTokenRegistered(Context context, boolean registered) {
        putBoolean(context, "token_registered", registered);
    }

    /**
     * -1 without a connected network, otherwise the ConnectivityManager type of the active one.
     * A fragment not yet attached has no context to ask, and gets -1 too.
     */
    public static int getConnectionType(Context context) {
        if (context == null) {
            return -1;
        }
        // getActiveNetworkInfo gives null when there is no active network, which the check below
        // turns into -1.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // A network that exists but is still connecting also yields -1, because isConnected is
        // false; a connected one gives its type, such as ConnectivityManager.TYPE_WIFI.
        return info != null && info.isConnected() ? info.getType() : -1;
    }

    public static void clearSession() {
        SessionManager.clear();
    }

    /**
     * The booking calls' Retrofit, on ApiConfig.apiUrl as it is now; answers are read with Gson and
     * handed to their callbacks on the main thread.
     */
    public static Retrofit getServiceProvider() {
        // A new Retrofit is built on every call, so a change to ApiConfig.apiUrl applies to the
        // next call; Retrofit requires that base URL to end with "/". Posting through a
        // main-looper Handler makes callbacks run on the UI thread.
        return new Retrofit.Builder()
                .baseUrl(ApiConfig.apiUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .build();
    }

    public static void broadcastAction(Context context, String action) {
        broadcast(context, new Intent(action));
    }

    private static void broadcast(Context context, Intent intent) {
        // A broadcast intent matches only filters that declare all of its categories, so receivers
        // must list the account authority to hear these.
        intent.addCategory(context.getString(R.string.account_authority));
        context.sendBroadcast(intent);
    }

    /**
     * Removes every account of the app, ends the Facebook session and tells the open screens
     * through the given action.
     */
    public static void logout(Context context, String action) {
        // Ends the login SDK session first, then removes the accounts, clears the session and
        // finally broadcasts, so screens are told only after local state is gone.
        LoginManager.getInstance().logOut();
        AccountManager am = AccountManager.get(context);
        for (Account account : am.getAccountsByType(context.getString(R.string.account_type))) {
            // removeAccount runs asynchronously and nothing waits for it here, so getUserName can
            // still see the account for a short time after the broadcast.
            am.removeAccount(account, null, null);
        }
        clearSession();
        broadcastAction(context, action);
    }

    public static void showMessage(String message, Context context) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static void showAlert(String message, Context context, DialogInterface.OnClickListener listener) {
        // The positive button is labelled with R.string.ok; a null listener just dismisses the
        // dialog.
        new AlertDialog.Builder(context).setMessage(message).setPositiveButton(R.string.ok, listener).show();
    }

    /**
     * A branded build is one merchant's own app: it has a navigation drawer and asks for a
     * complete profile.
     */
    public static boolean isBrandedApp(Context context) {
        return context.getResources().getBoolean(R.bool.branded_app);
    }

    public static boolean isProfileComplete(Context context) {
        // Any saved value, even an empty string, makes the profile count as complete; only a
        // missing key does not.
        return getString(context, "profile_image") != null;
    }

    public static void saveProfileImage(Context context, String image) {
        prefs(context).edit().putString("profile_image", image).apply();
    }

    public static String getAppCode(Context context) {
        // The app code is the same resource value as getCustomAppId.
        return getCustomAppId(context);
    }

    public static void requestSmsPermission(Activity activity) {
        // The answer comes back to the activity's onRequestPermissionsResult with request code
        // 1240; Activity.requestPermissions needs API 23.
        activity.requestPermissions(new String[]{Manifest.permission.RECEIVE_SMS}, 1240);
    }

    public static void showAlert(String message, Context context) {
        showAlert(message, context, null);
    }

    public static String getString(Context context, int resId) {
        return context.getString(resId);
    }

    /**
     * Sends the action to the app's screens with the text as "msg".
     */
    public static void broadcastMessage(Context context, String action, String message) {
        // Receivers read the text from the "msg" extra; broadcast adds the authority category.
        broadcast(context, new Intent(action).putExtra("msg", message));
    }

    /**
     * Asks a screen for the permission to read the payment SMS it is going to wait for.
     */
    public static void prepareSmsWait(Context context) {
        // Only an Activity can show the permission request, so other contexts are skipped, as are
        // activities that already hold the permission.
        if (context instanceof Activity
                && context.checkSelfPermission(Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED) {
            requestSmsPermission((Activity) context);
        }
    }

    /**
     * Waits for the carrier's payment SMS: asks for the permission to read it, and a minute later
     * tells PaymentReceiver (extra "cancel") to end the wait.
     */
    public static void waitForSms(Activity activity) {
        prepareSmsWait(activity);
        // Explicit intent to PaymentReceiver; "cancel" = true is the extra that tells it the wait
        // is over.
        Intent intent = new Intent(activity, com.synera.cards.client.receiver.PaymentReceiver.class);
        intent.putExtra("cancel", true);
        // Request code 0 with the same intent gives the same PendingIntent on every call, and
        // AlarmManager.set replaces an alarm with an equal PendingIntent, so a second call
        // restarts the minute rather than adding a second alarm.
        PendingIntent cancel = PendingIntent.getBroadcast(activity, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        android.app.AlarmManager alarmManager = (android.app.AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP can wake the device; set is inexact since API 19, so the cancel may arrive
        // somewhat later than 60000 ms.
        alarmManager.set(android.app.AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 60000, cancel);
    }

    /**
     * The screen's width in pixels.
     */
    public static int getScreenWidth(Context context) {
        // The width follows the current orientation, so it changes when the device is turned.
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static Snackbar showSnackbar(View view, String text, Context context) {
        // context does not affect the snackbar; the caller gets it back to dismiss it early.
        Snackbar snackbar = Snackbar.make(view, text, Snackbar.LENGTH_LONG);
        snackbar.show();
        return snackbar;
    }

    /**
     * Saves the image as a JPEG file "title cardId TIME" in the app's folder of the shared
     * pictures (which needs the storage permission), has the gallery take it in, and tells whether
     * it was saved on messageView, or in a toast when it is null. The description is not kept.
     */
    public static void saveImageToGallery(Context context, android.graphics.Bitmap image, String title, String cardId,
                                          String description, View messageView) {
        // The target folder is a subfolder named after the app inside the shared Pictures
        // directory.
        java.io.File folder = new java.io.File(android.os.Environment.getExternalStoragePublicDirectory(
                android.os.Environment.DIRECTORY_PICTURES), context.getString(R.string.app_name));
        // The millisecond timestamp keeps names apart when the same card is saved twice, e.g.
        // "Receipt 42 1700000000000.jpg".
        java.io.File file = new java.io.File(folder, title + " " + cardId + " " + System.currentTimeMillis() + ".jpg");
        boolean saved = false;
        // The result of mkdirs is not checked; if the folder cannot be made, opening the stream
        // throws an IOException and saved stays false.
        folder.mkdirs();
        try (java.io.OutputStream out = new java.io.FileOutputStream(file)) {
            // JPEG at quality 95; compress returns false when it fails, which also leads to the
            // "not saved" message.
            saved = image.compress(android.graphics.Bitmap.CompressFormat.JPEG, 95, out);
        } catch (java.io.IOException e) {
            android.util.Log.d("AppUtils", file + ": " + e);
        }
        if (saved) {
            // The media scan lets the gallery list the new file; nothing waits for it, since the
            // callback is null.
            android.media.MediaScannerConnection.scanFile(context, new String[]{file.getPath()}, new String[]{"image/jpeg"}, null);
        }
        String message = context.getString(saved ? R.string.image_saved : R.string.image_not_saved);
        // A non-null messageView gets a snackbar; otherwise a short toast is shown.
        if (messageView != null) {
            showMessage(message, messageView);
        } else {
            showToast(message, context);
        }
    }

    /**
     * A single-card build shows one card only, the app's own.
     */
    public static boolean isSingleCardApp(Context context) {
        return context.getResources().getBoolean(R.bool.single_card_app);
    }

    /**
     * A single-card build syncs only its own card, which it asks the server for by its app code.
     */
    public static boolean isAppCardMode(Context context) {
        // Same build flag as isSingleCardApp, so the two can never disagree.
        return isSingleCardApp(context);
    }

    public static String getAppCardCode(Context context) {
        return getAppCode(context);
    }

    public static boolean isNetworkAvailable(Context context) {
        // Any connected network counts, whatever its type.
        return getConnectionType(context) != -1;
    }

    public static void putLong(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }

    /**
     * Shop mode and the shop's id, as set on the debug screen.
     */
    public static boolean isShopMode(Context context) {
        return prefs(context).getBoolean("shop_mode", false);
    }

    public static void setShopMode(Context context, boolean shopMode) {
        putBoolean(context, "shop_mode", shopMode);
    }

    public static String getShopId(Context context) {
        // The default is "", not null, so callers cannot tell an unset shop id from an empty one.
        return prefs(context).getString("shop_id", "");
    }

    public static void setShopId(Context context, String shopId) {
        prefs(context).edit().putString("shop_id", shopId).apply();
    }

    /**
     * Gives the device another uuid (the debug screen's mock device).
     */
    public static void setUuid(Context context, String uuid) {
        // Overwrites any earlier uuid; init leaves an existing value alone, so this one is kept.
        prefs(context).edit().putString("uuid", uuid).apply();
    }

    /**
     * The card a single-card build shows.
     */
    public static String getCurrentCardId(Context context) {
        return getDefaultCardId(context);
    }

    /**
     * A notification of a card's news, titled with the card's name, whose tap opens intent over
     * the parent screen of the card; the card's icon is added once it has loaded.
     */
    public static void showCardNotification(Context context, String cardId, String message, Intent intent, Class<?> parent) {
        // Online cards are keyed with an "OL" prefix in the provider; the id is accepted with or
        // without it, e.g. "123" becomes "OL123".
        String card = cardId.startsWith("OL") ? cardId : "OL" + cardId;
        String title = context.getString(R.string.app_name);
        Cursor cursor = context.getContentResolver().query(CardProvider.CARDS_ONLINE_URI, new String[]{"name"},
                "_id = ?", new String[]{card}, null);
        // Without a matching row, the title stays the app's name.
        if (cursor.moveToFirst()) {
            title = cursor.getString(0);
        }
        cursor.close();
        // The id comes from the card's key, so newer news of the same card replaces its earlier
        // notification, and FLAG_UPDATE_CURRENT refreshes the extras of the PendingIntent that
        // shares that request code.
        int id = card.hashCode();
        // The task stack puts the parent screen, opened with "card_id", under intent, so Back from
        // intent leads to the card.
        final NotificationCompat.Builder builder = notification(context, title, message, TaskStackBuilder.create(context)
                .addNextIntent(new Intent(context, parent).putExtra("card_id", card))
                .addNextIntent(intent)
                .getPendingIntent(id, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(id, builder.build());
        // Glide loads with the application context, so the load does not depend on the lifetime of
        // the calling screen.
        final Context app = context.getApplicationContext();
        // substring(2) drops the "OL" prefix again, since the image address uses the bare card id.
        final String icon = ApiConfig.HOME_URL + "client/getcardimg/" + card.substring(2) + "/icon/1/";
        // The target keeps the builder, manager and id so it can post the same notification again
        // once the icon arrives.
        final NotificationIconTarget target = new NotificationIconTarget(builder, manager, id);
        // Glide's into must run on the main thread, and this method may be called from elsewhere,
        // so the load is posted to the main looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Glide.with(app).asBitmap().load(icon).into(target);
            }
        });
    }

    /**
     * A notification of the app's own news, whose tap opens intent.
     */
    public static void showAppNotification(Context context, String cardId, String message, Intent intent, Class<?> parent,
                                           String title, String tag) {
        // Goes through showLinkNotification, so it follows the same id rule: a message with the
        // same text replaces the earlier one.
        showLinkNotification(context, cardId, message, title, intent, tag);
    }

    /**
     * A notification whose tap opens intent, or nothing when intent is null.
     */
    public static void showLinkNotification(Context context, String cardId, String message, String title, Intent intent, String tag) {
        // String.valueOf turns a null message into "null" instead of throwing; two notifications
        // with the same text share an id, so the later one replaces the earlier.
        int id = String.valueOf(message).hashCode();
        // FLAG_ACTIVITY_NEW_TASK lets the activity start from a non-Activity context; addFlags
        // changes the caller's intent object itself.
        PendingIntent tap = intent == null ? null
                : PendingIntent.getActivity(context, id, intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(id, notification(context, title == null ? context.getString(R.string.app_name) : title, message, tap).build());
    }

    private static NotificationCompat.Builder notification(Context context, String title, String message, PendingIntent tap) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26; creating an existing channel again does not reset its
        // importance, so it is created on every call.
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel("cards", context.getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
        // The builder is returned unbuilt, so showCardNotification can add the large icon later
        // and notify again.
        return new NotificationCompat.Builder(context, "cards")
                .setSmallIcon(R.drawable.ic_cards_notification)
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(tap)
                .setAutoCancel(true);
    }

    public static void showMessage(String message, View view) {
        Snackbar.make(view, message, Snackbar.LENGTH_LONG).show();
    }

    public static Drawable getDrawable(Resources resources, int id) {
        // A null theme means theme attributes in the drawable are not resolved.
        return ResourcesCompat.getDrawable(resources, id, null);
    }

    /**
     * The card's earlier shop searches, newest first.
     */
    public static String[] getSuggestions(Context context, String cardId) {
        // The history is one newline-joined string per card, e.g. "shoes\nbag"; an empty string
        // would split into one empty item, so it is mapped to an empty array.
        String history = prefs(context).getString("search_history_" + cardId, "");
        return history.isEmpty() ? new String[0] : history.split("\n");
    }

    /**
     * Puts the keyword first in the card's search history, which keeps the last 10 searches.
     */
    public static void saveSearchHistory(Context context, String cardId, String keyword) {
        // Blank keywords are not stored; keyword must not be null.
        if (keyword.trim().isEmpty()) {
            return;
        }
        List<String> history = new ArrayList<>();
        history.add(keyword.trim());
        for (String old : getSuggestions(context, cardId)) {
            // Drops earlier copies of the keyword and stops at 10 entries; e.g. history [a, b, c]
            // and keyword " b " give [b, a, c].
            if (!old.equals(keyword.trim()) && history.size() < 10) {
                history.add(old);
            }
        }
        prefs(context).edit().putString("search_history_" + cardId, TextUtils.join("\n", history)).apply();
    }

    public static Snackbar showSnackbar(View view, String text, String actionText, View.OnClickListener listener) {
        // LENGTH_INDEFINITE keeps it on screen until its action is tapped or it is dismissed, so
        // callers keep the returned snackbar to close it.
        Snackbar snackbar = Snackbar.make(view, text, Snackbar.LENGTH_INDEFINITE).setAction(actionText, listener);
        snackbar.show();
        return snackbar;
    }

    /**
     * True when the device syncs accounts automatically.
     */
    public static boolean isSyncEnabled(Context context) {
        // This is the device-wide master sync switch; it does not depend on context.
        return android.content.ContentResolver.getMasterSyncAutomatically();
    }

    public static String getLocalizedString(Context context, int resId) {
        return context.getString(resId);
    }

    public static void deleteFile(String path) {
        if (path != null) {
            // The result of delete is not checked; a path that does not exist leaves nothing
            // changed.
            new java.io.File(path).delete();
        }
    }

    /**
     * Date and time of a feed item, from epoch seconds.
     */
    public static String formatFeedDate(int seconds, Locale locale) {
        // Multiplying by 1000L is done in long, so large second values do not overflow int, e.g.
        // 1,700,000,000 s becomes 1,700,000,000,000 ms; the date is in MEDIUM style and the time
        // in SHORT.
        return java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.MEDIUM, java.text.DateFormat.SHORT, locale)
                .format(new java.util.Date(seconds * 1000L));
    }

    /**
     * How long ago a comment was written ("5 minutes ago"), from epoch seconds.
     */
    public static String formatCommentTime(int seconds, Locale locale) {
        // With minute resolution, spans under a minute are shown in minutes rather than seconds;
        // the text is in the device's language.
        return android.text.format.DateUtils.getRelativeTimeSpanString(seconds * 1000L, System.currentTimeMillis(),
                android.text.format.DateUtils.MINUTE_IN_MILLIS).toString();
    }

    public static String formatPrice(Context context, float price, String currency) {
        // Grouping and decimals follow the default locale, e.g. 1234.5 and "USD" give "1,234.50
        // USD" in English.
        return String.format(Locale.getDefault(), "%,.2f %s", price, currency);
    }

    /**
     * A credit amount: whole amounts without decimals (12), others with two (12.50).
     */
    public static String formatAmount(Context context, Double amount) {
        // The 0.0001 tolerance absorbs floating-point error, e.g. 12.00001 gives "12" while 12.5
        // gives "12.50"; a null amount throws on unboxing.
        if (Math.abs(Math.round(amount) - amount) < 0.0001) {
            return String.valueOf(Math.round(amount));
        }
        // Without a locale argument the default locale picks the decimal separator, so some
        // languages show "12,50".
        return String.format("%.2f", amount);
    }

    public static String formatAmount(Context context, float amount, String currency) {
        // The float is widened to double, e.g. 0.1f becomes 0.10000000149…, which still prints as
        // "0.10".
        return formatAmount(context, (double) amount) + " " + currency;
    }

    public static void showToast(String message, Context context) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showInfo(String message, Context context) {
        showToast(message, context);
    }

    /**
     * Tells why a permission is needed, with a button to the app's settings where it can be given.
     */
    public static void showPermissionSnackbar(View view, String text, final Context context) {
        Snackbar.make(view, text, Snackbar.LENGTH_LONG)
                .setAction(R.string.settings, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the system details page of this package, where the user can grant
                        // the permission.
                        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                android.net.Uri.fromParts("package", context.getPackageName(), null));
                        context.startActivity(intent);
                    }
                }).show();
    }

    /**
     * The signed-in account's name (its email), or null when signed out.
     */
    public static String getUserName(Context context) {
        Account[] accounts = AccountManager.get(context).getAccountsByType(context.getString(R.string.account_type));
        // With several accounts of the app's type, only the first one's name is given.
        return accounts.length > 0 ? accounts[0].name : null;
    }

    /**
     * Date and time, from epoch seconds.
     */
    public static String formatDate(int seconds, Locale locale) {
        // Same style as formatFeedDate: MEDIUM date, SHORT time, with the milliseconds computed in
        // long.
        return java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.MEDIUM, java.text.DateFormat.SHORT, locale)
                .format(new java.util.Date(seconds * 1000L));
    }

    public static String formatDate(long seconds, Locale locale) {
        return formatDate((int) seconds, locale);
    }

    /**
     * How dates and times are written in the app's language.
     */
    public static java.text.DateFormat getDateFormat(Context context) {
        // Uses the locale of the resources' configuration, which can differ from the JVM default
        // that getLocale reads.
        return java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.MEDIUM, java.text.DateFormat.SHORT,
                context.getResources().getConfiguration().locale);
    }

    /**
     * A time, from epoch seconds.
     */
    public static String formatTime(int seconds, java.text.DateFormat format) {
        // The format decides what is shown; with getDateFormat that is date and time, not just the
        // time.
        return format.format(new java.util.Date(seconds * 1000L));
    }

    /**
     * Opens the address in the browser.
     */
    public static void openURLEvent(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url)));
    }

    /**
     * Tells the app's screens that something of the card changed: the action event, with the
     * card's id as "card_id".
     */
    public static void sendEvent(Context context, String event, String cardId) {
        // Sent through broadcast, so receivers must declare the authority category and read
        // "card_id".
        broadcast(context, new Intent(event).putExtra("card_id", cardId));
    }

    /**
     * Draws content (a view not on screen) at the width of root and saves it to the photos as
     * "title cardId" with the description; root then tells whether it was saved.
     */
    public static void saveViewImage(Context context, View root, View content, String title, String cardId, String description) {
        boolean saved = insertViewImage(context, root, content, title + " " + cardId, description);
        showMessage(context.getString(saved ? R.string.receipt_saved : R.string.receipt_not_saved), root);
    }

    /** Draws content at the width of root (or of the screen) and adds it to the photos; true when it was. */
    private static boolean insertViewImage(Context context, View root, View content, String name, String description) {
        // A root that is null or not laid out yet (width 0) falls back to the screen width.
        int width = root != null && root.getWidth() > 0 ? root.getWidth() : getScreenWidth(context);
        // Exact width but unspecified height, so content measures to its full height rather than
        // being cut to a screen.
        content.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // Layout must come before draw, or the children have no positions and the bitmap stays
        // blank.
        content.layout(0, 0, content.getMeasuredWidth(), content.getMeasuredHeight());
        // createBitmap throws on a zero size, so each side is at least 1 pixel.
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(Math.max(1, content.getMeasuredWidth()),
                Math.max(1, content.getMeasuredHeight()), android.graphics.Bitmap.Config.ARGB_8888);
        content.draw(new android.graphics.Canvas(bitmap));
        // insertImage gives null when the insert fails, which becomes false here.
        return android.provider.MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, name, description) != null;
    }

    /**
     * Asks with the description whether to save content (a view not on screen) to the photos as
     * "title cardId", drawn at the width of root (or of the screen); a toast tells how it went.
     */
    public static void showSaveDialog(final Context context, final View root, final View content, final String title,
                                      final String cardId, String description) {
        // The negative button only dismisses; nothing is saved then.
        new AlertDialog.Builder(context).setMessage(description).setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Here title is also passed as the image's description; the dialog's own
                        // text is only used as the question.
                        boolean saved = insertViewImage(context, root, content, title + " " + cardId, title);
                        showToast(context.getString(saved ? R.string.receipt_saved : R.string.receipt_not_saved), context);
                    }
                }).show();
    }

    /**
     * Turns the drawable grey in place, as for a used or expired coupon.
     */
    public static void makeGrayscale(Drawable drawable) {
        if (drawable != null) {
            android.graphics.ColorMatrix matrix = new android.graphics.ColorMatrix();
            // Saturation 0 removes all colour, leaving the brightness of each pixel.
            matrix.setSaturation(0);
            drawable.setColorFilter(new android.graphics.ColorMatrixColorFilter(matrix));
        }
    }

    public static String formatPoints(Context context, int points) {
        // Groups digits by the default locale, e.g. 12345 gives "12,345" in English.
        return java.text.NumberFormat.getIntegerInstance().format(points);
    }

    public static boolean isSignedIn(Context context) {
        // Signed in means only that ApiClient holds a token; the account list is not checked.
        return getUserToken(context) != null;
    }

    /**
     * The card a branded app belongs to, or null in the app for all cards.
     */
    public static String getAccountId(Context context) {
        // The branded build's card is its default card id resource.
        return isBrandedApp(context) ? getDefaultCardId(context) : null;
    }

    /**
     * Forgets the signed-in session, after a logout.
     */
    public static void reset() {
        // Only the session is cleared here; accounts and preferences stay as they are.
        clearSession();
    }
}
