/*
 * Keeps the home screen's UI in step with the page selected in its ViewPager. The constructor
 * looks up page indexes once through the activity's getPageIndex. onPageSelected compares each new
 * position with those indexes to hide the keyboard, collapse the app bar, refresh the home
 * fragment or clear the feed badge. It also records the page being left in the activity's
 * tabHistory, and syncs the bottom navigation bar's checked item and the activity's tabId.
 */
package com.synera.cards.client;

import android.view.Menu;
import android.view.MenuItem;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.synera.cards.shwepalin.R;

import app.feed.CardHomeFragment2;

class CardHomePageChangeListener implements ViewPager.OnPageChangeListener {
    final CardHomeActivity activity;
    int infoTab;
    int helpdeskTab;
    int notesTab;
    /**
     * Position shown before the new selection; it starts at 0, so the first change away from page
     * 0 pushes 0 onto the history.
     */
    int currentPage;
    int homeTab;
    int feedTab;

    CardHomePageChangeListener(CardHomeActivity activity) {
        this.activity = activity;
        this.infoTab = activity.getPageIndex(9);
        this.helpdeskTab = activity.getPageIndex(8);
        this.notesTab = activity.getPageIndex(2);
        activity.getPageIndex(5);
        this.currentPage = 0;
        this.homeTab = activity.getPageIndex(0);
        this.feedTab = activity.getPageIndex(1);
    }

    // Override methods for OnPageChangeListener
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {

        if (infoTab != position) {
            this.activity.hideKeyboard();
        }
        if (helpdeskTab == position) {
            AppBarLayout appbarlayout = activity.findViewById(R.id.appbarlayout);
            appbarlayout.setExpanded(false);
        }
        if (notesTab == position) {
            AppBarLayout appbarlayout = this.activity.findViewById(R.id.appbarlayout);
            appbarlayout.setExpanded(false);
        }
        // Reselecting the same page leaves history alone. A change made by back navigation uses up
        // the one-shot backNavigation flag instead of pushing, so going back does not re-add the
        // page being left.
        if (currentPage != position) {
            if (this.activity.backNavigation) {
                this.activity.backNavigation = false;
            } else {
                this.activity.tabHistory.push(currentPage);
            }
        }
        currentPage = position;
        // Refreshes the home fragment only if the home tab exists (pos >= 0) and its fragment
        // is loaded.
        if (position == homeTab) {
            int pos = activity.getPageIndex(0);
            CardHomeFragment2 fragment = activity.findFragment(pos, CardHomeFragment2.class);
            if (pos >= 0) {
                if (fragment != null) {
                    fragment.onRefresh();
                }
            }
        }
        // Opening the feed tab clears its badge.
        if (position == feedTab) {
            CardHomeActivity.hideBadge(activity, 0);
        }

        BottomNavigationView navigation = this.activity.findViewById(R.id.bottom_bar);
        try {
            Menu menu = navigation.getMenu();
            // Pages past the menu's items have no bottom-bar entry, so every item is made
            // uncheckable and none shows as selected; for example, with four menu items, page 5
            // clears all checks.
            if (position < menu.size()) {
                for (int i = 0; i < menu.size(); i++) {
                    MenuItem subMenuItem = menu.getItem(i);
                    subMenuItem.setCheckable(true);
                }
                MenuItem item = menu.getItem(position);
                if (item != null) {
                    navigation.setSelectedItemId(position);
                    this.activity.tabId = this.activity.tabs.get(position).tabId;
                }
            } else {
                for (int i = 0; i < menu.size(); i++) {
                    MenuItem subMenuItem = menu.getItem(i);
                    subMenuItem.setCheckable(false);
                }
            }
        } catch (IndexOutOfBoundsException ignored) {
        }

    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
