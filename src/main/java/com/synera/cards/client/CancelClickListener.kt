/*
 * Dialog button listener that only dismisses its dialog. LinePayActivity uses it for the install
 * prompt's negative button.
 */
package com.synera.cards.client

import android.content.DialogInterface

/*
    Line pay Activity
*/
class CancelClickListener: DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
