/*
 * Two static helpers. One reads the uid and token from the first account of the app's account type
 * through AccountManager; the other draws a QR code into a bitmap by copying ZXing's bit matrix
 * pixel by pixel.
 */
package qr;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.synera.cards.shwepalin.R;

/**
 * The signed-in user's codes and the QR images drawn from them.
 */
public class QrCodeGenerator {

    /**
     * The signed-in account's uid and token, or empty strings when no account is signed in.
     */
    public static String[] getUserInfo(Context context) {
        AccountManager am = AccountManager.get(context);
        Account[] accounts = am.getAccountsByType(context.getString(R.string.account_type));
        // With no account, callers get two empty strings, not null; with several accounts, only
        // the first is read.
        if (accounts.length == 0) {
            return new String[]{"", ""};
        }
        return new String[]{am.getUserData(accounts[0], "uid"), am.getUserData(accounts[0], "token")};
    }

    /**
     * The QR code of content, black on white, size pixels square; null when content can't be
     * encoded.
     */
    public static Bitmap generate(String content, int size) {
        try {
            // Encoding at size by size makes the matrix exactly as large as the bitmap, so each
            // matrix bit maps to one pixel.
            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size);
            int[] pixels = new int[size * size];
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    // The index is row-major: in a 200 pixel code, point (3, 2) goes to 2*200 + 3
                    // = 403.
                    pixels[y * size + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);
        } catch (WriterException e) {
            return null;
        }
    }
}
