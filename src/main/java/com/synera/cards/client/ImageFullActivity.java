/*
 * Full-screen, title-less pager of images for one card. If the intent carries "image_url" the
 * pager shows that single URL; otherwise it is fed a cursor of (_id, img) rows from the provider's
 * temporary image table, and either way the optional "card_id" extra is passed along. A logout
 * broadcast receiver is registered on each resume and finishes the activity when a matching action
 * arrives.
 */
package com.synera.cards.client;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.facebook.appevents.AppEventsLogger;
import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.shwepalin.R;

import adapters.ImagePagerAdapter;

public class ImageFullActivity extends FragmentActivity {
	ImagePagerAdapter adapter;
	String imageUrl = null;
	BroadcastReceiver receiver;
    @Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or the call throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE); 
		this.getWindow().setFlags(
		    WindowManager.LayoutParams.FLAG_FULLSCREEN,
		    WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_imagefull);

		
		imageUrl = getIntent().getStringExtra("image_url");
		Bundle extras = getIntent().getExtras();
		String cardId = null;
		if (extras != null) {
			cardId = extras.getString("card_id");
		} 
		// No URL extra means the images come from the temporary table; the empty sort string
		// leaves row order to the provider.
		if (imageUrl == null) { 
			Cursor c = getContentResolver().query(CardProvider.IMAGE_TMP_URI
					.buildUpon().build(),
					new String[] {"_id",
							"img"}, null, null, "");
			adapter = new ImagePagerAdapter(getSupportFragmentManager(), getApplicationContext(), c, null, cardId);
			
		} else {
			adapter = new ImagePagerAdapter(getSupportFragmentManager(), getApplicationContext(), null, imageUrl, cardId);
		}
		ViewPager pager = findViewById(R.id.pager);
		pager.setAdapter(adapter);
	}
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	return true;
    }

    @Override
    protected void onResume() {
    	super.onResume();
    	AppEventsLogger.activateApp(getApplication(), getString(R.string.facebook_adid));

    	supportInvalidateOptionsMenu();
    	IntentFilter logoutFilter = new IntentFilter();
    	logoutFilter.addAction(getString(R.string.action_logout));
    	logoutFilter.addCategory(getString(R.string.account_authority));
    	// The receiver of an earlier resume goes first; the new one stays while paused.
    	if (receiver != null)
    		unregisterReceiver(receiver);
    	registerReceiver(receiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				// contains is used, so any action whose text includes the logout action also
				// finishes the screen.
				if (action.contains(getString(R.string.action_logout))) {
					finish();
				}
			}
		}, logoutFilter);
    	
    }

    @Override
    protected void onDestroy() {
    	// Releases the receiver registered by the latest onResume.
    	if (receiver != null)
    		unregisterReceiver(receiver);
    	super.onDestroy();
    }
}
