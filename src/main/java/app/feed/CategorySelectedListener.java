/*
 * Passes a selected shop category to the openShopSearch function on ShopCategoryFragment's
 * companion, together with the fragment this listener was built with.
 */
package app.feed;

import com.synera.cards.client.models.ShopCategory;

import app.adapter.ShopCategoryAdapter;

/**
 * Holds the category fragment for category callbacks and declares no methods of its own.
 */
public final class CategorySelectedListener implements ShopCategoryAdapter.CategoryListener {

   public final ShopCategoryFragment target;

   public CategorySelectedListener(ShopCategoryFragment target) {
      this.target = target;
   }

   @Override
   public void onCategorySelected(ShopCategory category) {
      ShopCategoryFragment.Companion.openShopSearch(target, category);
   }
}
