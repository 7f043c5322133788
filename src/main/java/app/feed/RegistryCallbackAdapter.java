package app.feed;

import com.synera.cards.client.models.ShopCategory;

import app.adapter.CallbackRegistry;

/**
 * Holds the category fragment for registry callbacks and declares no methods of its own.
 */
public final class RegistryCallbackAdapter implements CallbackRegistry.RegistryListener {

   public final ShopCategoryFragment target;

   public RegistryCallbackAdapter(ShopCategoryFragment target) {
      this.target = target;
   }

   @Override
   public void onCategorySelected(ShopCategory category) {
      ShopCategoryFragment.Companion.openShopSearch(target, category);
   }
}
