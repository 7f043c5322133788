/*
 * Builds ShopSearchResultViewmodel for ViewModelProvider, since that viewmodel needs a card id and
 * a context. Only the application context is kept, so the viewmodel made from it doesn't hold the
 * calling screen.
 */
package com.synera.cards.client.models;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

public class ShopSearchResultViewmodelFactory implements ViewModelProvider.Factory {
    private final String cardId;
    private final Context context;

    public ShopSearchResultViewmodelFactory(String cardName, String cardId, Context context) {
        this.cardId = cardId;
        this.context = context.getApplicationContext();
    }

    @NonNull
    @Override
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // Every requested class gets this viewmodel; Class.cast throws if modelClass can't hold
        // it.
        return modelClass.cast(new ShopSearchResultViewmodel(cardId, context));
    }
}
