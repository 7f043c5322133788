/*
 * Supplies a fixed pair of CouponFragment pages for one card, telling each through ARG_VALID which
 * list it shows. It also keeps public references to both fragments for the host.
 */
package app.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.feed.CouponFragment;

/**
 * The two coupon lists of a card: the valid coupons (page 0) and the used and expired ones (page 1).
 */
public class CouponPagerAdapter extends FragmentPagerAdapter {
    /**
     * Set in instantiateItem, not in getItem, so each stays null until the pager has instantiated
     * that page.
     */
    public CouponFragment activeFragment;
    public CouponFragment inactiveFragment;
    private final String cardId;

    public CouponPagerAdapter(FragmentManager fm, Context context, String cardId) {
        // With this behaviour the current page is signalled through setUserVisibleHint rather than
        // by limiting the other pages' lifecycle.
        super(fm, BEHAVIOR_SET_USER_VISIBLE_HINT);
        this.cardId = cardId;
    }

    @Override
    public int getCount() {
        return 2;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        CouponFragment fragment = new CouponFragment();
        Bundle args = new Bundle();
        args.putString("card_id", cardId);
        // Page 0 gets true, and page 1 gets false.
        args.putBoolean("ARG_VALID", position == 0);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Also called for the fragments the manager restores, so the fields hold the shown pages.
     */
    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        CouponFragment fragment = (CouponFragment) super.instantiateItem(container, position);
        // Any position other than 0 is the second page, since getCount is 2.
        if (position == 0) {
            activeFragment = fragment;
        } else {
            inactiveFragment = fragment;
        }
        return fragment;
    }
}
