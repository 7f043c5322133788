/*
 * Sets the gap between pages to 8 dp converted to pixels. The cast truncates, so a density of
 * 2.625 gives 21 px and a density of 2 gives 16 px.
 */
package app.support;

import android.app.Activity;

import androidx.viewpager.widget.ViewPager;

/**
 * Sets up a card's page pager: a small gap between the pages while they slide.
 */
public class ViewPagerHelper {
    private final Activity activity;
    private final ViewPager viewPager;

    public ViewPagerHelper(Activity activity, ViewPager viewPager) {
        this.activity = activity;
        this.viewPager = viewPager;
    }

    public void setup() {
        viewPager.setPageMargin((int) (8 * activity.getResources().getDisplayMetrics().density));
    }
}
