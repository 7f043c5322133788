package app.feed;

import app.adapter.CallbackRegistry;

/**
 * Holds the category fragment for registry callbacks and declares no methods of its own.
 */
public final class RegistryCallbackAdapter implements CallbackRegistry.RegistryListener {

   public final ShopCategoryFragment target;

   public RegistryCallbackAdapter(ShopCategoryFragment target) {
      this.target = target;
   }
}
