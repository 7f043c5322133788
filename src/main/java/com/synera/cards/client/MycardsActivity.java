/*
 * Lists the cards held by the card content provider and refreshes them from the server on a worker
 * thread. The local list shows first and again after the sync. A LiveData loading flag, set true
 * before the sync and false after it, is observed by MycardsProgressObserver. A logout broadcast
 * closes the screen, and signingOut decides whether the welcome screen opens first.
 */
package com.synera.cards.client;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.MutableLiveData;

import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.shwepalin.R;

import app.support.ApiClient;
import app.support.ApiConfig;

/**
 * The account's cards from the local store. They are fetched again on opening, with a progress
 * dialog while that runs, and the menu opens the card store or signs out. Once the account is
 * removed, it closes; the welcome screen opens from here only after its own menu's sign-out (a
 * card's home over it, or the version check, opens one itself).
 */
public class MycardsActivity extends AppCompatActivity {
    Context context;
    private ProgressDialog progressDialog;
    private final MutableLiveData<Boolean> loading = new MutableLiveData<>();
    /**
     * The receiver reads this flag, so it must be set before the logout listener runs.
     */
    private boolean signingOut;
    private final BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (signingOut) {
                startActivity(new Intent(MycardsActivity.this, WelcomeActivity.class));
            }
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_mycards);
        IntentFilter filter = new IntentFilter(getString(R.string.action_logout));
        filter.addCategory(getString(R.string.account_authority));
        // Registered as not exported, so only broadcasts from inside this app can reach it.
        ContextCompat.registerReceiver(this, logoutReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        // The stored cards show at once, before the sync finishes.
        showCards();
        // The observer is added before the flag is set. LiveData delivers the value to it once
        // this screen is started.
        loading.observe(this, new MycardsProgressObserver(this));
        loading.setValue(true);
        new Thread(() -> {
            new ApiClient(this, ApiConfig.apiUrl).syncCards();
            runOnUiThread(() -> {
                // The list is rebuilt with a new query so that the synced cards appear.
                showCards();
                loading.setValue(false);
            });
        }).start();
    }

    private void showCards() {
        // rowid is aliased to _id because SimpleCursorAdapter needs an _id column. Rows are sorted
        // by name.
        Cursor cursor = getContentResolver().query(CardProvider.CARDS_URI, new String[]{"rowid AS _id", "name", "card_id"},
                null, null, "name");
        ListView list = findViewById(R.id.mycards_list);
        list.setAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, cursor,
                new String[]{"name"}, new int[]{android.R.id.text1}, 0));
        list.setOnItemClickListener((parent, view, position, id) -> {
            // The adapter's item is the cursor moved to the tapped row, so card_id is read from
            // that row.
            Cursor row = (Cursor) parent.getItemAtPosition(position);
            startActivity(new Intent(this, CardHomeActivity.class)
                    .putExtra("card_id", row.getString(row.getColumnIndex("card_id"))));
        });
    }

    @Override
    protected void onDestroy() {
        // Unregistered here to balance the registration in onCreate.
        unregisterReceiver(logoutReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, R.id.action_store, Menu.NONE, R.string.store_open);
        // The sign-out item has no id. onOptionsItemSelected treats every item other than the
        // store as sign-out.
        menu.add(R.string.logout);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_store) {
            startActivity(new Intent(this, StoreActivity.class));
            return true;
        }
        new AlertDialog.Builder(this)
                .setMessage(R.string.logout)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    // Set before the listener runs, so a logout broadcast that follows opens the
                    // welcome screen.
                    signingOut = true;
                    new MycardsLogoutListener(this).onClick(dialog, which);
                })
                .show();
        return true;
    }

    void createProgress() {
        progressDialog = ProgressDialog.show(this, "", getString(R.string.login_progress));
    }

    void dismisProgress() {
        // The dialog is null when it was never shown, and then dismissing is skipped.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }
}
