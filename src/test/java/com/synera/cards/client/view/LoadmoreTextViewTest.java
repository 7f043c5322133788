/*
 * One test for LoadmoreTextView, laid out 300 pixels wide in a themed activity and given 60 words
 * of text. The first global layout pass must cut the text to exactly where the fourth line ended,
 * and three more measure, layout and global layout passes must leave it ending with the readmore
 * string, shorter than the input and within four lines. Native graphics mode makes text
 * measurement produce real line breaks, which getLayout depends on.
 */
package com.synera.cards.client.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.synera.cards.shwepalin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoadmoreTextViewTest {

    @Test
    public void longTextIsCutToFourLinesEndingWithReadMore() {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        AppCompatActivity activity = controller.get();
        // The theme is set before setup, so the activity is created with the app's theme.
        activity.setTheme(R.style.AppTheme);
        controller.setup();
        LoadmoreTextView view = new LoadmoreTextView(activity, null);
        activity.setContentView(view, new FrameLayout.LayoutParams(300, FrameLayout.LayoutParams.WRAP_CONTENT));
        StringBuilder text = new StringBuilder();
        // Builds "word0 " through "word59 ", which is 410 characters (10 words of 6 plus 50 of 7).
        // That is far more than four lines at this width.
        for (int i = 0; i < 60; i++) {
            text.append("word").append(i).append(' ');
        }
        view.setText(text.toString());
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // Records where the fourth line (index 3) ends before any cut, to compare with the text
        // length after the first pass.
        int fourthLineEnd = view.getLayout().getLineEnd(3);
        view.getViewTreeObserver().dispatchOnGlobalLayout();
        // One cut ends the text, with its readmore, where the fourth line ended.
        assertEquals(fourthLineEnd, view.getText().length());
        // Repeated full layout passes check that later passes neither lose the readmore ending nor
        // let the text grow past four lines.
        for (int i = 0; i < 3; i++) {
            view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            view.layout(0, 0, 300, view.getMeasuredHeight());
            view.getViewTreeObserver().dispatchOnGlobalLayout();
            ShadowLooper.idleMainLooper();
        }
        String readmore = activity.getString(R.string.readmore);
        String shown = view.getText().toString();
        assertTrue(shown, shown.endsWith(" " + readmore));
        assertTrue(shown.length() < text.length());
        assertTrue(view.getLineCount() <= 4);
    }
}
