/*
 * Hosts a branch list fragment and forwards submitted searches to it. The fragment is created and
 * given the tags and card id only on a fresh start. After recreation the framework restores it,
 * and it is found again by container id, so the search always reaches the live fragment.
 */
package com.synera.cards.client;

import android.os.Bundle;
import android.view.Menu;

import androidx.appcompat.widget.SearchView;

import com.synera.cards.client.view.ToolAppActivity;
import com.synera.cards.shwepalin.R;

import app.feed.BranchListFragment;

/**
 * The branches of the cards with the given tags ("tags", "cardid"), with a search by keyword.
 */
public class BranchesActivity extends ToolAppActivity implements BranchListFragment.OnlineCardListener,
        SearchView.OnQueryTextListener {
    private BranchListFragment branchFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_branches);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (savedInstanceState == null) {
            branchFragment = new BranchListFragment();
            branchFragment.setSearchParams(getIntent().getStringExtra("tags"), getIntent().getStringExtra("cardid"));
            getSupportFragmentManager().beginTransaction().add(R.id.container, branchFragment).commit();
        } else {
            branchFragment = (BranchListFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.branches, menu);
        ((SearchView) menu.findItem(R.id.branch_search).getActionView()).setOnQueryTextListener(this);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        branchFragment.filterBranches(query);
        // Returning true tells the SearchView that the submit was handled.
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Typing alone does not filter; only a submitted query does. Returning false leaves the
        // default behaviour.
        return false;
    }
}
