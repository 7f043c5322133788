/*
 * Shows a card's points screen, choosing between a native PointFragment and a WebFragment that
 * loads the uri of the card's "point" menu entry. setupFragments reads the card's menu_config from
 * CardProvider, picks and adds the fragments under the tag "mytags", and keeps the web fragment so
 * dismisProgress can reload it. While the screen is resumed, a broadcast receiver handles logout,
 * point updates and point confirmation; it is replaced on each resume and unregistered in
 * onDestroy.
 */
package com.synera.cards.client.newhome;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.facebook.appevents.AppEventsLogger;
import com.synera.cards.client.CardHomeActivity;
import com.synera.cards.client.WelcomeActivity;
import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.shwepalin.R;

import app.adapter.FragmentPageAdapter;

import app.feed.PointFragment;
import app.feed.WebFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.support.AppUtils;

public class PointList extends CardHomeActivity {
	ProgressDialog progressDialog;
	BroadcastReceiver pointReceiver;
	/**
	 * Set only when setupFragments creates a web fragment; null otherwise.
	 */
	private WebFragment pointWebFragment = null;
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
		T frag = null;
		FragmentManager fm = this.getSupportFragmentManager();
		try {
			Fragment t = fm.findFragmentByTag("mytags");
			// A missing tag casts to null, and a fragment of another class becomes null through
			// the caught ClassCastException; type is ignored.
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
		ContentResolver resolver = getContentResolver();
		String selection = "card_id LIKE ?";
		String[] projection = { "menu_config" };
		String[] selectionArgs = { cardId };
		// The order clause carries "limit 1", so at most one row, the first by card_id, is read.
		String orderBy = "card_id asc limit 1";
		Cursor c = resolver.query(CardProvider.CARDS_URI, projection,
				selection, selectionArgs, orderBy);
		String url = null;
		if ((c != null) && (c.moveToNext())) {
			String menuConfig = c.getString(0);
			// The uri is kept only when a menu entry with the "point" icon is found
			findPointMenu: {
				if ((menuConfig != null) && (!menuConfig.isEmpty())) {
					try {
						JSONArray jsonArray = new JSONArray(menuConfig);
						int count = jsonArray.length();

						// url is overwritten for each entry. Breaking out keeps the matching
						// entry's uri, while running off the end, an empty config, or a
						// JSONException (also thrown when an entry lacks "name", "icon" or "uri")
						// reaches the reset to null. For
						// [{icon:"news",uri:"u1"},{icon:"point",uri:"u2"}] the result is "u2".
						for (int i = 0; i < count; i += 1) {
							JSONObject json = jsonArray.getJSONObject(i);
							String name = json.getString("name");
							String icon = json.getString("icon");
							url = json.getString("uri");

							if (icon.contentEquals("point")) {
								break findPointMenu;
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				url = null;
			}
		}
		if (c != null) c.close();
		Bundle webArgs = new Bundle(); webArgs.putString("ARG_URL", url);
		Intent intent = getIntent();
		if (frag == null) {
			String useQR = intent.getStringExtra("arg_use_qr");
			if ((intent.getStringExtra("custom_name") != null)
					&& (!intent.getStringExtra("custom_name").isEmpty())) {
				getSupportActionBar().setTitle(
						intent.getStringExtra("custom_name"));
			}
			// frag is null here, so this lookup of the same tag also gives null and the QR branch
			// always builds new fragments.
			PointFragment pfrag = findFragment(0,PointFragment.class);
			FragmentTransaction ft = null;
			FragmentTransaction ftwebview = null;;
			// With a QR extra and a point uri, the PointFragment goes into the hidden container
			// and the WebFragment into the visible one; without a uri the PointFragment is shown.
			// Without the extra, the web page is shown if there is a uri, otherwise the
			// PointFragment.
			if ((useQR != null) && (!useQR.isEmpty())) {
				if (pfrag == null) {
					if ((url != null) && (!url.isEmpty())) {
						pointWebFragment = new WebFragment();
						pointWebFragment.setArguments(webArgs);
						ft = getSupportFragmentManager().beginTransaction()
								.add(R.id.container_hide,
										PointFragment.newInstance(cardId, useQR),
										"mytags");
						ftwebview=getSupportFragmentManager().beginTransaction().add(R.id.container, pointWebFragment, "mytags");
						
					} else {
						ft = getSupportFragmentManager()
								.beginTransaction()
								.add(R.id.container,
										PointFragment.newInstance(cardId, useQR),
										"mytags");
						
						
					}
					
				}
			} else {
				if ((url != null) && (!url.isEmpty())) {
					pointWebFragment = new WebFragment();
					pointWebFragment.setArguments(webArgs);
					ftwebview=getSupportFragmentManager().beginTransaction().add(R.id.container, pointWebFragment, "mytags");
				} else {
					ft = getSupportFragmentManager()
							.beginTransaction()
							.add(R.id.container, PointFragment.newInstance(cardId, useQR), "mytags");
					
				}
			}
			// Commits are skipped once the manager is destroyed; the native fragment's transaction
			// is committed before the web one's.
			if (!getSupportFragmentManager().isDestroyed()) {
				if (ft != null) {
					ft.commit();
				}
				if(ftwebview!=null){
					ftwebview.commit();
				}
			}
			fragmentAdapter = new FragmentPageAdapter(getSupportFragmentManager());

		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		isHomePage = false;
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public void createProgress() {
		// The spinner cannot be cancelled by the user, and any exception while building or showing
		// it is ignored.
		try {
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.MSG_WAITING));
			progressDialog.setIndeterminate(true);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setCancelable(false);
			progressDialog.show();
		} catch (Exception e) {
		}
	}

	@Override
	public void dismisProgress() {
		// The web page is reloaded before the dialog closes, whether or not a dialog was ever
		// created.
		if (pointWebFragment != null) {
			pointWebFragment.reloadPage();
		}
		if (progressDialog != null) {
			try {

				progressDialog.dismiss();

			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (Exception e) {

			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void reloadContent() {
		// Each lookup yields a fragment only when the one found under "mytags" is of that class,
		// so only the matching reload runs.
		PointFragment pointFrag = findFragment(
				0, PointFragment.class);
		if (pointFrag != null) {

			pointFrag.reloadHistory();

		}
		WebFragment fragment = findFragment(
				0, WebFragment.class);
		if (fragment != null) {
			fragment.reloadPage();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppEventsLogger.activateApp(getApplication());

		supportInvalidateOptionsMenu();
		IntentFilter restoreFilter = new IntentFilter();
		restoreFilter.addAction("updatepoint");
		restoreFilter.addAction("dismiss_point");
		restoreFilter.addAction("confirm_point");
		restoreFilter.addAction(logoutAction);
		restoreFilter.addCategory(getString(R.string.account_authority));

		// The receiver of an earlier resume goes first; the new one stays while paused.
		if (pointReceiver != null) {
			unregisterReceiver(pointReceiver);
		}
		this.pointReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				// Logout opens WelcomeActivity, resets AppUtils and finishes; "updatepoint"
				// reloads whichever point fragment is present; "confirm_point" closes the screen
				// with a slide animation.
				if (action.contentEquals(logoutAction)) {
					PointList activity = PointList.this;
					activity.startActivity(new Intent(activity,
							WelcomeActivity.class));
					AppUtils.reset();
					activity.finish();
				} else if (action.contentEquals("updatepoint")) {
					reloadContent();
				} else if (action.contentEquals("confirm_point")) {

					finish();
					overridePendingTransition(R.anim.left_to_right_re,
							R.anim.left_to_right);

				} else if (action.contentEquals("dismiss_point")) {

					PointList activity = PointList.this;

				}
			}
		};
		registerReceiver(this.pointReceiver, restoreFilter);
	}

	@Override
	public void onDestroy() {
		setCurrentActivity(null);
		// Releases the receiver registered in the last onResume.
		if (pointReceiver != null) {
			unregisterReceiver(pointReceiver);
			pointReceiver = null;
		}
		super.onDestroy();
	}

}
