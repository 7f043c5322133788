/*
 * Turns a pick in the filter menu into a category on the order list's view model.
 */
package app.feed;

import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;

/**
 * A category picked in the product list's filter: item 0 is all products, any other item the
 * category whose id is one less.
 */
class CategoryItemListener implements PopupMenu.OnMenuItemClickListener {
    final OrderListFragment fragment;

    CategoryItemListener(OrderListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Example: item id 0 sets null, and item id 4 sets "3". Returning true marks the click as
        // handled.
        fragment.viewModel.setCategory(item.getItemId() == 0 ? null : String.valueOf(item.getItemId() - 1));
        return true;
    }
}
