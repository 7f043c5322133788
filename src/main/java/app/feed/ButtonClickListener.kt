/*
 * Dispatches a click by type code: 0 dismisses the payment QR dialog, 1 calls
 * ShopSearchResultFragment.onRetryClick, and any other value dismisses a ConfirmDialogFragment.
 */
package app.feed

import android.view.View

import androidx.fragment.app.Fragment

import com.synera.cards.client.view.ConfirmDialogFragment

class ButtonClickListener(val owner: Fragment, val type: Int) :
    View.OnClickListener {
    override fun onClick(v: View) {
        // The owner must be the class that matches the type, or the cast throws
        // ClassCastException.
        when (type) {
            PaymentQrDialogFragment.DEFAULT_TYPE -> (owner as PaymentQrDialogFragment).dismiss()
            1 -> ShopSearchResultFragment.onRetryClick(owner as ShopSearchResultFragment, v)
            else -> (owner as ConfirmDialogFragment).dismiss()
        }
    }
}
