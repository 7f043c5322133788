/*
 * Shows a card's help desk in one HelpDeskFragment tagged "mytags" in R.id.container. An
 * "initstring" extra read in onCreate is handed to the fragment only when it is first created.
 * Every setupFragments call ends by asking the fragment, new or existing, to resume any pending
 * update.
 */
package com.synera.cards.client.newhome;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.synera.cards.client.CardHomeActivity;
import com.synera.cards.shwepalin.R;

import app.adapter.FragmentPageAdapter;

import app.feed.HelpDeskFragment;

public class HelpdeskList extends CardHomeActivity {
	/**
	 * Holds the "initstring" extra until setupFragments passes it to a new fragment; it is cleared
	 * afterwards so it is used once.
	 */
	String initString = null;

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
		// type is ignored; a missing fragment or one of another class gives null.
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
		HelpDeskFragment frag = null;
		frag = (HelpDeskFragment) fm.findFragmentByTag("mytags");

		if (frag == null) {
			frag = HelpDeskFragment.obtainInstance(cardId, initString);
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, frag, "mytags").commit();
			initString = null;
			fragmentAdapter = new FragmentPageAdapter(getSupportFragmentManager());

		}
		frag.resumePendingUpdate();

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		isHomePage = false;
		Intent intentVal = this.getIntent();
		// Read before super.onCreate so the value is already stored whenever setupFragments runs.
		initString = intentVal.getStringExtra("initstring");
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		if ((intentVal.getStringExtra("custom_name") != null)
				&& (!intentVal.getStringExtra("custom_name").isEmpty())) {
			getSupportActionBar().setTitle(
					intentVal.getStringExtra("custom_name"));
		}
	}

}
