/*
 * Shortens a text view's content to a set number of lines and ends it with the readmore string in
 * light gray. Every setText resets the limit to 4 lines and registers a global layout listener.
 * After the next layout, onGlobalLayout removes that listener, measures the lines, cuts the text
 * and sets it again, which schedules another check on the shortened text. setCollapsedLines sets
 * the limit only until the next setText resets it.
 */
package com.synera.cards.client.view;

import android.content.Context;
import android.graphics.Color;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.synera.cards.shwepalin.R;

public class LoadmoreTextView extends androidx.appcompat.widget.AppCompatTextView
        implements ViewTreeObserver.OnGlobalLayoutListener {

    private int maxLines = 0;
    public LoadmoreTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public LoadmoreTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    public void setCollapsedLines(int maxLines){
        this.maxLines=maxLines;
        getViewTreeObserver().addOnGlobalLayoutListener(this);
    }
    /**
     * VISIBLE cuts the text with "read more" again after the next layout; any other value keeps the
     * whole text.
     */
    public void setMoreVisibility(int visibility) {
        if (visibility == View.VISIBLE) {
            getViewTreeObserver().addOnGlobalLayoutListener(this);
        } else {
            getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
    }
    /**
     * Only the first occurrence of word is marked: a click span that draws no underline and does
     * nothing on click, a size span of 1 that keeps the size, and light gray color. Text without
     * word comes back unstyled.
     */
    private SpannableStringBuilder highlightText(String text, String word) {
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        if (text.contains(word)) {
            ClickableSpan clickableSpan = new ClickableSpan()
            {
                @Override
                public void updateDrawState(TextPaint ds) {
                    ds.setUnderlineText(false);
                }
                @Override
                public void onClick(View widget) {
                }
            };
            builder.setSpan(clickableSpan,text.indexOf(word), text.indexOf(word)+ word.length(), 0);
            RelativeSizeSpan sizeSpan = new RelativeSizeSpan(1f);
            builder.setSpan(sizeSpan, text.indexOf(word), text.indexOf(word) + word.length(), 0);
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.LTGRAY);
            builder.setSpan(colorSpan, text.indexOf(word), text.indexOf(word) + word.length(), 0);
        }
        return builder;
    }
    @Override
    public void onGlobalLayout() {
        String readmore=getContext().getString(R.string.readmore);
        // Removed first, because the setText calls below register it again for the following
        // layout.
        getViewTreeObserver().removeGlobalOnLayoutListener(this);
        int lineCount = getLineCount();
        // Over the limit, the cut starts from the end of line maxLines-1, the last line kept. The
        // cut end, which is that line end minus readmore's length minus one, must not be negative
        // for subSequence.
        if (maxLines > 0 && getLineCount() > maxLines) {
            int stringEtEllipsisIndex = getLayout().getLineEnd(maxLines-1);
            if(!getText().toString().isEmpty()) {
                // With a line end of 120 and a readmore length of 9, this keeps 110 characters,
                // then a space and readmore, 120 in all.
                String finalText=getText().subSequence(0, (stringEtEllipsisIndex-readmore.length())-1) + " " + readmore;
                setText(finalText);
                // LinkMovementMethod lets the ClickableSpan receive taps.
                setMovementMethod(LinkMovementMethod.getInstance());
                setText(highlightText(getText().toString(), readmore), BufferType.SPANNABLE);
            }
        }else if(maxLines==lineCount){
            if(getLayout() != null && getLayout().getEllipsisCount(lineCount - 1) > 0) {
                int stringEtEllipsisIndex = getLayout().getLineEnd(maxLines - 1);
                String finalText=getText().subSequence(0, (stringEtEllipsisIndex-readmore.length())-1) + " " + readmore;
                setText(finalText);
                setMovementMethod(LinkMovementMethod.getInstance());
                setText(highlightText(getText().toString(), readmore), BufferType.SPANNABLE);
            }
        }
    }
    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);
        // Any new text, including the shortened text set by onGlobalLayout, restores the 4-line
        // limit and queues a new check.
        this.maxLines=4;
        getViewTreeObserver().addOnGlobalLayoutListener(this);
    }
}
