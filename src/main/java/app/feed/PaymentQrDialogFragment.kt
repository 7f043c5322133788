/*
 * Shows a payment QR code with account name, account id, total and an optional expiry, and lets
 * the user save a copy. Every value is written into two view trees with the same ids: the visible
 * dialog layout and a separately inflated save layout that this class never attaches to the window
 * but hands to AppUtils.showSaveDialog. Setters can run before the views exist; they cache the
 * value in a field, and onCreateView replays those fields after restoring them from the
 * saved-state bundle. The save button goes through the storage permission check in saveQrImage,
 * whose request code 1247 is answered in onRequestPermissionsResult.
 */
package app.feed

import android.Manifest
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

import qr.QrCodeGenerator
import app.support.AppUtils

import com.synera.cards.shwepalin.R

import java.util.Locale

/**
 * The instance is retained across activity recreation (see onCreate), so its fields survive along
 * with the bundle copy.
 */
class PaymentQrDialogFragment : DialogFragment() {

    /**
     * These are views inside dialogView, and the save* fields below point to the matching views in
     * saveView. All stay null until onCreateView, so every access uses a safe call.
     */
    private var accountNameView: TextView? = null
    private var expireView: TextView? = null
    private var accountIdView: TextView? = null
    private var totalValueView:TextView? = null
    private var saveExpireView:TextView? = null
    private var saveAccountNameView:TextView? = null
    private var saveAccountIdView:TextView? = null
    private var saveTotalValueView:TextView? = null
    private var promptPayLogo:ImageView? = null
    private var qrProgress:View? = null
    /**
     * This is the payload the QR bitmaps are built from. A blank value means the code is still
     * loading, which shows the progress view and disables saving.
     */
    private var qrData:String=""
    private var  qrImage:ImageView? = null
    private var  saveQrImage:ImageView? = null
    private var saveButton:Button?=null
    /**
     * dialogView is the layout returned as the dialog content, and saveView is the off-screen copy
     * that becomes the image to save.
     */
    private var dialogView:View?=null
    private var saveView:View?=null

    /**
     * Set by show and cleared by onDismiss, it is also carried through the saved-state bundle.
     */
    private var mIsShowing = false

    /**
     * These cached values outlive the views: onSaveInstanceState writes them out, and onCreateView
     * reads them back and re-applies them.
     */
    private var accountName: String=""
    private var accountId: String =""
    /**
     * The value is kept in the form AppUtils.formatDate takes. 0 means no expiry and hides both
     * expiry labels.
     */
    private var expireTime: Long = 0
    private var totalValue:String=""
    private var cardId:String=""




    fun isShowing(): Boolean {
        return mIsShowing
    }

    fun setAccountName(account: String) {
        this.accountNameView?.text = account
        this.saveAccountNameView?.text = account
        this.accountName= account
    }

    fun setAccountId(id:String) {
        this.accountIdView?.text = id
        this.saveAccountIdView?.text = id
        this.accountId=id
    }

    /**
     * Parses with toLong, so a non-numeric string throws NumberFormatException. Null or empty
     * input resets expireTime to 0 and hides both labels, the same rule onCreateView uses when it
     * rebuilds the views.
     */
    fun setExpireTime(expiry: String?) {
        if (expiry != null && !expiry.isEmpty()) {
            expireTime = expiry.toLong()


            expireView?.setVisibility(View.VISIBLE)
            expireView?.text = getString(
                R.string.valid_until,
                AppUtils.formatDate(expireTime, Locale.getDefault())
            )
            saveExpireView?.setVisibility(View.VISIBLE)
            saveExpireView?.text = getString(
                R.string.valid_until,
                AppUtils.formatDate(expireTime, Locale.getDefault())
            )
        } else {

            expireTime = 0
            expireView?.setVisibility(View.GONE)
            saveExpireView?.setVisibility(View.GONE)
        }
    }


    fun setCardId(cardid:String) {
        this.cardId =cardid
    }

    /**
     * Blank input, including whitespace only, puts both trees into the loading state. Any other
     * input is rendered into two separate bitmaps, one per view tree, and enables saving.
     */
    fun setQrData(qr:String) {
        if (qr.isBlank()) {
            qrData=qr
            qrImage?.visibility=View.GONE
            promptPayLogo?.visibility=View.GONE
            qrProgress?.visibility=View.VISIBLE
            saveButton?.isEnabled=false
        } else {
            qrImage?.setImageBitmap(QrCodeGenerator.generate(qr, 800))
            saveQrImage?.setImageBitmap(QrCodeGenerator.generate(qr, 800))
            qrImage?.visibility=View.VISIBLE
            promptPayLogo?.visibility=View.VISIBLE
            qrProgress?.visibility=View.GONE
            saveButton?.isEnabled=true
            qrData=qr
        }
    }



    fun setTotalValue(value:String) {
        totalValue=value
        totalValueView?.text=value
        saveTotalValueView?.text=value
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps this instance across activity recreation; onDestroyView checks this flag.
        retainInstance = true
    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The title feature has to be requested before the dialog's content is set, which happens
        // after this method returns the view.
        if (dialog != null) {
            dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        }

        val view = inflater.inflate(R.layout.dialog_show_qrpayment, container, false)

        dialogView = view
        // It is inflated against the same container but not attached, so it holds its own copies
        // of the ids looked up below.
        saveView = inflater.inflate(R.layout.save_qrpayment, container, false)


        qrImage = view.findViewById(R.id.qr_image)
        promptPayLogo = view.findViewById(R.id.qr_promptpay_logo)
        qrProgress = view.findViewById(R.id.qr_progress)
        accountNameView = view.findViewById(R.id.bank_account_name)
        accountIdView = view.findViewById(R.id.bank_account_id)
        totalValueView = view.findViewById(R.id.total_value)
        expireView = view.findViewById(R.id.bank_qr_expire)

        saveExpireView = saveView?.findViewById(R.id.bank_qr_expire)
        saveQrImage=saveView?.findViewById(R.id.qr_image)
        saveAccountNameView=saveView?.findViewById(R.id.bank_account_name)
        saveAccountIdView=saveView?.findViewById(R.id.bank_account_id)
        saveTotalValueView=saveView?.findViewById(R.id.total_value)

        saveButton = view.findViewById(R.id.save_qr)
        // Clicks run saveQrImage, which reads dialogView, saveView and cardId from this fragment.
        saveButton?.setOnClickListener { saveQrImage(this, it) }
        val laterButton: Button = view.findViewById<View>(R.id.later) as Button
        // DEFAULT_TYPE makes ButtonClickListener cast its owner to this class and dismiss it.
        laterButton.setOnClickListener( ButtonClickListener(this,DEFAULT_TYPE))

        // Reads back the keys written in onSaveInstanceState, so the names must match exactly.
        // Missing keys fall back to an empty string, 0 or false, which the checks below treat as
        // unset.
        if (savedInstanceState != null) {
            accountName = savedInstanceState.getString("AccountName", "")
            expireTime = savedInstanceState.getLong("BankQrExpire", 0)
            accountId= savedInstanceState.getString("AccountId", "")
            qrData= savedInstanceState.getString("QR", "")
            totalValue= savedInstanceState.getString("TotalValue", "")
            mIsShowing = savedInstanceState.getBoolean("mIsShowing", false)
            cardId=savedInstanceState.getString("cardId","")
        }



        // Replays the cached values onto the fresh views, since setters called before this point
        // only updated the fields.
        if (expireTime==0L) {

            expireView?.setVisibility(View.GONE)
            saveExpireView?.setVisibility(View.GONE)

        } else {
            expireView?.setVisibility(View.VISIBLE)
            expireView?.text = getString(R.string.valid_until,AppUtils.formatDate(expireTime,Locale.getDefault()))
            saveExpireView?.setVisibility(View.VISIBLE)
            saveExpireView?.text = getString(R.string.valid_until,AppUtils.formatDate(expireTime,Locale.getDefault()))


        }
        if (accountName.isNotEmpty()) {

            accountNameView?.text = accountName
            saveAccountNameView?.text= accountName

        }

        if (accountId.isNotEmpty()) {

            accountIdView?.setText(accountId)
            saveAccountIdView?.setText(accountId)

        }


        // A restored or pre-set payload is redrawn into both trees. With none, the progress view
        // shows and saving stays disabled until setQrData supplies one.
        if (qrData.isNotEmpty()) {
            qrImage?.setImageBitmap(QrCodeGenerator.generate(qrData,800))
            promptPayLogo?.visibility=View.VISIBLE
            qrProgress?.visibility=View.GONE
            saveButton?.isEnabled=true
            saveQrImage?.setImageBitmap(QrCodeGenerator.generate(qrData,800))
        }
        else {
            promptPayLogo?.visibility=View.GONE
            qrProgress?.visibility=View.VISIBLE
            saveButton?.isEnabled=false
        }

        if (totalValue.isNotEmpty()) {
            totalValueView?.text =totalValue

            saveTotalValueView?.text= totalValue

        }

        return view
    }


    override fun onDestroyView() {
        val dialog = dialog
        // With a retained instance the view is torn down on recreation. Clearing the dismiss
        // message keeps that teardown from reporting a dismiss.
        if (dialog != null && retainInstance) dialog.setDismissMessage(null)
        super.onDestroyView()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // This is the only place mIsShowing goes back to false, whichever way the dialog was
        // closed.
        mIsShowing = false
    }


    override fun onRequestPermissionsResult(requestCode: Int, permissions:   Array<out String>, grantResults: IntArray ){
        // 1247 is the code saveQrImage passes to requestPermissions. On grant the save dialog
        // opens, with null where saveQrImage passes dialogView. On denial, or on a cancelled
        // request with empty grantResults, a toast explains the permission.
        if (requestCode== 1247) {
            if (grantResults.isNotEmpty() && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
                AppUtils.showSaveDialog(context,null,saveView,getString(R.string.savereceipt),cardId,getString(R.string.save_qr))
            }
            else {
                AppUtils.showToast("For save image please enable storage permission", context)
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("AccountName", accountName)
        outState.putString("cardId", cardId)
        outState.putLong("BankQrExpire", expireTime)
        outState.putString("AccountId", accountId)
        outState.putString("QR", qrData)
        outState.putString("TotalValue", totalValue)
        outState.putBoolean("mIsShowing", mIsShowing)
        super.onSaveInstanceState(outState)
    }

    override fun onStart() {
        super.onStart()
        // safety check
        if (dialog != null && dialog!!.window != null) {
            // Forces full width and content height every time the dialog starts.
            dialog!!.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Applies the same sizing as onStart, then a transparent window background so only the
        // layout's own drawing shows.
        if (dialog != null && dialog!!.window != null) {
            dialog!!.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        if (dialog != null && dialog!!.window != null) {
            dialog!!.window!!.setBackgroundDrawableResource(R.color.transparent)
        }
        setStyle(STYLE_NO_INPUT, android.R.style.Theme)
    }

    override fun show(manager: FragmentManager, tag: String?) {
        super.show(manager, tag)
        // The flag is set once the show transaction is posted, which commits asynchronously, so
        // the dialog may not be visible yet when it is read.
        mIsShowing = true
    }


    companion object {
        /**
         * This is the type code that ButtonClickListener maps to dismissing this dialog.
         */
        const val DEFAULT_TYPE = 0


        fun saveQrImage(fragment:PaymentQrDialogFragment, view:View) {
            // There are three outcomes. If the permission is already granted, the save dialog
            // opens directly. If a rationale is due, only a snackbar is shown and nothing is
            // requested. Otherwise the permission is requested, and the answer arrives in
            // onRequestPermissionsResult under code 1247.
            if((fragment.context!=null) && (fragment.context!!.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) == PackageManager.PERMISSION_GRANTED) {

                AppUtils.showSaveDialog(fragment.context,fragment.dialogView,fragment.saveView,fragment.getString(R.string.savereceipt),fragment.cardId,fragment.getString(R.string.save_qr))
            }
            else if(fragment.shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                AppUtils.showSnackbar(fragment.dialogView,"For save image please enable storage permission",fragment.context)
            }
            else {
                fragment.requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 1247)
            }
        }

    }

}
