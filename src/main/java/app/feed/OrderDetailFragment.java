/*
 * Shows one order's details from the shared OrderHistoryViewmodel and drives its payment flows.
 * onCreateView binds views, wires the buttons and subscribes three observers: order details fill
 * the status, item rows, tracking, payment and shipment sections, a successful reorder opens
 * checkout, and errors show a retry snackbar. The QR payment popup is built by showPaymentPopup,
 * which schedules a timed reload through scheduleReload when the payment has an expiry, and each
 * successful order update refreshes a popup that is still open. Whether the popup was open is
 * saved in onSaveInstanceState and restored into dialogShown, so a later order update can reopen
 * it. onAttach must run before the details observer fires, since row building uses the inflater
 * and uuid it caches.
 */
package app.feed;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;

import com.synera.cards.client.CheckoutActivity;
import com.synera.cards.client.LinePayActivity;
import com.synera.cards.client.OrderHistoryActivity;
import com.synera.cards.client.models.CartUpdateResponse;
import com.synera.cards.client.models.Order;
import com.synera.cards.client.models.OrderHistoryViewmodel;
import com.synera.cards.client.models.OrderNGViewmodel;
import com.synera.cards.client.models.PaymentMethod;
import com.synera.cards.client.models.ResultResponse;
import com.synera.cards.client.models.ShipmentMethod;
import com.synera.cards.client.newhome.HelpdeskList;
import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.shwepalin.R;

import java.util.Timer;
import java.util.TimerTask;

import app.support.ApiClient;
import app.support.ApiConfig;
import app.support.AppUtils;
import app.support.ImageLoader;

public class OrderDetailFragment extends BaseFragment implements View.OnClickListener {
    TextView statusRemark;
    TextView orderTitle;
    View progressView;
    TextView orderTime;
    ImageView orderIcon;
    View reorderGroup;
    Button reorderButton;
    TextView paymentInfo;
    TextView paymentRemark;
    TextView shipmentInfo;
    TextView shipmentRemark;
    TextView shipmentFee;
    TextView trackingLabel;
    TextView trackingInfo;
    TextView totalPrice;
    TextView subtotalPrice;
    TextView deliveryPrice;
    TextView subtotalLabel;
    TextView deliveryLabel;
    LinearLayout historyList;
    TextView orderNote;
    TextView orderAddress;
    TextView orderStatus;
    View receiveSendButton;
    View linePaymentGroup;
    View qrPaymentButton;
    View linePayButton;
    View supportButton;
    ImageView thaiQrImage;
    View thaiQrTransferGroup;
    LayoutInflater layoutInflater;
    /**
     * Device id from ApiClient, set in onAttach and put into every item image URL.
     */
    String uuid;
    /**
     * Current QR popup; replaced by a new instance each time showPaymentPopup runs, and checked
     * with isShowing before each refresh or dismiss.
     */
    PaymentQrDialogFragment popupInfo;

    View rootView;

    /**
     * At most one pending reload: scheduleReload cancels this timer before creating a new one.
     */
    Timer reloadTimer;

    OrderHistoryViewmodel orderViewModel;

    /**
     * Filled as image path, token, uuid, e.g. "img/a.png", "T", "U" gives baseUrl +
     * "img/a.png?token=T&uuid=U".
     */
    String imageUrlFormat = ApiConfig.baseUrl +"%s?token=%s&uuid=%s";
    /**
     * Set from the last successful order response; used by the reorder button and as the helpdesk
     * subject.
     */
    String orderNumber = "";

    /**
     * Payment expiry read from the payment's values; compared with the current time in seconds by
     * scheduleReload, and 0 or less means no expiry.
     */
    long reloadAtMillis = 0;

    /**
     * When true, the next successful update with a transfer payment that has account fields
     * reopens the QR popup, then clears the flag.
     */
    boolean dialogShown = false;
    /**
     * Lets other code ask for the QR popup to be reopened on the next qualifying order update.
     */
    public void markDialogShown() {
        dialogShown = true;
    }
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_order_detail, container, false);
        rootView = view;

        // have to dismiss in case we have old popup but not detroyed.
        if(savedInstanceState != null) {

            // Looks up the popup by the same "popup_info" tag that showPaymentPopup uses when
            // showing it.
            Fragment dialog = getFragmentManager().findFragmentByTag("popup_info");
            if (dialog != null) {
                PaymentQrDialogFragment df = (PaymentQrDialogFragment) dialog;
                df.dismiss();
            }
            // Restores whether the popup was open, as written by onSaveInstanceState; the details
            // observer reopens it rather than keeping the old instance.
            dialogShown = savedInstanceState.getBoolean("showDialog", false);
        }

        // define views
        statusRemark = view.findViewById(R.id.status_remark);
        orderTitle = view.findViewById(R.id.order_title);
        progressView = view.findViewById(R.id.progress);
        orderTime = view.findViewById(R.id.order_time);
        orderIcon = view.findViewById(R.id.order_icon);
        reorderGroup = view.findViewById(R.id.payment_reorder_group);
        reorderButton = view.findViewById(R.id.payment_reorder_button);
        paymentInfo = view.findViewById(R.id.payment_info);
        paymentRemark = view.findViewById(R.id.payment_remark);
        shipmentInfo = view.findViewById(R.id.shipment_info);
        shipmentRemark = view.findViewById(R.id.shipment_remark);
        shipmentFee = view.findViewById(R.id.shipment_fee);
        trackingLabel = view.findViewById(R.id.tracking_label);
        trackingInfo = view.findViewById(R.id.tracking_info);
        totalPrice = view.findViewById(R.id.total_price);
        subtotalPrice = view.findViewById(R.id.subtotal_price);
        deliveryPrice = view.findViewById(R.id.delivery_price);
        subtotalLabel = view.findViewById(R.id.subtotal_label);
        deliveryLabel = view.findViewById(R.id.delivery_label);
        historyList = view.findViewById(R.id.history_list);
        orderNote = view.findViewById(R.id.order_note);
        orderAddress = view.findViewById(R.id.order_address);
        orderStatus = view.findViewById(R.id.order_status);
        receiveSendButton = view.findViewById(R.id.payment_receive_send);
        linePaymentGroup = view.findViewById(R.id.line_payment);
        qrPaymentButton = view.findViewById(R.id.qr_payment_button);
        linePayButton = view.findViewById(R.id.line_payment_button);
        thaiQrImage = view.findViewById(R.id.payment_thaiqr);
        thaiQrTransferGroup = view.findViewById(R.id.payment_thaiqr_tran);

        receiveSendButton.setOnClickListener(this);
        supportButton = view.findViewById(R.id.appCompatButton);
        supportButton.setOnClickListener(this);

        qrPaymentButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks for a fresh order and builds the popup at once from the order details
                // already held in the view model.
                orderViewModel.reloadOrder(getContext(), "true");
                showPaymentPopup(OrderDetailFragment.this);
            }
        });

        linePayButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hands the current order details to OrderNGViewmodel before the LinePay screen
                // starts; the result comes back to onActivityResult under request code 2327.
                OrderNGViewmodel.getInstance().setCurrentSuccessResponse(orderViewModel.getOrderDetails().getValue());
                Intent intent = new Intent(getActivity(), LinePayActivity.class);
                intent.putExtra("ARG_ORDERID", orderViewModel.OrderID);
                startActivityForResult(intent, 2327);
            }
        });
        // The click listeners above read orderViewModel only when tapped, so assigning it here,
        // after they are set, is enough; the observers below need it already set.
        orderViewModel = OrderHistoryViewmodel.getInstance();

        orderViewModel.getError().observe(this, new OrderErrorObserver(this));

        // enable support buttons only for online cards that have a helpdesk.
        int valid = 0;
        String cardId = orderViewModel.getCardID();
        ContentResolver cr = getContext().getContentResolver();
        // Only ids starting with "OL" are queried; the id is the LIKE pattern, and the first row's
        // has_helpdesk must be exactly 1, so a missing row or any other value leaves both buttons
        // disabled.
        if(orderViewModel.getCardID().startsWith("OL")) {
            Cursor cursor = cr.query(CardProvider.CARDS_URI, new String[]{"has_helpdesk"},
                    "card_id LIKE ?", new String[]{cardId}, "card_id asc limit 1");
            if (cursor != null && cursor.moveToNext()) {
                int hasHelpdesk = cursor.getInt(0);
                valid = (hasHelpdesk == 1) ? 1 : 0;
            }
            if (cursor != null) cursor.close();
        }
        if(valid == 0 ) {
            receiveSendButton.setEnabled(false);
            supportButton.setEnabled(false);
        }

        reorderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(orderViewModel != null)
                    orderViewModel.reorder(getContext(), orderNumber);
            }
        });

        // Only a response with status true acts; a failed reorder leaves the screen as it is.
        orderViewModel.getReorder().observe(this, new Observer() {
            @Override
            public void onChanged(Object o) {
                CartUpdateResponse res = (CartUpdateResponse) o;

                if (res.status) {
                    orderViewModel.resetReorder();

                    Intent intent = new Intent(getContext(), CheckoutActivity.class);
                    intent.putExtra("cardid", orderViewModel.getCardID());
                    intent.putExtra("cardname", "");

                    startActivityForResult(intent, 3478);

                    getActivity().finish();
                }

            }
        });

        // Renders the whole screen on each order-details value. A response with status false
        // changes nothing, so the progress view stays visible.
        orderViewModel.getOrderDetails().observe(this, new Observer() {
            @Override
            public void onChanged(@Nullable final Object response) {

                final CartUpdateResponse res = (CartUpdateResponse) response;

                Log.d("mymy", ";"+res.code);

                if(res.status) {
                    progressView.setVisibility(View.GONE);
                    statusRemark.setText(res.status_remark);
                    orderStatus.setText(res.status_name);

                    // Each known status_cart code gets a fixed text color; any other code falls
                    // back to the accent color.
                    if (res.status_cart.contentEquals("P")) {
                        orderStatus.setTextColor(Color.parseColor("#63a2eb"));
                    } else if (res.status_cart.contentEquals("N")) {
                        orderStatus.setTextColor(Color.parseColor("#fb4a4a"));
                    } else if(res.status_cart.contentEquals("C")) {
                        orderStatus.setTextColor(Color.parseColor("#42b88e"));
                    } else if(res.status_cart.contentEquals("R")) {
                        orderStatus.setTextColor(Color.parseColor("#F5a623"));
                    } else if(res.status_cart.contentEquals("I")) {
                        orderStatus.setTextColor(Color.parseColor("#9b9b9b"));
                    } else {
                        orderStatus.setTextColor(ResourcesCompat.getColor(orderStatus.getResources(), R.color.accent, null));
                    }

                    orderNumber = res.id;

                    // check reorder
                    if(res.status_cart.contentEquals("C")) {
                        statusRemark.setVisibility(View.GONE);
                        reorderGroup.setVisibility(View.VISIBLE);
                    } else {
                        statusRemark.setVisibility(View.VISIBLE);
                        reorderGroup.setVisibility(View.GONE);
                    }

                    orderTitle.setText("Order ID:" + res.id);
                    orderTime.setText(AppUtils.formatTime((int) res.updated, AppUtils.getDateFormat(getContext())));

                    PaymentMethod selectedPayment = null;
                    // Integer.valueOf throws if payment_method is not a decimal integer. The loop
                    // keeps the last method whose id matches, e.g. "3" picks the method with id 3,
                    // and leaves null when none matches.
                    int payment_id = Integer.valueOf(res.payment_method);
                    for (PaymentMethod m : res.paymentMethods) {
                        if (m.id == payment_id)
                            selectedPayment = m;
                    }

                    ShipmentMethod selectedShipment = null;
                    int shipment_method = Integer.valueOf(res.shipment_method);
                    for (ShipmentMethod m : res.shipmentMethods) {
                        if (m.id == shipment_method)
                            selectedShipment = m;
                    }

                    // create order history
                    historyList.removeAllViews();

                    // Takes the first order's image URL for the header icon; with no orders it
                    // stays null and null is passed to the loader.
                    String iconUrl = null;
                    int linenum = 0;

                    for (Order o : res.orders) {
                        View newView = layoutInflater.inflate(R.layout.item_order_history, historyList, false);

                        ImageView iv = newView.findViewById(R.id.imageview);
                        TextView tv_name = newView.findViewById(R.id.title);
                        TextView tv_detail = newView.findViewById(R.id.detail);
                        TextView tv_price = newView.findViewById(R.id.total_price);
                        TextView tv_count = newView.findViewById(R.id.total_number);
                        View line = newView.findViewById(R.id.line);

                        tv_name.setText(o.product_name);
                        // The separator line is hidden on the first row only.
                        if(linenum == 0) {
                            line.setVisibility(View.GONE);
                        } else {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (o.description.isEmpty()) {
                            tv_detail.setVisibility(View.GONE);
                        } else {
                            tv_detail.setText(o.description);
                            tv_detail.setVisibility(View.VISIBLE);
                        }

                        tv_count.setText(String.format("x%d", o.numorder));
                        tv_price.setText(AppUtils.formatPrice(getContext(), o.product_price, o.currency));

                        String loadUrl = String.format(imageUrlFormat, o.image, ApiClient.getToken(getContext()), uuid);

                        if(iconUrl == null)
                            iconUrl = loadUrl;

                        ImageLoader.with(getContext())
                                .load(loadUrl)
                                .placeholder(R.drawable.post_load_icon)
                                .into(iv);

                        historyList.addView(newView);
                        ++linenum;
                    }

                    // load icon
                    ImageLoader.with(getContext())
                            .load(iconUrl)
                            .placeholder(R.drawable.post_load_icon)
                            .into(orderIcon);

                    // Tracking is shown only for a non-empty number, and made clickable only when
                    // a URL is present. The listener is cleared otherwise so a URL from an earlier
                    // update is not kept, and the tag holds the URL read at click time.
                    if (res.tracking_number != null && !res.tracking_number.isEmpty()) {
                        trackingInfo.setText(res.tracking_number);
                        trackingLabel.setVisibility(View.VISIBLE);
                        trackingInfo.setVisibility(View.VISIBLE);
                        if (res.tracking_url!= null && !res.tracking_url.isEmpty()) {
                            trackingInfo.setTag(res.tracking_url);
                            trackingInfo.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    AppUtils.openURLEvent(OrderDetailFragment.this.getContext(), (String) trackingInfo.getTag());
                                }
                            });
                        } else {
                            trackingInfo.setOnClickListener(null);
                        }
                    } else {
                        trackingLabel.setVisibility(View.GONE);
                        trackingInfo.setVisibility(View.GONE);
                    }

                    // The payment branches are tried in order: paid or completed ("C" or "P")
                    // hides every payment control and dismisses the popup; a transfer with
                    // non-empty values at index 1 and 2 shows the QR controls; "line" shows the
                    // LinePay button; anything else hides all of them. With no matching payment
                    // method, the payment section is left unchanged.
                    if (selectedPayment != null) {
                        paymentInfo.setText(selectedPayment.name);

                        if (res.status_cart.contentEquals("C") || res.status_cart.contentEquals("P")) {
                            // if paid / completed
                            if (popupInfo != null && popupInfo.isShowing()) {
                                popupInfo.dismiss();
                            }

                            linePayButton.setVisibility(View.GONE);

                            linePaymentGroup.setVisibility(View.GONE);
                            qrPaymentButton.setVisibility(View.GONE);
                            thaiQrImage.setVisibility(View.GONE);
                            thaiQrTransferGroup.setVisibility(View.GONE);
                            dialogShown = false;

                        // QR transfer payment
                        } else if (selectedPayment.type.contentEquals("transfer")
                                && selectedPayment.values.get(2).isEmpty() == false
                                && selectedPayment.values.get(1).isEmpty() == false ) {

                            // The reopen happens once, on the first qualifying update after the
                            // flag was set.
                            if(dialogShown) {
                                orderViewModel.reloadOrder(getContext(), "true");
                                showPaymentPopup(OrderDetailFragment.this);
                                dialogShown = false;
                            }

                            linePaymentGroup.setVisibility(View.VISIBLE);
                            linePayButton.setVisibility(View.GONE);

                            qrPaymentButton.setVisibility(View.VISIBLE);
                            thaiQrImage.setVisibility(View.VISIBLE);
                            thaiQrTransferGroup.setVisibility(View.VISIBLE);


                        } else if (res.status_cart.contentEquals("C") == false
                                 && res.status_cart.contentEquals("P") == false
                                && selectedPayment.type.contentEquals("line")) {
                            linePaymentGroup.setVisibility(View.VISIBLE);
                            linePayButton.setVisibility(View.VISIBLE);

                            qrPaymentButton.setVisibility(View.GONE);
                            thaiQrImage.setVisibility(View.GONE);
                            thaiQrTransferGroup.setVisibility(View.GONE);

                        } else {
                            if (popupInfo != null && popupInfo.isShowing()) {
                                popupInfo.dismiss();
                            }

                            dialogShown = false;

                            linePayButton.setVisibility(View.GONE);

                            linePaymentGroup.setVisibility(View.GONE);
                            qrPaymentButton.setVisibility(View.GONE);
                            thaiQrImage.setVisibility(View.GONE);
                            thaiQrTransferGroup.setVisibility(View.GONE);
                        }

                        // A remark that is null, empty or the literal text "null" is shown as "-".
                        if (selectedPayment.remark != null && !selectedPayment.remark.isEmpty() && selectedPayment.remark.contentEquals("null") == false) {
                            paymentRemark.setText(selectedPayment.remark);
                        } else {
                            paymentRemark.setText("-");
                        }
                    }

                    // The shipping fee comes from the selected shipment only when its remark is
                    // present, and res.shipment_fee overrides it when non-null. E.g. shipment fee
                    // 50 and shipment_fee 40 with total_price 200 shows delivery 40 and total 240.
                    float sf = 0;
                    if (selectedShipment != null) {
                        shipmentInfo.setText(selectedShipment.name);
                        if (selectedShipment.remark != null && !selectedShipment.remark.isEmpty() && selectedShipment.remark.contentEquals("null") == false) {
                            shipmentRemark.setText(selectedShipment.remark);
                            sf = (float) selectedShipment.fee;
                        } else {
                            shipmentRemark.setText("-");
                        }
                    }

                    if (res.shipment_fee != null)
                        sf = res.shipment_fee.floatValue();

                    // Final copy of the fee used for the popup total below.
                    final float fee = sf;
                    totalPrice.setText(AppUtils.formatPrice(getContext(), res.total_price + sf, res.currency));

                    subtotalPrice.setVisibility(View.VISIBLE);
                    deliveryPrice.setVisibility(View.VISIBLE);
                    subtotalLabel.setVisibility(View.VISIBLE);
                    deliveryLabel.setVisibility(View.VISIBLE);
                    shipmentFee.setVisibility(View.VISIBLE);
                    subtotalPrice.setText(AppUtils.formatPrice(getContext(), res.total_price, res.currency));
                    deliveryPrice.setText(AppUtils.formatPrice(getContext(), sf, res.currency));
                    shipmentFee.setText(getString(R.string.delivery_fee_format, AppUtils.formatAmount(getContext(), sf, res.currency)));

                    // update popup
                    if (popupInfo != null && popupInfo.isShowing()) {
                        popupInfo.setAccountName(selectedPayment.values.get(1));
                        popupInfo.setExpireTime(selectedPayment.values.get(4));
                        popupInfo.setTotalValue(AppUtils.formatPrice(getContext(), (res.total_price + fee), "THB"));
                        popupInfo.setCardId(orderViewModel.getCardID());
                        popupInfo.setAccountId(selectedPayment.values.get(2));
                        popupInfo.setQrData(selectedPayment.values.get(3));
                        scheduleReload();
                    }

                    // The note follows the same rule as the remarks: null, "null" or empty shows
                    // "-".
                    if(res.noted != null && res.noted.contentEquals("null") == false && res.noted.isEmpty() == false) {
                        orderNote.setText(res.noted);
                    } else {
                        orderNote.setText("-");
                    }
                    orderAddress.setText(res.shipment_address);

                }

            }
        });

        return view;
    }

    // reloads the order once the payment expiry time (in seconds) has passed
    private void scheduleReload() {
        // Cancelling first drops any reload still pending from an earlier call.
        if(reloadTimer != null)
            reloadTimer.cancel();
        reloadTimer = new Timer();
        // reloadAtMillis is in seconds while currentTimeMillis is divided down to seconds. E.g. an
        // expiry of 1000 at 990000 ms gives (1000 - 990) * 1000 = 10000 ms.
        long delayInMillis = ((reloadAtMillis - System.currentTimeMillis() / 1000)) * 1000;
        // With no expiry set, the delay becomes 999999 ms.
        if(reloadAtMillis <= 0L)
            delayInMillis = 999999;
        // If the expiry is less than a second away or already past, the order is reloaded once at
        // once instead of on a timer, and the expiry is forgotten so that its update waits again.
        if(delayInMillis < 1000) {
            reloadAtMillis = 0L;
            orderViewModel.reloadOrder(getContext(), "true");
        } else {
            // The task runs on the Timer's own background thread, not on the main thread.
            reloadTimer.schedule(new TimerTask() {

                @Override
                public void run() {
                    if (orderViewModel != null)
                        orderViewModel.reloadOrder(getContext(), "true");
                }
            }, delayInMillis);
        }
    }

    /**
     * Shows the error message in a snackbar with a RETRY action for any non-null result whose code
     * is not -2, then resets the error.
     */
    class OrderErrorObserver implements Observer {
        final OrderDetailFragment fragment;
        OrderErrorObserver(OrderDetailFragment fragment) {
            this.fragment = fragment;
        }
        @Override
        public void onChanged(@Nullable final Object result) {
            ResultResponse res = (ResultResponse) result;
            if(res != null && res.code != -2) {
                AppUtils.showSnackbar(rootView, res.msg, "RETRY", new RetryReloadListener(this));
                orderViewModel.resetError();
            }
        }
    }

    /**
     * Requires order details already loaded in the view model. It repeats the details observer's
     * payment and shipment lookup and fee rule, fills a new popup, and shows it under the
     * "popup_info" tag that onCreateView looks up.
     */
    static void showPaymentPopup(OrderDetailFragment fragment) {
        fragment.popupInfo = new PaymentQrDialogFragment();
        CartUpdateResponse res = fragment.orderViewModel.getOrderDetails().getValue();

        PaymentMethod selectedPayment = null;
        int payment_id = Integer.valueOf(res.payment_method);
        for (PaymentMethod m : res.paymentMethods) {
            if (m.id == payment_id)
                selectedPayment = m;
        }

        ShipmentMethod selectedShipment = null;
        int shipment_method = Integer.valueOf(res.shipment_method);
        for (ShipmentMethod m : res.shipmentMethods) {
            if (m.id == shipment_method)
                selectedShipment = m;
        }

        float sf = 0;
        if (selectedShipment != null) {
            // Also writes the shipment name and remark onto the fragment's own views.
            fragment.shipmentInfo.setText(selectedShipment.name);
            if (selectedShipment.remark != null && !selectedShipment.remark.isEmpty() && selectedShipment.remark.contentEquals("null") == false) {
                fragment.shipmentRemark.setText(selectedShipment.remark);
                sf = (float) selectedShipment.fee;
            } else {
                fragment.shipmentRemark.setText("-");
            }
        }

        if (res.shipment_fee != null)
            sf = res.shipment_fee.floatValue();

        fragment.popupInfo.setAccountName(selectedPayment.values.get(1));
        fragment.popupInfo.setExpireTime(selectedPayment.values.get(4));
        fragment.popupInfo.setCardId(fragment.orderViewModel.getCardID());
        // The total is total_price plus the shipping fee, always formatted in THB here.
        fragment.popupInfo.setTotalValue(AppUtils.formatPrice(fragment.getContext(), (res.total_price + sf), "THB"));
        fragment.popupInfo.setAccountId(selectedPayment.values.get(2));
        fragment.popupInfo.setQrData(selectedPayment.values.get(3));
        fragment.popupInfo.show(fragment.getFragmentManager(), "popup_info");
        // Only a non-empty expiry is parsed, with Long.parseLong, and used to schedule a reload; a
        // non-numeric value throws.
        if (selectedPayment.values.get(4).isEmpty() == false) {
            fragment.reloadAtMillis = Long.parseLong(selectedPayment.values.get(4));
            fragment.scheduleReload();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Cached here because the details observer builds item rows and image URLs from these
        // values.
        layoutInflater = getLayoutInflater();
        uuid = ApiClient.getUuid(context);

        if (context instanceof OrderHistoryActivity) {
            ((OrderHistoryActivity) context).setTitle("Order details");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Both results send the same "updateorderstatus" event with the card id; only request code
        // 2327, from the LinePay button, is handled.
        if(requestCode == 2327) {
            if (resultCode == Activity.RESULT_OK) {
                // payment succeeded
                AppUtils.sendEvent(getContext(), "updateorderstatus", orderViewModel.getCardID());
            } else {
                // payment failed
                AppUtils.sendEvent(getContext(), "updateorderstatus", orderViewModel.getCardID());
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(getContext(), HelpdeskList.class);
        String subject = "Order ID:"+orderNumber;
        intent.putExtra("card_id", orderViewModel.getCardID());
        intent.putExtra("initstring", subject);
        getContext().startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Saves whether the popup is open so onCreateView can restore dialogShown after
        // recreation.
        if(popupInfo != null && popupInfo.isShowing()) {
            outState.putBoolean("showDialog", true);
        } else {
            outState.putBoolean("showDialog", false);
        }
        super.onSaveInstanceState(outState);
    }
}
