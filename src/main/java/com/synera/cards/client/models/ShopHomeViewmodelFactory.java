/*
 * Lets ViewModelProvider build a ShopHomeViewmodel, which has no no-argument constructor, with the
 * card id given here.
 */
package com.synera.cards.client.models;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

public class ShopHomeViewmodelFactory implements ViewModelProvider.Factory {
    private final String cardId;

    public ShopHomeViewmodelFactory(String cardName, String cardId) {
        this.cardId = cardId;
    }

    @NonNull
    @Override
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // Every requested class gets a ShopHomeViewmodel; Class.cast throws if modelClass can't
        // hold one.
        return modelClass.cast(new ShopHomeViewmodel(cardId));
    }
}
