/*
 * Shows the feed of posts from all cards in a single list fragment, and this activity serves as
 * that fragment's task listener and card information source. onCreate adds a FeedListFragment
 * tagged "container" with an empty card_id. When a load finishes, onPostExecute moves the list's
 * untilTime to the returned "to" value and refreshes it, and it always ends the loading state.
 * Most other callbacks are empty or return null, and getUid gives the stored account's first
 * entry.
 */
package com.synera.cards.client;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.synera.cards.shwepalin.R;

import account.AccountStore;
import app.feed.FeedListFragment;
import callbacks.CardInformationInterface;
import tasks.CardEvents;

public class UpdateActivity extends BaseAppActivity implements CardEvents.CardEventListener,CardInformationInterface {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_update);
        FragmentManager fm = this.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        FeedListFragment updates = new FeedListFragment();
        Bundle extras = new Bundle();
        extras.putString("card_id", "");
        updates.setArguments(extras);
        ft.add(R.id.update_container, updates, "container").commit();
    }

    @Override
    public void onPostExecute(Object result) {
        // The result must be a Bundle; "status" tells whether the load succeeded and "to" gives
        // the new bound. For example, status true with to 1200 sets untilTime to 1200 and
        // refreshes, while status false only stops the loading state.
        Bundle bundle = (Bundle) result;
        bundle.getString("task");
        boolean success = bundle.getBoolean("status");
        FragmentManager fm = this.getSupportFragmentManager();
        FeedListFragment listFragment = (FeedListFragment) fm.findFragmentByTag("container");
        if(success && listFragment != null) {
            listFragment.untilTime = bundle.getLong("to");
            listFragment.notifyDataChanged();
        }
        // Loading is switched off whether or not the load succeeded, so a failed load does not
        // leave the list loading.
        if(listFragment != null) {
            listFragment.setLoading(false);
        }
    }

    @Override
    public void onPreExecute() {

    }

    @Override
    public void onAllFinished() {

    }

    @Override
    public void onProgressUpdate(Bundle progress) {

    }

    @Override
    public void onCancelled() {

    }

    public String getTaskTitle() {
        return null;
    }

    public String getTaskMessage() {
        return null;
    }

    @Override
    public void onAttatchAgain() {

    }

    public void onTaskError(String task, String msg) {

    }

    public Bundle getTaskArguments() {
        return null;
    }

    /**
     * The list holds the posts of every card, so there is no one card to name.
     */
    @Override
    public String getCardTitle() {
        return null;
    }

    @Override
    public String getIconUrl() {
        return null;
    }

    @Override
    public String getUid() {
        // Uses the first element of the array that AccountStore.getAccount returns for this
        // context.
        return AccountStore.getAccount(this)[0];
    }

    @Override
    public int getOnlineStatus() {
        // Returns 0 for every call, since no single card's status applies to the combined list.
        return 0;
    }

    @Override
    public Bundle getPendingResult() {
        return null;
    }

    @Override
    public void removeItem(String task, String id) {
        // The list offers no removal: its long press does nothing.
    }
}
