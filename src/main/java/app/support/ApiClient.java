/*
 * Every server call of the app goes through post, which builds a URL-encoded form with the session
 * token and device uuid, sends it to baseUrl plus a path, and parses the reply as a JSONObject.
 * Network and parse failures never reach the caller as exceptions: post turns them into a
 * status-false answer, so each public method reads fields with opt getters and falls back to their
 * defaults. Most methods copy the answer into a Bundle or a model object; the sync, feed, coupon
 * and message methods also write rows into CardProvider tables through store. The calls block, so
 * they belong on a background thread, except loadCoupons, confirmOtp and the postLater methods,
 * which start their own background work.
 */
package app.support;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.synera.cards.client.models.Credit;
import com.synera.cards.client.models.CreditResponse;
import com.synera.cards.client.models.CreditTransaction;
import com.synera.cards.client.models.CreditsTransactionResponse;
import com.synera.cards.client.models.CartUpdateResponse;
import com.synera.cards.client.models.Order;
import com.synera.cards.client.models.PaymentMethod;
import com.synera.cards.client.models.ShipmentMethod;
import com.synera.cards.client.models.ResultResponse;
import com.synera.cards.client.models.ShopCategory;
import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.shwepalin.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import account.AccountStore;
import app.model.PointHistoryResult;
import app.task.CouponRefreshTask;
import session.SessionManager;
import tasks.CardEvents;
import tasks.PaymentTask;

/**
 * Talks to the card server. Every request is a form POST that carries the account token and the
 * device uuid, and every answer is a JSON object with a "status" and, on failure, a "msg".
 */
public class ApiClient {
    /**
     * The application context, used for tokens, the uuid, string resources and every content
     * resolver call.
     */
    private final Context context;
    private final String baseUrl;
    /**
     * The context the client was built with, used only by loadCoupons, which casts it to a
     * CardEvents.CardEventListener.
     */
    private final Context caller;

    public ApiClient(Context context, String baseUrl) {
        this.context = context.getApplicationContext();
        this.baseUrl = baseUrl;
        this.caller = context;
    }

    public static String getToken(Context context) {
        // refresh runs before every read, and post calls this once per request, so each request
        // carries the session's current token.
        SessionManager session = SessionManager.getInstance(context);
        session.refresh();
        return session.getToken();
    }

    public String getToken() {
        return getToken(context);
    }

    public String getUuid() {
        return getUuid(context);
    }

    public static String getUuid(Context context) {
        // AppUtils.init runs on every call, before the uuid is read from AppUtils.
        AppUtils.init(context);
        return AppUtils.getString(context, "uuid");
    }

    /**
     * Returns the server's answer, or an answer with status false and the network error as "msg"
     * when the server can't be reached.
     */
    JSONObject post(String path, String... params) {
        JSONObject answer = new JSONObject();
        try {
            StringBuilder body = new StringBuilder();
            body.append("token=").append(encode(getToken(context)));
            body.append("&uuid=").append(encode(getUuid(context)));
            // params are name/value pairs: names go in as given, values encoded, and an odd
            // trailing name is dropped; e.g. ("a", "x y", "b") adds only &a=x+y.
            for (int i = 0; i + 1 < params.length; i += 2) {
                body.append('&').append(params[i]).append('=').append(encode(params[i + 1]));
            }
            // No request method is set; a connection with setDoOutput and a written body is sent
            // by HttpURLConnection as a POST.
            HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
            // Waits up to 10 s to connect and 20 s for data; a timeout is an IOException and ends
            // in the network-error answer below.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // The body has to be written before readAnswer asks for the response code, because
            // asking for it sends the request.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes("UTF-8"));
            }
            answer = readAnswer(connection);
        } catch (IOException | JSONException e) {
            Log.d("ApiClient", path + ": " + e);
            try {
                // answer is still the empty object here, since it is only replaced after a full
                // parse, so the fallback holds just status and msg.
                answer.put("status", false);
                answer.put("msg", context.getString(R.string.MSG_NETWORK_ERROR));
            } catch (JSONException ignored) {
            }
        }
        return answer;
    }

    /** The server's JSON answer on the connection, or its error answer. */
    static JSONObject readAnswer(HttpURLConnection connection) throws IOException, JSONException {
        // Codes of 400 and up are read from the error stream, so a server error with a JSON body
        // still reaches the caller as its answer.
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // getErrorStream can return null; the body is then empty and the JSONObject constructor
        // throws, which post turns into the network-error answer.
        for (int n; in != null && (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return new JSONObject(bytes.toString("UTF-8"));
    }

    private static String encode(String value) throws IOException {
        // Null becomes an empty string, so an optional field is still sent, empty, rather than
        // left off.
        return value == null ? "" : URLEncoder.encode(value, "UTF-8");
    }

    /**
     * The keys of a sign-in answer ("status", "msg", "token", "uid", "user") as a bundle.
     */
    public Bundle login(String email, String password) {
        return toBundle(post("login", "email", email, "password", password));
    }

    public Bundle register(String name, String email, String password) {
        return toBundle(post("register", "name", name, "email", email, "password", password));
    }

    public Bundle loginWithFacebook(String accessToken, String userId, String appId) {
        return toBundle(post("login/facebook", "access_token", accessToken, "userid", userId, "appid", appId));
    }

    /**
     * Copies only status and the four listed keys; a missing status reads false and all other keys
     * are dropped.
     */
    private static Bundle toBundle(JSONObject answer) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("status", answer.optBoolean("status"));
        // Values are copied as text with optString, so a numeric uid or a user object arrives as
        // its string form.
        for (String key : new String[]{"msg", "token", "uid", "user"}) {
            if (answer.has(key)) {
                bundle.putString(key, answer.optString(key));
            }
        }
        return bundle;
    }

    /**
     * Bit 1 asks for an upgrade; bit 16 means the server is offline, as it is when it can't be
     * reached.
     */
    public Integer checkVersion(String version) {
        // A null version falls back to the installed version code.
        if (version == null) {
            version = String.valueOf(AppUtils.getVersionCode(context));
        }
        JSONObject answer = post("version", "version", version, "client", ClientInfo.getClientName());
        // Example: a reachable server answering flags 1 gives 1; an unreachable one gives status
        // false and so 16.
        return answer.optBoolean("status") ? answer.optInt("flags") : 16;
    }

    public boolean isRegistered() {
        // A failed request has no registered key and reads as not registered.
        return post("push/status").optBoolean("registered");
    }

    public boolean checkRegisterHost(String regId) {
        return post("push/register", "regid", regId).optBoolean("status");
    }

    public boolean registerPushToken(String regId) {
        // The same request and answer as checkRegisterHost.
        return checkRegisterHost(regId);
    }

    /**
     * Replaces the local cards with the account's cards, and stores their online-card rows.
     */
    public boolean syncCards() {
        JSONObject answer = post("cards");
        // On failure nothing local is touched, so the previous cards stay.
        if (!answer.optBoolean("status")) {
            return false;
        }
        ContentResolver resolver = context.getContentResolver();
        // Photo cards changed here (status D) stay as they are until they are uploaded.
        List<String> drafts = new ArrayList<>();
        // Draft ids are collected before any delete, so both the kept local rows and the stored
        // server rows can leave the drafts alone.
        Cursor cursor = resolver.query(CardProvider.CARDS_URI, new String[]{"card_id"}, "status = 'D'", null, null);
        while (cursor.moveToNext()) {
            drafts.add(cursor.getString(0));
        }
        cursor.close();
        // Images go first, keeping only those of draft cards; the subquery still sees all draft
        // cards because non-draft cards are removed only on the next line.
        resolver.delete(CardProvider.IMAGES_REAL_URI, "card_id NOT IN (SELECT card_id FROM card WHERE status = 'D')", null);
        // IS NOT also matches a NULL status, so cards without a status are removed as well.
        resolver.delete(CardProvider.CARDS_URI, "status IS NOT 'D'", null);
        // Server rows for a draft card are skipped, so the local edit isn't overwritten by the
        // server's copy.
        store(CardProvider.CARDS_URI, withoutDrafts(answer.optJSONArray("cards"), drafts));
        store(CardProvider.IMAGES_REAL_URI, withoutDrafts(answer.optJSONArray("images"), drafts));
        // Online-card rows are stored as they come, without draft filtering and without clearing
        // the table first.
        store(CardProvider.CARDS_ONLINE_URI, answer.optJSONArray("online"));
        return true;
    }

    private static JSONArray withoutDrafts(JSONArray rows, List<String> drafts) {
        JSONArray kept = new JSONArray();
        // A null array gives an empty result; rows are matched on their card_id text, and a row
        // without one reads as an empty id.
        for (int i = 0; rows != null && i < rows.length(); i++) {
            if (!drafts.contains(rows.optJSONObject(i).optString("card_id"))) {
                kept.put(rows.optJSONObject(i));
            }
        }
        return kept;
    }

    /**
     * Stores the online card with this id. The answer's code is 200 when the card was found.
     */
    public ResultResponse loadOnlineCard(String id) {
        JSONObject answer = post("card", "id", id);
        ResultResponse response = new ResultResponse();
        response.id = id;
        // Without a code in the answer the status decides: true gives 200, false (a network
        // failure included) gives 500.
        response.code = answer.optInt("code", answer.optBoolean("status") ? 200 : 500);
        response.msg = answer.optString("msg", null);
        JSONObject card = answer.optJSONObject("card");
        if (card != null) {
            // The card row is stored whenever the answer holds one, whatever the code.
            store(CardProvider.CARDS_ONLINE_URI, new JSONArray().put(card));
        }
        return response;
    }

    /**
     * The card's point balance and history rows; with filter "G" or "U" the received or used
     * total and only those rows.
     */
    public PointHistoryResult getPointHistory(String cardId, String filter) {
        JSONObject answer = post("point/history", "card_id", cardId, "filter", filter);
        PointHistoryResult result = new PointHistoryResult();
        // success, point and expirePoint read false and 0 when missing; histories stays null
        // without an array but is an empty list for an empty one.
        result.success = answer.optBoolean("status");
        result.point = answer.optInt("point");
        result.expirePoint = answer.optInt("expire_point");
        JSONArray rows = answer.optJSONArray("histories");
        if (rows != null) {
            result.histories = new ArrayList<>();
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.optJSONObject(i);
                PointHistoryResult.History history = new PointHistoryResult.History();
                history.title = row.optString("title");
                history.type = row.optString("type");
                history.point = row.optInt("point");
                history.created = row.optLong("created");
                result.histories.add(history);
            }
        }
        return result;
    }

    /**
     * Spends points on reward pointId of the card numbered cardNo. The answer's keys: "status",
     * "id" (the use code), "addin" (serial and remark are needed first) and "msg".
     */
    public Bundle usePoint(String pointId, String cardNo, String serial, String remark) {
        // Mind the order: cardNo is sent as card_id and pointId as point_id; null serial and
        // remark go empty.
        JSONObject answer = post("point/use", "card_id", cardNo, "point_id", pointId, "serial", serial, "remark", remark);
        Bundle bundle = new Bundle();
        bundle.putBoolean("status", answer.optBoolean("status"));
        bundle.putBoolean("addin", answer.optBoolean("addin"));
        // A null default keeps id and msg null when the server sends none, so callers can test for
        // them.
        bundle.putString("id", answer.optString("id", null));
        bundle.putString("msg", answer.optString("msg", null));
        return bundle;
    }

    /**
     * Answers the point use the shop asked for under tid: confirm "1" accepts, "0" declines.
     */
    public boolean confirmPointUse(String tid, String confirm) {
        // Only the status comes back; a network failure reads as the answer not taken.
        return post("point/confirm", "tid", tid, "confirm", confirm).optBoolean("status");
    }

    /**
     * Adds a receipt ticket's points. The answer's keys: "status", "card_id", "new" (the points
     * added) and "msg".
     */
    public Bundle addPointTicket(String serial, String cardId) {
        JSONObject answer = post("point/ticket", "serial", serial, "card_id", cardId);
        Bundle bundle = new Bundle();
        bundle.putBoolean("status", answer.optBoolean("status"));
        bundle.putString("card_id", answer.optString("card_id", null));
        // A missing count reads 0.
        bundle.putInt("new", answer.optInt("new"));
        bundle.putString("msg", answer.optString("msg", null));
        return bundle;
    }

    /**
     * Subscribes the account to the card of a membership ticket. The answer's keys: "status",
     * "card_id" and "msg".
     */
    public Bundle subscribeBySerial(String serial) {
        JSONObject answer = post("card/ticket", "serial", serial);
        Bundle bundle = new Bundle();
        bundle.putBoolean("status", answer.optBoolean("status"));
        bundle.putString("card_id", answer.optString("card_id", null));
        bundle.putString("msg", answer.optString("msg", null));
        return bundle;
    }

    /**
     * Failures still give a response object with status false, code 0 and no credits;
     * response.credits must already be a list, since rows are added to it.
     */
    public CreditResponse getCredits(String cardId) {
        JSONObject answer = post("credits", "card_id", cardId);
        CreditResponse response = new CreditResponse();
        response.status = answer.optBoolean("status");
        response.code = answer.optInt("code");
        response.msg = answer.optString("msg", null);
        JSONArray rows = answer.optJSONArray("credits");
        for (int i = 0; rows != null && i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            Credit credit = new Credit();
            credit.cdid = row.optString("cdid");
            credit.credit_name = row.optString("credit_name");
            credit.credit_unit = row.optString("credit_unit");
            // A missing amount reads NaN, optDouble's default.
            credit.amount = row.optDouble("amount");
            credit.canBuy = row.optBoolean("canBuy");
            response.credits.add(credit);
        }
        return response;
    }

    /**
     * One page of a card's products, null when the server can't answer. The keywords "#hot",
     * "#recommended", "#foryou" and "#*" pick a section; other text searches names and
     * descriptions. A category id limits the page to that category.
     */
    public List<Order> loadProducts(String cardId, String keyword, String category, int offset, int limit) {
        // offset and limit go as decimal strings; a null keyword or category is sent empty.
        JSONObject answer = post("shop/products", "card_id", cardId, "keyword", keyword, "category", category,
                "offset", String.valueOf(offset), "limit", String.valueOf(limit));
        // A refused or failed request gives null, so callers can tell it from an empty page.
        return answer.optBoolean("status") ? toOrders(answer.optJSONArray("products")) : null;
    }

    public List<ShopCategory> loadShopCategories(String cardId) {
        JSONObject answer = post("shop/categories", "card_id", cardId);
        if (!answer.optBoolean("status")) {
            return null;
        }
        List<ShopCategory> categories = new ArrayList<>();
        JSONArray rows = answer.optJSONArray("categories");
        // Categories keep the server's order; missing id or name read as empty strings.
        for (int i = 0; rows != null && i < rows.length(); i++) {
            ShopCategory category = new ShopCategory();
            category.id = rows.optJSONObject(i).optString("id");
            category.name = rows.optJSONObject(i).optString("name");
            categories.add(category);
        }
        return categories;
    }

    /**
     * The account's orders at the card, newest first; null when the server can't answer.
     */
    public List<CartUpdateResponse> loadOrderHistory(String cardId) {
        JSONObject answer = post("shop/orders", "card_id", cardId);
        if (!answer.optBoolean("status")) {
            return null;
        }
        List<CartUpdateResponse> orders = new ArrayList<>();
        JSONArray rows = answer.optJSONArray("orders");
        for (int i = 0; rows != null && i < rows.length(); i++) {
            // Each order row goes through toCart, the same parser as a single cart or order
            // answer.
            orders.add(toCart(rows.optJSONObject(i)));
        }
        return orders;
    }

    /**
     * Tries a product: "status", "msg", the card's "products" to try, the "position" of this one
     * among them and the "product" itself.
     */
    public Bundle tryProduct(String cardId, String productId) {
        JSONObject answer = post("shop/try", "card_id", cardId, "product_id", productId);
        Bundle bundle = new Bundle();
        bundle.putBoolean("status", answer.optBoolean("status"));
        bundle.putString("msg", answer.optString("msg", null));
        // toOrders never returns null, so products is an empty list rather than missing when the
        // answer has none.
        ArrayList<Order> products = toOrders(answer.optJSONArray("products"));
        int position = answer.optInt("position");
        bundle.putSerializable("products", products);
        bundle.putInt("position", position);
        // Only a position inside the list yields a product; with an empty list even the default
        // position 0 leaves product out.
        if (position < products.size()) {
            bundle.putSerializable("product", products.get(position));
        }
        return bundle;
    }

    private static ArrayList<Order> toOrders(JSONArray rows) {
        ArrayList<Order> orders = new ArrayList<>();
        for (int i = 0; rows != null && i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            Order order = new Order();
            order.credit_product_id = row.optString("credit_product_id");
            order.product_name = row.optString("product_name");
            order.description = row.optString("description");
            // A missing price becomes 0, and the double is narrowed to float.
            order.product_price = (float) row.optDouble("product_price", 0);
            order.currency = row.optString("currency");
            // image stays null when absent, unlike the other strings, which become empty.
            order.image = row.optString("image", null);
            order.numorder = row.optInt("numorder");
            order.hasTry = row.optBoolean("hasTry");
            order.canbuy = row.optBoolean("canbuy");
            orders.add(order);
        }
        return orders;
    }

    /**
     * Refreshes both coupon lists of the card (valid 1, used and expired 2) in the background. Each
     * result goes to the onPostExecute of the CardEventListener this client was made with.
     */
    public void loadCoupons(String cardId) {
        // Both tasks start at once on the shared pool, one per list, so their results can arrive
        // in either order.
        for (int valid = 1; valid <= 2; valid++) {
            Bundle request = new Bundle();
            request.putString("card_id", cardId);
            request.putLong("from", 0);
            request.putLong("to", 0);
            request.putInt("isvalid", valid);
            // caller must be a CardEvents.CardEventListener, or the cast throws ClassCastException
            // before the first task starts.
            new CouponRefreshTask(caller, (CardEvents.CardEventListener) caller)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
        }
    }

    /**
     * Stores one page of the card's coupons, newest first, in the valid (1) or the used and expired
     * (2) list and in the list of all coupons. The page ends before the received time "to" (0: from
     * the newest); a first page replaces the list. The answer's keys: "status", "msg", "valid",
     * "to" (where the next page ends, -1 after the last page) and "length" (the page's rows).
     */
    public Bundle getCoupons(String cardId, long from, long to, int valid) {
        JSONObject answer = post("coupons", "card_id", cardId, "from", String.valueOf(from), "to", String.valueOf(to),
                "isvalid", String.valueOf(valid));
        Bundle bundle = new Bundle();
        bundle.putBoolean("status", answer.optBoolean("status"));
        bundle.putString("msg", answer.optString("msg", null));
        bundle.putInt("valid", valid);
        // The requested to is put first, so a failed page reports the same position it asked for.
        bundle.putLong("to", to);
        JSONArray rows = answer.optJSONArray("coupons");
        // Nothing is deleted or stored unless the answer succeeded with a coupon array, so a
        // failed first page keeps the old list.
        if (answer.optBoolean("status") && rows != null) {
            Uri list = valid == 1 ? CardProvider.COUPON_FEEDS_VALID_URI : CardProvider.COUPON_FEEDS_INVALID_URI;
            // Only the first page (to 0) clears this card's rows in the chosen list, and before
            // storing, so later pages add to it.
            if (to == 0) {
                context.getContentResolver().delete(list, "card_id = ?", new String[]{cardId});
            }
            store(list, rows);
            // The same rows also go into the list of all coupons, which is never cleared here.
            store(CardProvider.COUPON_FEEDS_URI, rows);
            // A missing to is reported as -1, the same as after the last page.
            bundle.putLong("to", answer.optLong("to", -1));
            bundle.putInt("length", rows.length());
        }
        return bundle;
    }

    /**
     * Stores one coupon of the card; couponId is its feed id or source id. The answer's keys:
     * "status", "code" (252: the account has no such coupon), "MSG" and "data", the coupon's usage
     * history as a JSON array.
     */
    public Bundle getCouponDetail(String cardId, String couponId) {
        JSONObject answer = post("coupon", "card_id", cardId, "coupon_id", couponId);
        JSONObject coupon = answer.optJSONObject("coupon");
        if (coupon != null) {
            // Stored before the status is read, so a coupon row is saved whenever the answer
            // carries one.
            store(CardProvider.COUPON_FEEDS_URI, new JSONArray().put(coupon));
        }
        Bundle bundle = new Bundle();
        bundle.putBoolean("status", answer.optBoolean("status"));
        bundle.putInt("code", answer.optInt("code"));
        // The key here is upper-case MSG, unlike the other bundles, and readers must use it.
        bundle.putString("MSG", answer.optString("msg", null));
        JSONArray usage = answer.optJSONArray("usage");
        if (usage != null) {
            // The usage array is passed on as its JSON text and must be parsed again by the
            // reader.
            bundle.putString("data", usage.toString());
        }
        return bundle;
    }

    /**
     * Uses the coupon with source id couponId of the card, or, when code is set, the coupon of the
     * coupon QR code that was scanned. The answer's keys: "status", "code" (200: used), "msg" and
     * "transaction_id".
     */
    public Bundle useCoupon(String cardId, String couponId, String feedId, String code) {
        // All four fields always go; the unused ones are sent empty.
        JSONObject answer = post("coupon/use", "card_id", cardId, "coupon_id", couponId, "feed_id", feedId, "code", code);
        Bundle bundle = new Bundle();
        bundle.putBoolean("status", answer.optBoolean("status"));
        bundle.putInt("code", answer.optInt("code"));
        bundle.putString("msg", answer.optString("msg", null));
        bundle.putString("transaction_id", answer.optString("transaction_id", null));
        return bundle;
    }

    /**
     * Checks the one-time code of a shop's coupon QR for the card. The answer's keys: "status",
     * "otp" and "msg".
     */
    public Bundle checkCouponOtp(String cardId, String otp, String level) {
        JSONObject answer = post("coupon/otp", "card_id", cardId, "otp", otp, "level", level);
        Bundle bundle = new Bundle();
        bundle.putBoolean("status", answer.optBoolean("status"));
        bundle.putString("otp", answer.optString("otp", null));
        bundle.putString("msg", answer.optString("msg", null));
        return bundle;
    }

    /**
     * Reports what the user did with a feed item, such as "share".
     */
    public boolean sendFeedAction(String feedId, String action) {
        return post("feed/action", "feed_id", feedId, "action", action).optBoolean("status");
    }

    /**
     * Stores the card's feed rows older than "to" (0: the newest), apps 0 its posts (of every held
     * card when cardId is empty) and apps 1 the account's comments on it. The bundle's "to" is the
     * oldest row's time and "length" the number of rows.
     */
    public Bundle loadFeeds(String cardId, long to, int apps) {
        // Rows are stored whatever the status; a failed request has no feeds array and stores
        // nothing.
        JSONObject answer = post("feeds", "card_id", cardId, "to", String.valueOf(to), "apps", String.valueOf(apps));
        JSONArray rows = answer.optJSONArray("feeds");
        // apps 1 writes to the comment feed table, any other value to the post feed table.
        store(apps == 1 ? CardProvider.COMMENT_FEEDS_URI : CardProvider.FEEDS_URI, rows);
        Bundle bundle = toBundle(answer);
        // A missing to keeps the caller's value, e.g. asked with to 0 and answered without one,
        // the bundle says 0.
        bundle.putLong("to", answer.optLong("to", to));
        bundle.putInt("length", rows == null ? 0 : rows.length());
        return bundle;
    }

    /**
     * Sets the account's like of the post and stores the post's like count and state.
     */
    public Bundle likeFeed(String cardId, String feedId, boolean like) {
        JSONObject answer = post("feed/like", "card_id", cardId, "feed_id", feedId, "like", String.valueOf(like));
        // Local like state changes only after a successful answer, from the server's own count and
        // state.
        if (answer.optBoolean("status")) {
            ContentValues values = new ContentValues();
            values.put("like_count", answer.optInt("like_count"));
            values.put("liked", answer.optBoolean("liked") ? 1 : 0);
            // mliked is reset to 0 whenever the server's like state is written.
            values.put("mliked", 0);
            context.getContentResolver().update(CardProvider.FEEDS_URI, values, "feed_id = ?", new String[]{feedId});
        }
        return toBundle(answer);
    }

    /**
     * Removes the feed item for the account. The bundle has "code" 401 when the account is signed
     * out.
     */
    public Bundle removeFeed(String feedId) {
        JSONObject answer = post("feed/remove", "feed_id", feedId);
        Bundle bundle = toBundle(answer);
        // code is added here because toBundle drops it; 0 when absent.
        bundle.putInt("code", answer.optInt("code"));
        return bundle;
    }

    /**
     * Adds the account's comment to the card and stores it; "image" is a file path or uri, or
     * null.
     */
    public Bundle postCardComment(String cardId, String msg, String image) {
        // The image is read before the request; an unreadable one is sent as an empty field, not
        // as an error.
        JSONObject answer = post("card/comment", "card_id", cardId, "msg", msg, "image", readImage(image));
        JSONObject row = answer.optJSONObject("feed");
        if (row != null) {
            store(CardProvider.COMMENT_FEEDS_URI, new JSONArray().put(row));
        }
        return toBundle(answer);
    }

    /**
     * Stores the card's help-desk messages newer than "to"; 0 replaces them all. The bundle's
     * "timestamp" is the newest message's time.
     */
    public Bundle loadMessages(String cardId, long to) {
        JSONObject answer = post("helpdesk", "card_id", cardId, "to", String.valueOf(to));
        JSONArray rows = answer.optJSONArray("messages");
        if (answer.optBoolean("status")) {
            // to 0 clears the card's messages only after a successful answer, so a failed refresh
            // keeps them.
            if (to == 0) {
                context.getContentResolver().delete(CardProvider.MSGS_URI, "card_id = ?", new String[]{cardId});
            }
            storeMessages(rows);
        }
        Bundle bundle = toBundle(answer);
        // A missing timestamp keeps the caller's to.
        bundle.putLong("timestamp", answer.optLong("timestamp", to));
        return bundle;
    }

    /**
     * Sends the account's message to the card's help desk and stores it.
     */
    public Bundle postMessage(String cardId, String msg, String image) {
        JSONObject answer = post("helpdesk/post", "card_id", cardId, "msg", msg, "image", readImage(image));
        JSONObject row = answer.optJSONObject("message");
        if (row != null) {
            storeMessages(new JSONArray().put(row));
        }
        return toBundle(answer);
    }

    private void storeMessages(JSONArray rows) {
        for (int i = 0; rows != null && i < rows.length(); i++) {
            // Each incoming msg_id is deleted first, so a message already stored is replaced
            // instead of doubled; a row without msg_id deletes rows with an empty one.
            context.getContentResolver().delete(CardProvider.MSGS_URI, "msg_id = ?",
                    new String[]{rows.optJSONObject(i).optString("msg_id")});
        }
        store(CardProvider.MSGS_URI, rows);
    }

    /**
     * Stores the post's comments older than "to" (0: the newest); false when the server can't be
     * reached.
     */
    public boolean loadComments(String postId, long to) {
        JSONObject answer = post("post/comments", "feed_id", postId, "to", String.valueOf(to));
        // Stored whatever the status; a failed request has no comments array and stores nothing.
        store(CardProvider.POST_COMMENT_URI, answer.optJSONArray("comments"));
        return answer.optBoolean("status");
    }

    /**
     * Adds the account's comment, with the image at imagePath when it is not null, to the post
     * and stores it with the post's new comment count.
     */
    public boolean postComment(String postId, String msg, String imagePath) {
        JSONObject answer = post("post/comment", "feed_id", postId, "msg", msg, "image", readImage(imagePath));
        JSONObject row = answer.optJSONObject("comment");
        // The count and the commented flag of the post change only when the answer carries the new
        // comment.
        if (row != null) {
            store(CardProvider.POST_COMMENT_URI, new JSONArray().put(row));
            ContentValues values = new ContentValues();
            values.put("comment_count", answer.optInt("comment_count"));
            values.put("commented", 1);
            context.getContentResolver().update(CardProvider.FEEDS_URI, values, "feed_id = ?", new String[]{postId});
        }
        return answer.optBoolean("status");
    }

    public boolean deleteComment(String commentId) {
        return post("post/comment/delete", "comment_id", commentId).optBoolean("status");
    }

    /**
     * The image file (a path, or a file or content uri) as Base64, or null without one.
     */
    private String readImage(String image) {
        if (image == null) {
            return null;
        }
        // A leading slash means a file path; anything else is parsed as a uri and opened through
        // the content resolver.
        try (InputStream in = image.startsWith("/") ? new java.io.FileInputStream(image)
                : context.getContentResolver().openInputStream(Uri.parse(image))) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            // NO_WRAP keeps the Base64 text on one line, so it goes as a single form value.
            return android.util.Base64.encodeToString(bytes.toByteArray(), android.util.Base64.NO_WRAP);
        } catch (IOException e) {
            // A read failure is logged and treated as no image; the request still goes ahead.
            Log.d("ApiClient", image + ": " + e);
            return null;
        }
    }

    /**
     * Carrier billing numbers by card price; this build bills through none.
     */
    public static final Map<Integer, String> RECEIVER_PHONES = new HashMap<>();

    /**
     * The answer, a failure included, is dropped and nothing is retried.
     */
    private void postLater(final String path, final String... params) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                post(path, params);
            }
        });
    }

    /**
     * Tells the server, in the background, that the card's page was opened.
     */
    public void trackCard(String cardId) {
        postLater("card/track", "id", cardId);
    }

    /**
     * Subscribes the account to a card. A free card is held at once (status true, "mode"
     * subscribed); a paid card gets an order to confirm (status false, "mode" confirm, with
     * "order_id", "transaction_id", "amount" and "session"). params are extra form fields.
     */
    public Bundle subscribeCard(String cardId, String code, Bundle params) {
        List<String> fields = new ArrayList<>();
        fields.add("id");
        fields.add(cardId);
        fields.add("code");
        fields.add(code);
        if (params != null) {
            // Each extra value goes through String.valueOf, so a null value is sent as the text
            // null; a key repeating id or code is sent twice.
            for (String key : params.keySet()) {
                fields.add(key);
                fields.add(String.valueOf(params.get(key)));
            }
        }
        JSONObject answer = post("card/subscribe", fields.toArray(new String[0]));
        Bundle bundle = new Bundle();
        bundle.putBoolean("status", answer.optBoolean("status"));
        // Only keys present in the answer are copied, all as strings, so amount arrives as text
        // even when the server sends a number.
        for (String key : new String[]{"mode", "msg", "order_id", "transaction_id", "amount", "session"}) {
            if (answer.has(key)) {
                bundle.putString(key, answer.optString(key));
            }
        }
        return bundle;
    }

    /**
     * Marks the card in the local store as one the account holds.
     */
    public void markSubscribed(String cardId) {
        ContentValues values = new ContentValues();
        values.put("subscribed", 1);
        // Matched on the online-card row's _id; with no such row nothing changes.
        context.getContentResolver().update(CardProvider.CARDS_ONLINE_URI, values, "_id = ?", new String[]{cardId});
    }

    /**
     * Confirms a card order with the code the user got by SMS, in the background. The listener is
     * told whether the card is now held, the carrier's SMS (quoting the reference) is awaited, or
     * the payment failed.
     */
    public void confirmOtp(final PaymentTask.PaymentListener listener, final String otpReqId, final String transactionId,
                           String session, String amount, String otp) {
        // The arguments are paired into form fields once, before the background work starts.
        final String[] params = {"order_id", otpReqId, "transaction_id", transactionId, "session", session, "amount", amount, "otp", otp};
        // Started from the main thread, onPostExecute runs there, so the listener is called on the
        // main thread.
        new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Void... ignored) {
                return post("payment/confirm", params);
            }

            @Override
            protected void onPostExecute(JSONObject answer) {
                // The progress is dismissed first, on every outcome.
                listener.dismisProgress();
                // Success wins; otherwise mode wait means the carrier SMS is awaited with the
                // server's ref, and anything else, a network failure included, is reported as
                // failed and shown.
                if (answer.optBoolean("status")) {
                    listener.loadSubscribeSuccess(answer.optString("card_id"), answer.optString("msg"));
                } else if ("wait".equals(answer.optString("mode"))) {
                    listener.watingSMS(otpReqId, transactionId, answer.optString("ref"));
                } else {
                    listener.onPaymentFailed(otpReqId, answer.optString("msg"));
                    AppUtils.showMessage(answer.optString("msg"), context);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Asks the server, in the background, to complete an order the carrier's SMS answered.
     */
    public void confirmPurchase(String orderId) {
        postLater("payment/confirm", "order_id", orderId);
    }

    public void reportSmsSent(String cardId) {
        postLater("payment/report", "card_id", cardId, "event", "smssent");
    }

    public void reportPaymentSuccess(String cardId) {
        postLater("payment/report", "card_id", cardId, "event", "success");
    }

    public void reportPaymentFailure(String cardId) {
        postLater("payment/report", "card_id", cardId, "event", "failure");
    }

    /**
     * The ids of the cards in the local store.
     */
    public String[] getCardIds() {
        Cursor cursor = context.getContentResolver().query(CardProvider.CARDS_URI, new String[]{"card_id"}, null, null, null);
        String[] ids = new String[cursor.getCount()];
        // The array is sized from the cursor count and filled in cursor order.
        for (int i = 0; cursor.moveToNext(); i++) {
            ids[i] = cursor.getString(0);
        }
        cursor.close();
        return ids;
    }

    /**
     * Stores the next batch (of up to 10, from offset) of the account's online cards, after the
     * card ids; answers how many came.
     */
    public int syncCardBatch(String afterIds, int offset) {
        // afterIds goes as given, empty when null; rows are stored whether or not the status is
        // true.
        JSONArray rows = post("cards/online", "ids", afterIds, "offset", String.valueOf(offset)).optJSONArray("online");
        store(CardProvider.CARDS_ONLINE_URI, rows);
        // A failure and an empty batch both give 0.
        return rows == null ? 0 : rows.length();
    }

    public Bundle subscribeCard(String cardId) {
        // Adds the OL prefix unless present, so 123 becomes OL123 and OL123 stays; no code or
        // extra fields are sent.
        return subscribeCard(cardId.startsWith("OL") ? cardId : "OL" + cardId, null, null);
    }

    /**
     * Drops the account's unpaid order for the card.
     */
    public boolean cancelSubscription(String cardId) {
        // The same prefix rule as subscribeCard; a network failure reads false.
        return post("card/cancel", "id", cardId.startsWith("OL") ? cardId : "OL" + cardId).optBoolean("status");
    }

    /**
     * Tells the server the card's help desk has messages the user has (1) or has not (0) read.
     */
    public boolean updateHelpdeskStatus(String cardId, int status) {
        // status goes as a decimal string.
        return post("helpdesk/status", "card_id", cardId, "status", String.valueOf(status)).optBoolean("status");
    }

    /**
     * Stores the newest posts of every held card.
     */
    public void refreshFeed() {
        // An empty card id, to 0 and apps 0 ask for the newest posts of every held card.
        loadFeeds("", 0, 0);
    }

    public CreditsTransactionResponse getCreditTransactions(String cardId, String cdid) {
        JSONObject answer = post("credit/transactions", "card_id", cardId, "cdid", cdid);
        CreditsTransactionResponse response = new CreditsTransactionResponse();
        response.status = answer.optBoolean("status");
        response.code = answer.optInt("code");
        response.msg = answer.optString("msg", null);
        // A missing amount, on the answer or on a row, reads NaN.
        response.amount = answer.optDouble("amount");
        JSONArray rows = answer.optJSONArray("transactions");
        for (int i = 0; rows != null && i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            CreditTransaction transaction = new CreditTransaction();
            transaction.title = row.optString("title");
            transaction.amount = row.optDouble("amount");
            transaction.created = row.optLong("created");
            response.transactions.add(transaction);
        }
        return response;
    }

    /**
     * The rewards points buy on a card. The answer's keys: "status", "msg", "point" (the balance)
     * and "rewards", each with "id", "name" and "points".
     */
    public Bundle getRewards(String cardId) {
        JSONObject answer = post("rewards", "card_id", cardId);
        Bundle bundle = new Bundle();
        bundle.putBoolean("status", answer.optBoolean("status"));
        bundle.putString("msg", answer.optString("msg", null));
        bundle.putInt("point", answer.optInt("point"));
        ArrayList<Bundle> rewards = new ArrayList<>();
        JSONArray rows = answer.optJSONArray("rewards");
        for (int i = 0; rows != null && i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            Bundle reward = new Bundle();
            reward.putString("id", row.optString("id"));
            reward.putString("name", row.optString("name"));
            reward.putInt("points", row.optInt("points"));
            rewards.add(reward);
        }
        // rewards is always set, empty when the answer has none; point reads 0 when missing.
        bundle.putParcelableArrayList("rewards", rewards);
        return bundle;
    }

    /**
     * The account's cart at the card: its items as orders, with the shop's payment and shipment
     * methods. A refused change answers status false with the server's msg (code 201: more than
     * the most one order may have of a product).
     */
    public CartUpdateResponse loadCart(String cardId) {
        // All cart methods go through toCart, so a failure gives a cart with status false rather
        // than null.
        return toCart(post("shop/cart", "card_id", cardId));
    }

    /**
     * Puts number more of the product in the cart (a negative number takes some out).
     */
    public CartUpdateResponse addToCart(String cardId, String productId, int number) {
        // number goes as a decimal string, e.g. -1 takes one out.
        return toCart(post("shop/cart/add", "card_id", cardId, "product_id", productId, "number", String.valueOf(number)));
    }

    public CartUpdateResponse deleteFromCart(String cardId, String productId) {
        return toCart(post("shop/cart/delete", "card_id", cardId, "product_id", productId));
    }

    /**
     * Orders what is in the cart: "status", "msg", "code", "transaction_id" (the order's id) and
     * "paid" (false while the order waits for payment).
     */
    public Bundle placeOrder(String cardId, int paymentMethod, int shipmentMethod, String note, String address) {
        // Payment and shipment methods are sent as their numeric ids; a null note or address goes
        // empty.
        return toResult(post("shop/order/place", "card_id", cardId, "payment_method", String.valueOf(paymentMethod),
                "shipment_method", String.valueOf(shipmentMethod), "note", note, "address", address));
    }

    /**
     * Pays an order by card through the card payment service; answers as placeOrder does.
     */
    public Bundle payByCard(String orderId) {
        return toResult(post("payment/card", "order_id", orderId));
    }

    /**
     * One of the account's orders at the card, with its details.
     */
    public CartUpdateResponse loadOrder(String cardId, String orderId) {
        return toCart(post("shop/order", "card_id", cardId, "order_id", orderId));
    }

    /**
     * Puts the items of a completed order in the cart again; the answer is the cart.
     */
    public CartUpdateResponse reorder(String cardId, String orderId) {
        return toCart(post("shop/order/reorder", "card_id", cardId, "order_id", orderId));
    }

    /**
     * Asks LINE Pay to take the payment of an order: "status", "msg" and "payment_url", the
     * address (under ApiConfig.BASE_URL) of the page where it is paid.
     */
    public Bundle requestLinePay(String orderId, String address) {
        JSONObject answer = post("shop/order/linepay", "order_id", orderId, "address", address);
        Bundle result = toResult(answer);
        // payment_url is null when the answer has none.
        result.putString("payment_url", answer.optString("payment_url", null));
        return result;
    }

    /**
     * Asks LINE Pay whether the order was paid; answers as placeOrder does.
     */
    public Bundle confirmLinePay(String orderId) {
        return toResult(post("shop/order/linepay/confirm", "order_id", orderId));
    }

    /**
     * The shared shape of order and payment answers: code reads 0 and paid false when missing, msg
     * and transaction_id null.
     */
    private static Bundle toResult(JSONObject answer) {
        Bundle result = new Bundle();
        result.putBoolean("status", answer.optBoolean("status"));
        result.putString("msg", answer.optString("msg", null));
        result.putInt("code", answer.optInt("code"));
        result.putString("transaction_id", answer.optString("transaction_id", null));
        result.putBoolean("paid", answer.optBoolean("paid"));
        return result;
    }

    /**
     * Every field gets a default, so a failed answer gives an empty cart with status false.
     */
    private static CartUpdateResponse toCart(JSONObject answer) {
        CartUpdateResponse cart = new CartUpdateResponse();
        cart.status = answer.optBoolean("status");
        cart.code = answer.optInt("code");
        cart.msg = answer.optString("msg", null);
        cart.id = answer.optString("id", null);
        cart.status_cart = answer.optString("status_cart");
        cart.status_name = answer.optString("status_name");
        cart.status_remark = answer.optString("status_remark");
        cart.updated = answer.optLong("updated");
        cart.total_price = (float) answer.optDouble("total_price", 0);
        cart.currency = answer.optString("currency");
        // orders, paymentMethods and shipmentMethods are never null, only empty.
        cart.orders = toOrders(answer.optJSONArray("orders"));
        cart.payment_method = answer.optString("payment_method", null);
        cart.shipment_method = answer.optString("shipment_method", null);
        cart.paymentMethods = new ArrayList<>();
        JSONArray rows = answer.optJSONArray("paymentMethods");
        for (int i = 0; rows != null && i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            PaymentMethod method = new PaymentMethod();
            // A missing method id reads 0, and missing values leave an empty list.
            method.id = row.optInt("id");
            method.name = row.optString("name");
            method.type = row.optString("type");
            method.remark = row.optString("remark");
            method.values = new ArrayList<>();
            JSONArray values = row.optJSONArray("values");
            for (int k = 0; values != null && k < values.length(); k++) {
                method.values.add(values.optString(k));
            }
            cart.paymentMethods.add(method);
        }
        cart.shipmentMethods = new ArrayList<>();
        rows = answer.optJSONArray("shipmentMethods");
        for (int i = 0; rows != null && i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            ShipmentMethod method = new ShipmentMethod();
            method.id = row.optInt("id");
            method.name = row.optString("name");
            method.remark = row.optString("remark");
            // A missing fee reads 0.
            method.fee = row.optDouble("fee", 0);
            cart.shipmentMethods.add(method);
        }
        // shipment_fee stays null when the key is absent, so callers can tell no fee from a fee of
        // 0; ProfileFragment adds it only when set.
        cart.shipment_fee = answer.has("shipment_fee") ? answer.optDouble("shipment_fee") : null;
        cart.noted = answer.optString("noted");
        cart.shipment_address = answer.optString("shipment_address");
        cart.tracking_number = answer.optString("tracking_number");
        cart.tracking_url = answer.optString("tracking_url");
        return cart;
    }

    /**
     * A page of the online card store from the offset, matching the keyword; with offset -1 the
     * cards near the location (none without one). Null when the server can't be asked.
     */
    public ArrayList<com.synera.cards.client.models.OnlineCard> loadStoreCards(int offset, String keyword, String filter,
                                                                               android.location.Location location) {
        // Without a location lat and lng go empty, e.g. offset -1 with no fix sends both empty.
        JSONObject answer = post("store", "offset", String.valueOf(offset), "keyword", keyword, "filter", filter,
                "lat", location == null ? null : String.valueOf(location.getLatitude()),
                "lng", location == null ? null : String.valueOf(location.getLongitude()));
        JSONArray rows = answer.optJSONArray("cards");
        // A failure or a missing cards array gives null; an empty array gives an empty list.
        if (!answer.optBoolean("status") || rows == null) {
            return null;
        }
        ArrayList<com.synera.cards.client.models.OnlineCard> cards = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            com.synera.cards.client.models.OnlineCard card = new com.synera.cards.client.models.OnlineCard();
            card.id = row.optString("_id");
            card.name = row.optString("name");
            card.price = row.optInt("price");
            card.onlineStatus = row.optInt("subscribed");
            // isSubscribed is true only for value 1; any other value stays only in onlineStatus.
            card.isSubscribed = card.onlineStatus == 1;
            cards.add(card);
        }
        return cards;
    }

    /**
     * The signed-in account's uid, or null when signed out.
     */
    public static String getUid(Context context) {
        return AccountStore.getAccount(context)[0];
    }

    /**
     * Before a sync: sends the pins set here (flag P or U) that the server doesn't know yet.
     */
    public void prepareSync() {
        List<String> pins = new ArrayList<>();
        // Only rows flagged P or U are read; each becomes card_id:pin, e.g. card 12 with pin 3
        // gives 12:3, all joined by commas.
        Cursor cursor = context.getContentResolver().query(CardProvider.CARDS_URI, new String[]{"card_id", "pin"},
                "flag IN ('P', 'U')", null, null);
        while (cursor.moveToNext()) {
            pins.add(cursor.getString(0) + ":" + cursor.getLong(1));
        }
        cursor.close();
        // Nothing is sent when no row is flagged; the answer is not read and the flags are not
        // changed here.
        if (!pins.isEmpty()) {
            post("cards/pin", "pins", android.text.TextUtils.join(",", pins));
        }
    }

    /**
     * Asks for the card of this app's code for the account; the answer's code is 200 and its id
     * the card's when the account has it.
     */
    public ResultResponse requestCard(String appCode) {
        JSONObject answer = post("card/request", "code", appCode);
        ResultResponse response = new ResultResponse();
        // A failed request gives 500 unless the answer carries its own code.
        response.code = answer.optInt("code", 500);
        response.id = answer.optString("id", null);
        response.msg = answer.optString("msg", null);
        return response;
    }

    public void clearCards() {
        // Removes every local card row, drafts included; images and online-card rows are left.
        context.getContentResolver().delete(CardProvider.CARDS_URI, null, null);
    }

    /**
     * Stores the account's card with this id (and its online-card row when online is 1), then its
     * feeds up to "to" for apps, as loadFeeds does.
     */
    public boolean syncCard(String cardId, long to, int apps, int online) {
        // Asks for the whole card list and keeps only the matching rows; no local rows are deleted
        // first.
        JSONObject answer = post("cards");
        if (!answer.optBoolean("status")) {
            return false;
        }
        JSONArray cards = answer.optJSONArray("cards");
        for (int i = 0; cards != null && i < cards.length(); i++) {
            // cardId must not be null, since equals is called on it.
            if (cardId.equals(cards.optJSONObject(i).optString("card_id"))) {
                store(CardProvider.CARDS_URI, new JSONArray().put(cards.optJSONObject(i)));
            }
        }
        JSONArray rows = answer.optJSONArray("online");
        // The online row is matched on _id, not card_id, and only when online is 1.
        for (int i = 0; online == 1 && rows != null && i < rows.length(); i++) {
            if (cardId.equals(rows.optJSONObject(i).optString("_id"))) {
                store(CardProvider.CARDS_ONLINE_URI, new JSONArray().put(rows.optJSONObject(i)));
            }
        }
        // Feeds load only after a successful card answer, and true is returned whatever they give.
        loadFeeds(cardId, to, apps);
        return true;
    }

    /**
     * After a full sync the local store is up to date again.
     */
    public void finishSync() {
        AppUtils.setNeedsResync(context, false);
    }

    /**
     * The account's uid: "status" and "uid".
     */
    public Bundle fetchUid() {
        return toBundle(post("uid"));
    }

    /**
     * A page of the branches of the cards with the tags that match keyword, or null when the
     * server can't be asked.
     */
    public ArrayList<com.synera.cards.client.models.Branch> loadBranches(int offset, String keyword, String tags) {
        JSONObject answer = post("branches", "offset", String.valueOf(offset), "keyword", keyword, "tags", tags);
        JSONArray rows = answer.optJSONArray("branches");
        if (!answer.optBoolean("status") || rows == null) {
            return null;
        }
        ArrayList<com.synera.cards.client.models.Branch> branches = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            com.synera.cards.client.models.Branch branch = new com.synera.cards.client.models.Branch();
            branch.id = row.optString("id");
            branch.name = row.optString("name");
            branch.address = row.optString("address");
            // Missing coordinates read NaN.
            branch.lat = row.optDouble("lat");
            branch.lon = row.optDouble("lon");
            branches.add(branch);
        }
        return branches;
    }

    /**
     * Binds the plastic card with this number to the account's card; "msg" is the server's answer.
     */
    public Bundle bindPlastic(String cardId, String code) {
        return toBundle(post("card/plastic", "card_id", cardId, "code", code));
    }

    /**
     * Each JSON object becomes one insert, with its keys used as column names as they stand.
     */
    private void store(Uri uri, JSONArray rows) {
        for (int i = 0; rows != null && i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            ContentValues values = new ContentValues();
            for (Iterator<String> keys = row.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object value = row.opt(key);
                // Booleans are stored as 1 or 0.
                if (value instanceof Boolean) {
                    values.put(key, (Boolean) value ? 1 : 0);
                } else if (value instanceof Number) {
                    // Numbers are stored as long, so fractions are cut, e.g. 2.9 becomes 2.
                    values.put(key, ((Number) value).longValue());
                } else {
                    // Everything else, strings, nested objects and JSON null, is stored as text; a
                    // null value becomes the text null.
                    values.put(key, String.valueOf(value));
                }
            }
            // Rows are inserted one at a time; nothing here deletes earlier rows, and a null array
            // stores nothing.
            context.getContentResolver().insert(uri, values);
        }
    }
}
