/*
 * upload reads the card's row and its photo rows, sends them in one multipart POST written by
 * hand, and removes the local photo files and rows only after the server answers with status true.
 * Any failure, from missing rows to a network error or a negative answer, returns false and leaves
 * the local card as it was. The constructor keeps the application context, so an uploader can
 * outlive the screen that made it.
 */
package app.support;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.synera.cards.client.providers.CardProvider;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

/**
 * Uploads a photo card changed on this device (status D): its name and its photos, as one
 * multipart request. The server keeps it as one of the account's cards (a new one for a draft;
 * without photos it drops it), and the local rows give way to the server's copy, which the
 * sync's card fetch brings back.
 */
public class CardUploader {
    private final Context context;
    private final String url;
    private final String cardId;

    public CardUploader(Context context, String url, String cardId) {
        // The application context does not hold on to a screen while the upload runs.
        this.context = context.getApplicationContext();
        this.url = url;
        this.cardId = cardId;
    }

    public boolean upload() {
        ContentResolver resolver = context.getContentResolver();
        // Only cards with status 'D' are found, so for any other status moveToFirst is false and
        // nothing is sent.
        Cursor card = resolver.query(CardProvider.CARDS_URI, new String[]{"name", "card_description", "created"},
                "card_id = ? AND status = 'D'", new String[]{cardId}, null);
        // Ordered by img_order, so photo1 is the card's first photo.
        Cursor images = resolver.query(CardProvider.IMAGES_REAL_URI, new String[]{"img_url"},
                "card_id = ?", new String[]{cardId}, "img_order asc");
        // A draft nobody gave a photo yet is not sent.
        if (!card.moveToFirst() || (images.getCount() == 0 && cardId.startsWith("TMP"))) {
            // Both cursors are closed here because the finally below only covers the upload path.
            card.close();
            images.close();
            return false;
        }
        // A random boundary is very unlikely to appear inside the photo bytes, which would end a
        // part early.
        String boundary = "----" + UUID.randomUUID();
        try {
            // url must end with "/", since "card/upload" is appended directly, e.g. ".../api/"
            // gives ".../api/card/upload".
            HttpURLConnection connection = (HttpURLConnection) new URL(url + "card/upload").openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(60000);
            // Enabling output makes HttpURLConnection send a POST.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            try (DataOutputStream out = new DataOutputStream(connection.getOutputStream())) {
                // field sends null values, such as a missing token, as empty strings.
                field(out, boundary, "token", ApiClient.getToken(context));
                field(out, boundary, "uuid", ApiClient.getUuid(context));
                field(out, boundary, "card_id", cardId);
                field(out, boundary, "name", card.getString(0));
                field(out, boundary, "card_description", card.getString(1));
                field(out, boundary, "created", card.getString(2));
                // Parts are named photo1, photo2 and so on in img_order.
                for (int n = 1; images.moveToNext(); n++) {
                    String photo = images.getString(0);
                    out.writeBytes("--" + boundary + "\r\nContent-Disposition: form-data; name=\"photo" + n
                            + "\"; filename=\"" + new File(photo).getName() + "\"\r\nContent-Type: image/*\r\n\r\n");
                    // Paths starting with "/" are local files; anything else is fetched as a URL
                    // and piped into the request.
                    try (InputStream in = photo.startsWith("/") ? new FileInputStream(photo) : new URL(photo).openStream()) {
                        byte[] buffer = new byte[8192];
                        for (int read; (read = in.read(buffer)) > 0; ) {
                            out.write(buffer, 0, read);
                        }
                    }
                    out.writeBytes("\r\n");
                }
                // The closing boundary with a trailing "--" ends the multipart body.
                out.writeBytes("--" + boundary + "--\r\n");
            }
            JSONObject answer = ApiClient.readAnswer(connection);
            // optBoolean gives false when "status" is missing, so such an answer counts as a
            // failure.
            if (!answer.optBoolean("status")) {
                Log.d("CardUploader", cardId + ": " + answer.optString("msg"));
                return false;
            }
        } catch (IOException | JSONException e) {
            Log.d("CardUploader", cardId + ": " + e);
            return false;
        } finally {
            card.close();
            images.close();
        }
        // The first images cursor is already closed, so the rows are read again to find the files
        // to delete.
        images = resolver.query(CardProvider.IMAGES_REAL_URI, new String[]{"img_url"}, "card_id = ?", new String[]{cardId}, null);
        while (images.moveToNext()) {
            // Remote URLs are passed too; deleting a path that is not a local file simply fails
            // without an error.
            AppUtils.deleteFile(images.getString(0));
        }
        images.close();
        // Photo rows are removed before the card row, and both only after the server has the card.
        resolver.delete(CardProvider.IMAGES_REAL_URI, "card_id = ?", new String[]{cardId});
        resolver.delete(CardProvider.CARDS_URI, "card_id = ?", new String[]{cardId});
        return true;
    }

    private static void field(DataOutputStream out, String boundary, String name, String value) throws IOException {
        out.writeBytes("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\"\r\n\r\n");
        // The value goes out as UTF-8 bytes, while writeBytes, used for the headers, keeps only
        // the low byte of each char.
        out.write((value == null ? "" : value).getBytes("UTF-8"));
        out.writeBytes("\r\n");
    }
}
