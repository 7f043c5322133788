/*
 * Keeps the confirm button in step with the code input: any text enables it, and an empty input
 * disables it unless the activity's alwaysEnabled flag is set.
 */
package com.synera.cards.client;

import android.text.Editable;
import android.text.TextWatcher;

class BindPlasticTextWatcher implements TextWatcher{
    final BindPlasticActivity activity;
    BindPlasticTextWatcher(BindPlasticActivity activity){
        this.activity = activity;
    }
    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        // Checks the activity's codeInput length, not the charSequence passed in, so the result
        // follows that field even when the watcher sits on another view.
        if(activity.codeInput.length()>0){
          this.activity.confirmButton.setEnabled(true);
        }else if(!this.activity.alwaysEnabled){
          this.activity.confirmButton.setEnabled(false);
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {
    }
}
