package app.support;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.synera.cards.client.models.ResultResponse;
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
import java.util.Iterator;

import session.SessionManager;

/**
 * Talks to the card server. Every request is a form POST that carries the account token and the
 * device uuid, and every answer is a JSON object with a "status" and, on failure, a "msg".
 */
public class ApiClient {
    private final Context context;
    private final String baseUrl;

    public ApiClient(Context context, String baseUrl) {
        this.context = context.getApplicationContext();
        this.baseUrl = baseUrl;
    }

    public static String getToken(Context context) {
        SessionManager session = SessionManager.getInstance(context);
        session.refresh();
        return session.getToken();
    }

    public static String getUuid(Context context) {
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
            for (int i = 0; i + 1 < params.length; i += 2) {
                body.append('&').append(params[i]).append('=').append(encode(params[i + 1]));
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes("UTF-8"));
            }
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; in != null && (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            answer = new JSONObject(bytes.toString("UTF-8"));
        } catch (IOException | JSONException e) {
            Log.d("ApiClient", path + ": " + e);
            try {
                answer.put("status", false);
                answer.put("msg", context.getString(R.string.MSG_NETWORK_ERROR));
            } catch (JSONException ignored) {
            }
        }
        return answer;
    }

    private static String encode(String value) throws IOException {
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

    private static Bundle toBundle(JSONObject answer) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("status", answer.optBoolean("status"));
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
        if (version == null) {
            version = String.valueOf(AppUtils.getVersionCode(context));
        }
        JSONObject answer = post("version", "version", version, "client", ClientInfo.getClientName());
        return answer.optBoolean("status") ? answer.optInt("flags") : 16;
    }

    public boolean isRegistered() {
        return post("push/status").optBoolean("registered");
    }

    public boolean checkRegisterHost(String regId) {
        return post("push/register", "regid", regId).optBoolean("status");
    }

    public boolean registerPushToken(String regId) {
        return checkRegisterHost(regId);
    }

    /**
     * Replaces the local cards with the account's cards, and stores their online-card rows.
     */
    public boolean syncCards() {
        JSONObject answer = post("cards");
        if (!answer.optBoolean("status")) {
            return false;
        }
        ContentResolver resolver = context.getContentResolver();
        resolver.delete(CardProvider.CARDS_URI, null, null);
        store(CardProvider.CARDS_URI, answer.optJSONArray("cards"));
        store(CardProvider.CARDS_ONLINE_URI, answer.optJSONArray("online"));
        return true;
    }

    /**
     * Stores the online card with this id. The answer's code is 200 when the card was found.
     */
    public ResultResponse loadOnlineCard(String id) {
        JSONObject answer = post("card", "id", id);
        ResultResponse response = new ResultResponse();
        response.id = id;
        response.code = answer.optInt("code", answer.optBoolean("status") ? 200 : 500);
        response.msg = answer.optString("msg", null);
        JSONObject card = answer.optJSONObject("card");
        if (card != null) {
            store(CardProvider.CARDS_ONLINE_URI, new JSONArray().put(card));
        }
        return response;
    }

    private void store(Uri uri, JSONArray rows) {
        for (int i = 0; rows != null && i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            ContentValues values = new ContentValues();
            for (Iterator<String> keys = row.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object value = row.opt(key);
                if (value instanceof Boolean) {
                    values.put(key, (Boolean) value ? 1 : 0);
                } else if (value instanceof Number) {
                    values.put(key, ((Number) value).longValue());
                } else {
                    values.put(key, String.valueOf(value));
                }
            }
            context.getContentResolver().insert(uri, values);
        }
    }
}
