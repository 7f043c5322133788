/*
 * One instance is attached to each of three boxes, and every instance gets the same three boxes
 * and icon. After each edit it moves focus by comparing self with first and second, then rechecks
 * all three lengths to show or hide the pass icon. The watched box's own maxLength triggers the
 * move, while the icon test uses fixed lengths of 4, 2 and 4.
 */
package app.watcher;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.synera.cards.shwepalin.R;

/**
 * Watches one of the three payment card boxes (4, 2 and 4 digits): a full box moves on to the next
 * one, an emptied box goes back to the one before, and the pass icon shows once all three are full.
 */
public class CodeInputWatcher implements TextWatcher {
    private final EditText self;
    private final Activity activity;
    private final int maxLength;
    private final boolean isFirst;
    private final EditText first;
    private final EditText second;
    private final EditText third;
    private final ImageView passIcon;

    public CodeInputWatcher(EditText self, Activity activity, int maxLength, boolean isFirst,
                            EditText first, EditText second, EditText third, ImageView passIcon) {
        this.self = self;
        this.activity = activity;
        this.maxLength = maxLength;
        this.isFirst = isFirst;
        this.first = first;
        this.second = second;
        this.third = third;
        this.passIcon = passIcon;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // At or past maxLength, the first box moves focus to the second, the second to the third,
        // and any other box closes the keyboard; e.g. the fourth digit in the first box jumps to
        // the second. An emptied box whose isFirst is false moves back one step, third to second
        // and otherwise to first.
        if (s.length() >= maxLength) {
            if (self == first) {
                second.requestFocus();
            } else if (self == second) {
                third.requestFocus();
            } else {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(self.getWindowToken(), 0);
            }
        } else if (s.length() == 0 && !isFirst) {
            (self == third ? second : first).requestFocus();
        }

        // 4+2+4 digits show the icon, while 4+2+3 hides it. INVISIBLE keeps the icon's space, so
        // the row does not shift.
        if (first.length() == 4 && second.length() == 2 && third.length() == 4) {
            passIcon.setImageResource(R.drawable.ic_credit_pass);
            passIcon.setVisibility(View.VISIBLE);
        } else {
            passIcon.setVisibility(View.INVISIBLE);
        }
    }
}
