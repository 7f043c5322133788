/*
 * On a click, adds the activity's current product to its order view model and refreshes the cart;
 * nothing happens when the product cannot be bought or no view model exists.
 */
package com.synera.cards.client;

import android.view.View;

class OrderBuyClickListener implements View.OnClickListener{
    final OrderDetailActivity activity;
    OrderBuyClickListener(OrderDetailActivity detailActivity){
        this.activity = detailActivity;
    }
    @Override
    public void onClick(View v) {
        if(this.activity.product.canbuy){
            if(this.activity.orderViewmodel!=null){
                this.activity.orderViewmodel.addOrder(this.activity.product);
                this.activity.refreshCart();
            }
        }
    }
}
