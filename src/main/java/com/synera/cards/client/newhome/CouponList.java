/*
 * Shows a card's coupons on two swipeable pages, Active and Inactive, each held by a
 * CouponPagerAdapter fragment. onCreate builds the tabs, the pager and the adapter, and asks an
 * ApiClient to load the card's coupons. Loaded data reaches onPostExecute, which updates the page
 * named by its "valid" flag and then refreshes both pages. Tab position, pager page and
 * findFragment's type all use 0 for Active and 1 for Inactive.
 */
package com.synera.cards.client.newhome;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.synera.cards.client.CardHomeActivity;
import com.synera.cards.shwepalin.R;

import app.adapter.CouponPagerAdapter;

import app.feed.CouponFragment;

import app.support.ApiConfig;
import app.support.ApiClient;

public class CouponList extends CardHomeActivity {
	com.google.android.material.tabs.TabLayout tabLayout;
	ViewPager viewPager;
	CouponPagerAdapter pagerAdapter;

	@Override
	public int getPageIndex(int index) {
		// Always page 0, whatever index is asked for.
		return 0;
	}

	@Override
	public void setContentView(int layoutResID) {
		// The passed layout id is ignored, so this screen always inflates activity_couponlist.
		super.setContentView(R.layout.activity_couponlist);
	}

	@Override
	protected void setupFragments() {
		Log.d("mymy", "cardhomenew");
		FragmentManager fm = this.getSupportFragmentManager();
		Fragment frag = null;
		frag = fm.findFragmentByTag("mytags");

		Intent intent = getIntent();
		// Adds no fragment, since the pages come from the pager adapter; it only sets a non-empty
		// "custom_name" extra as the title while nothing is tagged "mytags".
		if (frag == null) {
			if ((intent.getStringExtra("custom_name") != null)
					&& (!intent.getStringExtra("custom_name").isEmpty())) {
				getSupportActionBar().setTitle(
						intent.getStringExtra("custom_name"));
			}
		}

	}

	@Override
	protected <T extends Fragment> T findFragment(int type, Class<T> fragClass) {
		CouponFragment frag = null;
		try {
			// Type 0 picks the Active fragment and any other value the Inactive one; either may
			// still be null.
			frag = type == 0 ? pagerAdapter.activeFragment
					: pagerAdapter.inactiveFragment;
		} catch (ClassCastException cce) {

		}
		return (T) frag;

	}

	@Override
	public void onPostExecute(Bundle data) {
		Fragment targetFrag = null;
		String taskType = data.getString("task");
		boolean status = data.getBoolean("status");
		int valid = data.getInt("valid");

		// For example, valid = 1 and length = 4 update the Active page: loading stops, untilTime
		// takes "to", and because 4 is below 10 showAdapterLoading runs. Any other valid value
		// targets the Inactive page.
		if (data.getInt("valid") == 1) {
			targetFrag = pagerAdapter.activeFragment;
		} else {
			targetFrag = pagerAdapter.inactiveFragment;
		}

		if (targetFrag != null) {
			CouponFragment couponFrag = (CouponFragment) targetFrag;
			couponFrag.setLoading(false);
			couponFrag.notifyDataChanged();
			couponFrag.untilTime = data.getLong("to");
			int count = data.getInt("length");
			if (count < 10) {
				couponFrag.showAdapterLoading();
			}
		}
		// A page whose filter shows the other list gets the result too.
		onDataUpdated(valid);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		ApiClient api = new ApiClient(this, ApiConfig.DEFAULT);
		// Set before super.onCreate so the flag is already false while the base class runs its
		// onCreate.
		isHomePage = false;
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		tabLayout = findViewById(R.id.tabs);

		com.google.android.material.tabs.TabLayout.Tab tabActive = tabLayout
				.newTab();
		tabActive.setContentDescription("Active");
		tabActive.setText("Active");

		com.google.android.material.tabs.TabLayout.Tab tabInactive = tabLayout
				.newTab();
		tabInactive.setContentDescription("Inactive");
		tabInactive.setText("Inactive");

		// The listener is attached before the tabs are added, so adding the first tab, which the
		// TabLayout selects, already calls onTabSelected while viewPager is still null; hence the
		// null check.
		tabLayout
				.addOnTabSelectedListener(new com.google.android.material.tabs.TabLayout.BaseOnTabSelectedListener() {

					@Override
					public void onTabUnselected(
							com.google.android.material.tabs.TabLayout.Tab tab) {
					}

					@Override
					public void onTabSelected(
							com.google.android.material.tabs.TabLayout.Tab tab) {
						if (viewPager != null) {
							viewPager.setCurrentItem(tab.getPosition());
						}

					}

					@Override
					public void onTabReselected(
							com.google.android.material.tabs.TabLayout.Tab tab) {

					}
				});
		tabLayout.addTab(tabActive);
		tabLayout.addTab(tabInactive);
		viewPager = this.findViewById(R.id.home_viewpager);
		pagerAdapter = new CouponPagerAdapter(this.getSupportFragmentManager(),
				this, cardId);

		api.loadCoupons(cardId);

		viewPager.setAdapter(pagerAdapter);

		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int idx) {

				// Keeps the tabs in step with swipes; reselecting the current tab only reaches the
				// empty onTabReselected, so the two listeners do not loop.
				tabLayout.getTabAt(idx).select();

			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});

	}

	@Override
	protected void reloadContent() {

	}

	@Override
	public void refreshCardMenu() {

	}

	@Override
	public void refreshCardInfo() {

	}

	@Override
	protected void onDataUpdated(int idx) {

		// idx is not read: every existing page leaves its loading state and redraws.
		if (pagerAdapter != null) {

			if (pagerAdapter.activeFragment != null) {
				pagerAdapter.activeFragment.setLoading(false);
				pagerAdapter.activeFragment.notifyDataChanged();
			}
			if (pagerAdapter.inactiveFragment != null) {
				pagerAdapter.inactiveFragment.setLoading(false);
				pagerAdapter.inactiveFragment.notifyDataChanged();
			}

		}

	}

}
