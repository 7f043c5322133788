/*
 * Passes spinner selections to the photo card edit activity. The option adapter gives the tag and
 * value for the selected position, which go to selectOption as tag and size.
 */
package com.synera.cards.client;

import android.view.View;
import android.widget.AdapterView;

class PhotoCardEditItemSelectedListener implements AdapterView.OnItemSelectedListener {
    final PhotoCardEdit activity;

    PhotoCardEditItemSelectedListener(PhotoCardEdit activity) {
        this.activity = activity;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        String tag = activity.optionAdapter.getItem(position);
        String size = activity.optionAdapter.getValue(position);
        activity.selectOption(tag, size);
    }

    /**
     * Clearing the selection does nothing, so the last chosen option stays applied.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}
