/*
 * Shows a card's feed in a single FeedFragment2 placed in R.id.container under the tag "mytags",
 * created only when no fragment holds that tag, with the card id passed as "card_id". The title
 * from a non-empty "custom_name" extra is set in onCreate, so it is applied on every creation,
 * including one that reuses a restored fragment.
 */
package com.synera.cards.client.newhome;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.synera.cards.client.CardHomeActivity;
import com.synera.cards.shwepalin.R;

import app.adapter.FragmentPageAdapter;

import app.feed.FeedFragment2;

public class FeedList extends CardHomeActivity {

	@Override
	public int getPageIndex(int index) {
		return 0;
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(R.layout.activity_ccouponlist);
	}

	@Override
	protected <T extends Fragment> T findFragment(int type, Class<T> fragClass) {
		// type is ignored; the "mytags" fragment is returned only if it is an instance of
		// fragClass, otherwise null.
		T frag = null;
		FragmentManager fm = this.getSupportFragmentManager();
		try {
			Fragment t = fm.findFragmentByTag("mytags");
			frag = fragClass.cast(t);

		} catch (ClassCastException cce) {

		}
		return frag;

	}

	@Override
	protected void setupFragments() {
		Log.d("mymy", "cardhomenew");
		FragmentManager fm = this.getSupportFragmentManager();
		FeedFragment2 frag = null;
		// Whatever holds "mytags" must be a FeedFragment2, or this cast throws.
		frag = (FeedFragment2) fm.findFragmentByTag("mytags");

		if (frag == null) {
			FragmentTransaction ft = getSupportFragmentManager()
					.beginTransaction();

			Fragment feedFrag = new FeedFragment2();
			Bundle args = new Bundle();
			args.putString("card_id", cardId);
			feedFrag.setArguments(args);
			ft.add(R.id.container, feedFrag, "mytags").commit();
			fragmentAdapter = new FragmentPageAdapter(getSupportFragmentManager());

		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		isHomePage = false;
		Intent intentVal = this.getIntent();
		String initstring = intentVal.getStringExtra("initstring");
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		if ((intentVal.getStringExtra("custom_name") != null)
				&& (!intentVal.getStringExtra("custom_name").isEmpty())) {
			getSupportActionBar().setTitle(
					intentVal.getStringExtra("custom_name"));
		}

	}

}
