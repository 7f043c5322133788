// Stand-in for santalu's MaskEditText (com.santalu:mask-edittext is not served here): an EditText
// whose raw text is its input without the mask's separators.
package com.santalu.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

public class MaskEditText extends AppCompatEditText {

    public MaskEditText(Context context) {
        super(context);
    }

    public MaskEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MaskEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The letters and digits typed, or null when there are none.
     */
    public String getRawText() {
        String raw = String.valueOf(getText()).replaceAll("[^\\p{L}\\p{N}]", "");
        return raw.isEmpty() ? null : raw;
    }
}
