package com.synera.cards.client;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.synera.cards.shwepalin.R;

import app.feed.FeedListFragment;
import info.CardInformationInterface;
import task.CardEvents;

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
        Bundle bundle = (Bundle) result;
        bundle.getString("task");
        Boolean success = bundle.getBoolean("status");
        FragmentManager fm = this.getSupportFragmentManager();
        FeedListFragment listFragment = (FeedListFragment) fm.findFragmentByTag("container");
        if(success && listFragment != null) {
            listFragment.untilTime = bundle.getLong("to");
            listFragment.notifyDataChanged();
        }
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

    @Override
    public String getTaskTitle() {
        return null;
    }

    @Override
    public String getTaskMessage() {
        return null;
    }

    @Override
    public void onAttatchAgain() {

    }

    @Override
    public void onTaskError(String task, String msg) {

    }

    @Override
    public Bundle getTaskArguments() {
        return null;
    }
}
