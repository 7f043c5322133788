/*
 * Rewrites the field after every edit: it strips non-digits, lays the digits into the mask, and
 * replaces the text only if the result differs.
 */
package app.watcher;

import android.text.Editable;
import android.text.TextWatcher;

import com.santalu.widget.MaskEditText;

/**
 * Shows the digits of a Thai national ID in its printed form, 1-2345-67890-12-3.
 */
public class MaskTextWatcher implements TextWatcher {
    private static final String MASK = "#-####-#####-##-#";

    private final MaskEditText editText;
    private boolean formatting = false;

    public MaskTextWatcher(MaskEditText editText) {
        this.editText = editText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The replace below fires this watcher again, and this flag makes that nested call return
        // at once.
        if (formatting) {
            return;
        }
        String digits = s.toString().replaceAll("[^0-9]", "");
        StringBuilder masked = new StringBuilder();
        int next = 0;
        // The loop stops when the digits run out, so there is no trailing dash: "12345" gives
        // "1-2345". Digits past the thirteenth are dropped.
        for (int i = 0; i < MASK.length() && next < digits.length(); i++) {
            if (MASK.charAt(i) == '#') {
                masked.append(digits.charAt(next++));
            } else {
                masked.append(MASK.charAt(i));
            }
        }
        // An unchanged text is left alone. Deleting a dash, e.g. turning "1-2345-6" into
        // "1-23456", brings the dash back, and the cursor then goes to the end.
        if (!masked.toString().equals(s.toString())) {
            formatting = true;
            s.replace(0, s.length(), masked);
            editText.setSelection(s.length());
            formatting = false;
        }
    }
}
