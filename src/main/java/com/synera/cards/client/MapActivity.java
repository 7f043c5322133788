/*
 * Hosts the map fragment, which is created with the card id and branch id only on a fresh start.
 * It asks for location when fine location is not yet granted. A granted answer makes the fragment
 * recentre, and the options menu is inflated from the map menu resource.
 */
package com.synera.cards.client;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.synera.cards.client.view.ToolAppActivity;
import com.synera.cards.shwepalin.R;

import app.feed.MapFragment;

/**
 * The store map of a card ("cardid"), or of one of its branches ("ooi_arg"). The page asks for the
 * search and share items of this screen's menu. Once the location may be read, the map is recentred
 * on the phone.
 */
public class MapActivity extends ToolAppActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container,
                    MapFragment.newInstance(getIntent().getStringExtra("cardid"), getIntent().getStringExtra("ooi_arg"))).commit();
        }
        // Only fine location is checked. When it is missing, fine and coarse are requested
        // together under code 1.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result, fine location, is read, and the request code is not compared. An
        // empty array from a cancelled request does nothing.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            ((MapFragment) getSupportFragmentManager().findFragmentById(R.id.container)).requestRecenter();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.map, menu);
        return true;
    }
}
