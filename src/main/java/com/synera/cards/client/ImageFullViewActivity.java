/*
 * Shows one card image in a zoomable PhotoView, loading the "_original" variant of the URL passed
 * as "cardurl". Tapping the photo toggles a full-screen mode that hides the status bar, navigation
 * bar and action bar, and the next tap restores them. The menu shares the image URL as plain text
 * or saves the displayed bitmap to the gallery; saving first checks storage permission, and when
 * it must ask, request code 1247 makes onRequestPermissionsResult finish the save. cardUrl and
 * cardId survive recreation through saved state, and a logout broadcast finishes the activity.
 */
package com.synera.cards.client;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.res.ResourcesCompat;

import com.facebook.appevents.AppEventsLogger;
import com.github.chrisbanes.photoview.PhotoView;
import com.synera.cards.shwepalin.R;

import com.github.chrisbanes.photoview.OnPhotoTapListener;
import app.support.AppUtils;
import app.support.ImageLoader;

public class ImageFullViewActivity extends BaseAppActivity {
	PhotoView photoView;
	private ActionBar actionBar;
	/**
	 * Holds the URL after the "_original" rewrite; saved state stores this form, so a restore does
	 * not rewrite it twice.
	 */
	String cardUrl = null;
	String cardId = null;
	private boolean controlsVisible = true;
	BroadcastReceiver receiver; 
	public static final int NONE = 0;
	    
    /**
     * Saves to the gallery tagged with the current cardId; both call sites pass the same string
     * resource as name and description.
     */
    private void saveImage(Bitmap img, String name,
			String description) {
    	getContentResolver();
    	AppUtils.saveImageToGallery(this, img, name, cardId, description, null);
    	
	}
	/**
	 * controlsVisible is true while bars are shown, so each call hides or shows them and then
	 * flips the flag, making successive taps alternate.
	 */
	static void toggleFullscreen(final ImageFullViewActivity activity) {
	    if (activity.controlsVisible) {
	        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	        activity.getWindow().getDecorView().setSystemUiVisibility(
	        		View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
	        activity.actionBar.hide();
	    } else {
	        // Show status bar (removes FLAG_FULLSCREEN)
	        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	        activity.getWindow().getDecorView().setSystemUiVisibility(
	                View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
	        
	        activity.actionBar.show();
	    }
	    activity.controlsVisible = !activity.controlsVisible;
	}
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_singlefullimage);
		actionBar = getSupportActionBar();
		// Saved state wins over the intent so the already rewritten URL is kept after rotation.
		if (savedInstanceState != null) {
			cardUrl = savedInstanceState.getString("cardurl");
			cardId = savedInstanceState.getString("cardid");
		} else {
	    	Intent intent = getIntent();
	    	cardUrl = intent.getStringExtra("cardurl");
	    	cardId = intent.getStringExtra("cardid");
	    	// Example: "x/5?time=9" becomes "x/5_original?time=9"; a URL without "?time=" is left
	    	// unchanged.
	    	if (cardUrl != null) cardUrl = cardUrl.replace("?time=", "_original?time=");
		}
    	photoView = findViewById(R.id.imagefullview);
    	// Shows the loading drawable until the image arrives, requesting at most 1024 by 1024.
    	ImageLoader.with(this).load(cardUrl, photoView, ResourcesCompat.getDrawable(getResources(), R.drawable.card_thumbnail_loading, null), 1024, 1024);
    	photoView.setOnPhotoTapListener(new OnPhotoTapListener() {
			
			@Override
			public void onPhotoTap(ImageView view, float x, float y) {
				toggleFullscreen(ImageFullViewActivity.this);
				
			}
		});
    	

	}
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// Inflate the menu; this adds items to the action bar if it is present.
    	getMenuInflater().inflate(R.menu.photoview, menu);
    	return true;
    }
    @Override
    public void onDestroy() {
    	if (receiver != null)
    		unregisterReceiver(receiver);
    	super.onDestroy();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.action_share_photo:
            	intent = new Intent(Intent.ACTION_SEND);
            	intent.setType("text/plain");
            	intent.putExtra(android.content.Intent.EXTRA_TEXT, cardUrl);
            	startActivity(intent);

                return true;
            case R.id.action_save_photo:
    	        // Three outcomes: save now if granted, explain with a snackbar if the system says
    	        // a rationale is due, otherwise ask for the permission.
    	        if (checkSelfPermission(
    	        	    Manifest.permission.WRITE_EXTERNAL_STORAGE)
    	        	        == PackageManager.PERMISSION_GRANTED) {
    	        	try {
    				   // Until the image has loaded the view may hold a drawable that is not a
    				   // BitmapDrawable; the cast then throws and the user is asked to retry.
    				   Bitmap bitmap = ((BitmapDrawable)photoView.getDrawable()).getBitmap();
    				   saveImage(bitmap, getString(R.string.save_image), getString(R.string.save_image));
    	        	} catch (ClassCastException e) {
    	        		AppUtils.showToast("Please wait for image loaded and try again.", this);
    	        	}

    	        } else if (shouldShowRequestPermissionRationale(
    	        	        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
    	        	AppUtils.showSnackbar(photoView, "For save image please enable storage permission", this);
    	        	
    	        } else {
    	        	// app-defined request code
    	        	requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1247);

    	        }
    	        return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode,
    	        String permissions[], int[] grantResults) {
    	    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    	    switch (requestCode) {
    	        case 1247:
    	        {
    	            // An empty grant array means the request was interrupted, and it is treated
    	            // like a denial.
    	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
    				   try {
    					   Bitmap bitmap = ((BitmapDrawable)photoView.getDrawable()).getBitmap();
    					   saveImage(bitmap, getString(R.string.save_image), getString(R.string.save_image));
    				   } catch (ClassCastException e) {
    		        		AppUtils.showToast("Please wait for image loaded and try again.", this);
    				   }
    	            } else {
    	            	AppUtils.showToast("For save image please enable storage permission", this);
      	        	
    	            }
    	            return;
    	        }
    	    }
    	}
    @Override
    protected void onResume() {
    	super.onResume();
    	AppEventsLogger.activateApp(getApplication(), getString(R.string.facebook_adid));

    	IntentFilter logoutFilter = new IntentFilter();
    	logoutFilter.addAction(getString(R.string.action_logout));
    	logoutFilter.addCategory(getString(R.string.account_authority));
    	// The receiver of an earlier resume goes first; the new one stays while paused.
    	if (receiver != null)
    		unregisterReceiver(receiver);
    	// Same receiver pattern as in ImageFullActivity: the previous receiver is dropped before
    	// the new one is registered, and onDestroy releases the last.
    	receiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (action.contains(getString(R.string.action_logout))) {
					finish();
				}
			}
		};
    	registerReceiver(receiver, logoutFilter);
    	
    }
    @Override
    protected void onSaveInstanceState(Bundle outstate) {
    	// Nothing is saved when there is no URL, so a restore then finds both keys missing and
    	// leaves the fields null.
    	if (cardUrl != null) {
    		outstate.putString("cardurl", cardUrl);
    		outstate.putString("cardid", cardId);
    	}
    	super.onSaveInstanceState(outstate);
    }
    
}
