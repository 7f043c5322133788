/*
 * Shows a card's credits in one CreditsFragment hosted in R.id.container under the tag "mytags".
 * setupFragments adds that fragment, with the card id passed as "cardid", only when the tag is
 * free, so a fragment the manager restored is reused rather than duplicated. findFragment reads
 * the same tag.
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

import app.feed.CreditsFragment;

public class CreditList extends CardHomeActivity {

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
		// type is ignored; a missing fragment or one of another class gives null, the latter
		// through the caught ClassCastException.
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
		Fragment frag = null;
		frag = fm.findFragmentByTag("mytags");

		Intent intent = getIntent();
		if (frag == null) {
			if ((intent.getStringExtra("custom_name") != null)
					&& (!intent.getStringExtra("custom_name").isEmpty())) {
				// The custom title is applied only when the fragment is first created, not when a
				// restored one is reused.
				getSupportActionBar().setTitle(
						intent.getStringExtra("custom_name"));
			}

			FragmentTransaction ft = getSupportFragmentManager()
					.beginTransaction();

			Fragment creditsFrag = new CreditsFragment();
			Bundle args = new Bundle();
			args.putString("cardid", cardId);
			creditsFrag.setArguments(args);
			ft.add(R.id.container, creditsFrag, "mytags").commit();
			fragmentAdapter = new FragmentPageAdapter(getSupportFragmentManager());

		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		isHomePage = false;
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

	}

}
