/*
 * Armed by sendSms for 30 seconds later. If the payment is still waiting, it closes the progress,
 * shows a waiting alert and unregisters the receiver. unregister clears waiting, so a second run
 * would do nothing.
 */
package com.synera.cards.client.utils;

import com.synera.cards.shwepalin.R;

import app.support.AppUtils;

class PaymentTimeoutTask implements Runnable {
  final PaymentProcess payment;

  PaymentTimeoutTask(PaymentProcess payment){
    this.payment = payment;
  }
  @Override
  public void run(){
    if(payment.waiting) {
      payment.dismisProgress();
      AppUtils.showAlert(payment.activity.getString(R.string.alert_waiting_payment), payment.activity);
      payment.unregister();
    }
  }
}
