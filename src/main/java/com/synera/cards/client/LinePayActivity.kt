/*
 * Pays for one order through a view model shared via getInstance. onCreate observes lineResponse
 * and resultAuthorize through observer classes that receive this activity, then asks the view
 * model to place the order for the "ARG_ORDERID" extra at the stored address. launchLinePay checks
 * the installed app version and either opens the given URL or offers installation.
 * onActivityResult passes a returned URL to checkLinePayResult. onPaymentResult then either opens
 * order history or shows an error, and in both cases resets the authorize state.
 */
package com.synera.cards.client

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import callbacks.LinePayFailListener
import callbacks.LineResponseObserver
import callbacks.OrderObserver
import callbacks.PaymentErrorListener
import app.support.AppUtils
import com.synera.cards.client.models.OrderNGViewmodel
import com.synera.cards.shwepalin.R

class LinePayActivity : BaseAppActivity() {
    /**
     * A shared instance, so state such as the authorize result outlives this screen. That is why
     * onPaymentResult calls resetAuthorize after each outcome.
     */
    private var viewModel: OrderNGViewmodel = OrderNGViewmodel.getInstance()
    private val minLinePayVersion: Int = 230
    /**
     * Matches results of the startActivityForResult calls in launchUrl. Results with any other
     * code only reach super.
     */
    private val requestCode: Int = 3123
    private var orderId: String = ""
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The progress overlay is hidden for every result, including results with other request
        // codes.
        findViewById<ConstraintLayout>(R.id.progress).visibility = View.GONE
        if (requestCode == this.requestCode) {
            if (resultCode == Activity.RESULT_OK) {
                // An OK result that has no url extra does nothing more.
                val url: String? = data?.getStringExtra("url")
                if (url != null) {
                    Log.d("mymy url:", url)
                    viewModel.checkLinePayResult(this, url)
                }
            } else {
                AppUtils.showAlert("not success", this, LinePayFailListener(this))
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_line_pay)

        orderId = intent.getStringExtra("ARG_ORDERID") ?: ""

        viewModel.lineResponse.observe(this, LineResponseObserver(this))
        viewModel.resultAuthorize.observe(this, OrderObserver(this, DEFAULT_ARG))

        viewModel.placeOrderLine(this, viewModel.getAddress(), orderId)


    }

    //region CONTROL METHODS
    fun showInstallDialog() {
        val alertDialog = AlertDialog.Builder(this)
                .setTitle("LINE Pay")
                .setMessage(getString(R.string.linepay_confirm))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.linepay_install), object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, which: Int) {
                        // This market link is not http, so launchUrl hands it to the system with
                        // ACTION_VIEW.
                        launchUrl("market://details?id=jp.naver.line.android")
                    }
                })
                .setNegativeButton(getString(R.string.linepay_cancel), CancelClickListener())
        alertDialog.show()
    }
    fun launchUrl(uri: String) {
        // Links starting with http, which covers https too, open in LineSandboxActivity under
        // "extra.url". Any other scheme goes to the system.
        if (uri.startsWith("http")) {
            val intent = Intent(this, LineSandboxActivity::class.java)
            intent.putExtra("extra.url", uri)
            startActivityForResult(intent, requestCode)
        } else {
            val intent: Intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
            startActivityForResult(intent, requestCode, null)
        }
    }
    fun launchLinePay(url: String) {
        try {
            val pInfo: PackageInfo = this.packageManager.getPackageInfo("jp.naver.line.android", 0)
            // Worked case: an installed versionCode of 229 shows the install dialog, 230 or more
            // launches the URL. If the package is absent, NameNotFoundException also leads to the
            // dialog.
            if (minLinePayVersion <= pInfo.versionCode) {
                launchUrl(url)
            } else {
                showInstallDialog()
            }
        } catch (e: PackageManager.NameNotFoundException) {
            showInstallDialog()
        }
    }

    fun openOrderHistory(orderid: String) {
        val intent = Intent(this, OrderHistoryActivity::class.java)
        val bundle = Bundle()
        bundle.putString("arg_cardid", viewModel.getCardID())
        bundle.putString("arg_orderid", orderid)
        bundle.putBoolean("arg_showdialog", true)
        // The cart is updated before this screen hands over to order history.
        viewModel.updateCart()
        intent.putExtras(bundle)
        startActivity(intent)
        // RESULT_OK reaches the caller, and finish keeps Back from returning to this screen.
        setResult(Activity.RESULT_OK)
        finish()
    }
    //endregion


    companion object {
        const val DEFAULT_ARG = 0
        /**
         * A null bundle does nothing. With status true and "order_id=42" in the url, history opens
         * for "42". A false or absent status shows the error dialog, which is given the order id
         * even when it is null.
         */
        fun onPaymentResult(activity: LinePayActivity, bundle: Bundle?) {
            if (bundle != null) {
                val url = bundle.getString("url")
                val status = bundle.getBoolean("status")
                val uri = Uri.parse(url)
                val orderId = uri.getQueryParameter("order_id")
                if (status){
                    if (orderId != null) {
                        activity.openOrderHistory(orderId)
                    }
                }else{
                    AppUtils.showAlert(activity.getString(R.string.msg_payment_error), activity,
                        PaymentErrorListener(orderId, activity))
                }
                // Runs after both branches, so the stored authorize result is cleared once it has
                // been handled.
                activity.viewModel.resetAuthorize()
            }
        }
    }
}
