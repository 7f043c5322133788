/*
 * Shows the cart held by the shared OrderNGViewmodel singleton. onCreateView wires the views and
 * registers four LiveData observers bound to the view lifecycle: they rebuild the item list or the
 * empty state, format the total, show a retry snackbar on errors, and show an alert for a checkout
 * result. The fragment is passed to CartAdapter as its CartView, and those methods forward item
 * changes and the note to the view model. The ScrollEdgeDecoration callbacks reveal the note
 * editor in onLeaveEnd and hide it in onReachEnd. The pay button swaps in PaymentFragment.
 * onAttach must run with a CheckoutActivity host before onCreateView, because the view setup casts
 * and uses that activity.
 */
package app.feed;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.synera.cards.client.CheckoutActivity;
import com.synera.cards.client.models.OrderNGViewmodel;
import com.synera.cards.client.models.PaymentMethod;
import com.synera.cards.client.models.ResultResponse;
import com.synera.cards.client.models.ShipmentMethod;
import com.synera.cards.client.view.ScrollEdgeDecoration;
import com.synera.cards.shwepalin.R;

import java.util.List;

import app.adapter.CartAdapter;
import app.cart.CartView;
import app.support.AppUtils;

/**
 * Cart screen: lists the order items, keeps the order note and shows the total price.
 */
public class CheckoutFragment extends BaseFragment implements CartView, View.OnClickListener, ScrollEdgeDecoration.ScrollEdgeListener {
    /**
     * Most recent retry snackbar from ErrorObserver, or null before any error. Delete, decrement
     * and max-error handling dismiss it so a stale network message does not stay over the changed
     * cart.
     */
    private Snackbar snackbar = null;
    Button payButton;
    CheckoutActivity activity;
    CartView cartView;
    OrderNGViewmodel viewModel;
    TextView totalPrice;
    CartAdapter adapter;
    RecyclerView recyclerView;
    ScrollEdgeDecoration.ScrollEdgeListener itemActions;
    TextView emptyView;
    View noteLayout;
    EditText noteView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException unless the host is a CheckoutActivity; onClick, the title
        // setup in onCreateView and the observers all use this reference.
        activity = (CheckoutActivity) context;
    }

    @Override
    public void onClick(View v) {
        // Only the pay button is registered here; it replaces the content container with
        // PaymentFragment and adds the swap to the back stack, so Back returns to the cart.
        switch (v.getId()) {
            case R.id.paynow:
                if (activity != null)
                    activity.getSupportFragmentManager().beginTransaction().replace(R.id.content, new PaymentFragment()).addToBackStack(null).commit();
                break;
            default:
                break;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.content_checkout, container, false);
        // The fragment itself receives the scroll edge callbacks and, through cartView below, the
        // adapter's cart callbacks.
        itemActions = this;
        recyclerView = rootView.findViewById(R.id.list);
        noteLayout = rootView.findViewById(R.id.note_layout);
        // Stays hidden until onLeaveEnd reveals it.
        noteLayout.setVisibility(View.GONE);
        emptyView = rootView.findViewById(R.id.empty);
        noteView = rootView.findViewById(R.id.note_view);
        noteView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Don't need
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // viewModel is assigned further down, so edits before then are dropped; the
                // setText call after assignment writes the stored note back unchanged.
                if (viewModel != null) {
                    viewModel.setCurrentNote(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Don't need
            }
        });
        AppCompatActivity activity = (AppCompatActivity) this.activity;
        String title = getString(R.string.cart_title);
        activity.getSupportActionBar().setTitle(title);

        payButton = rootView.findViewById(R.id.paynow);
        payButton.setOnClickListener(this);
        totalPrice = rootView.findViewById(R.id.total_price);

        cartView = this;

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());
        ((LinearLayoutManager) layoutManager).setAutoMeasureEnabled(true);

        recyclerView.setLayoutManager(layoutManager);

        // Shared singleton: the cart, note and pending results outlive this view, and LiveData
        // re-delivers their latest values to the observers below when the view is recreated.
        viewModel = OrderNGViewmodel.getInstance();
        noteView.setText(viewModel.getCurrentNote());

        // Create the observer which updates the UI.
        final Observer<List> orderDataObserver = new Observer<List>() {
            @Override
            public void onChanged(@Nullable List ordersDatum) {
                // A non-empty list builds a fresh adapter and enables paying; a null or empty list
                // shows the "No items" text and disables the pay button.
                if (ordersDatum != null && ordersDatum.size() > 0) {
                    emptyView.setVisibility(View.GONE);
                    adapter = new CartAdapter(CheckoutFragment.this.activity, ordersDatum, cartView);
                    recyclerView.addItemDecoration(new ScrollEdgeDecoration(itemActions));
                    payButton.setEnabled(true);
                    recyclerView.setVisibility(View.VISIBLE);
                    recyclerView.setAdapter(adapter);
                } else {
                    recyclerView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                    emptyView.setText("No items");
                    payButton.setEnabled(false);
                }
            }
        };
        // Observers are tied to this view's lifecycle and receive updates only while it is at
        // least started.
        viewModel.getOrdersData().observe(getViewLifecycleOwner(), orderDataObserver);

        // Create the observer which updates the UI.
        final Observer<ResultResponse> errorObserver = new ErrorObserver(this);
        // Registered against the view lifecycle like the others, so an error set while the view is
        // stopped is delivered when it starts again.
        viewModel.getError().observe(getViewLifecycleOwner(), errorObserver);

        // Create the observer which updates the UI.
        final Observer<Float> allPriceObserver = new Observer<Float>() {
            @Override
            public void onChanged(@Nullable Float price) {
                totalPrice.setText(getString(R.string.total_price, AppUtils.formatPrice(CheckoutFragment.this.activity, price, viewModel.getUnit())));
            }
        };
        viewModel.getOrderAllPrice().observe(getViewLifecycleOwner(), allPriceObserver);

        final Observer<Bundle> resultObserver = new ResultObserver(this);

        viewModel.getResult().observe(getViewLifecycleOwner(), resultObserver);

        return rootView;
    }

    @Override
    public void onCheckoutDone() {

    }

    @Override
    public void onCartCleared() {

    }

    @Override
    public void addItem(String itemID, int qty) {
        // Forwards to the view model without touching the snackbar, unlike delete, decrement and
        // the max error.
        viewModel.addItemNumber(itemID, qty);
    }

    @Override
    public void deleteItem(String itemID) {
        if (snackbar != null)
            snackbar.dismiss();
        viewModel.deleteItem(itemID);
    }

    @Override
    public void minItem(String itemID) {
        if (snackbar != null)
            snackbar.dismiss();
        viewModel.minItem(itemID);
    }

    @Override
    public void showMaxItemError(String maxError) {
        if (snackbar != null)
            snackbar.dismiss();
        // The message goes to the view model's maxItem rather than being shown here.
        viewModel.maxItem(maxError);
    }

    @Override
    public PaymentMethod getPaymentMethod() {
        // Each getter returns null while viewModel is still unset, that is before onCreateView has
        // run; getNote returns an empty string instead.
        if (viewModel != null) {
            return viewModel.getCurrentPaymentmethod();
        }
        return null;
    }

    @Override
    public ShipmentMethod getShipmentMethod() {
        if (viewModel != null) {
            return viewModel.getCurrentShipmentMethod();
        }
        return null;
    }

    @Override
    public String getCurrency() {
        if (viewModel != null) {
            return viewModel.getCurrency();
        }
        return null;
    }

    @Override
    public void setNote(String note) {
        if (viewModel != null) {
            viewModel.setCurrentNote(note);
        }
    }

    @Override
    public void onLeaveEnd() {
        // Reloads the stored note before revealing the editor, so text set through setNote
        // appears; the visibility check makes repeated calls no-ops.
        if (noteLayout.getVisibility() == View.GONE) {
            noteView.setText(viewModel.getCurrentNote());
            noteLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onReachEnd() {
        // Tells the adapter first, then hides the editor; if the editor is already hidden nothing
        // happens, and a null adapter (no items yet) is skipped.
        if (noteLayout.getVisibility() == View.VISIBLE) {
            if (adapter != null)
                adapter.onNoteHidden();
            noteLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public String getNote() {
        if (viewModel != null) {
            return viewModel.getCurrentNote();
        }
        return "";
    }

    /**
     * Any non-null result except codes -2 and 201 shows a network-error snackbar with RETRY, for
     * example code 500. The error is then reset so LiveData does not re-deliver it when the
     * observer becomes active again.
     */
    class ErrorObserver implements Observer<ResultResponse> {
        final CheckoutFragment fragment;

        ErrorObserver(CheckoutFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onChanged(@Nullable ResultResponse result) {
            if (result != null) {
                if (result.code != -2 && result.code != 201) {
                    View view = getActivity().findViewById(android.R.id.content);
                    String text = getString(R.string.MSG_NETWORK_ERROR);
                    getContext();
                    String actionText = "RETRY";
                    // The listener gets this observer so it can reach the fragment's view model
                    // when RETRY is tapped.
                    snackbar = AppUtils.showSnackbar(view, text, actionText, new RetryClickListener(this));
                    viewModel.resetError();
                }
            }
        }
    }

    /**
     * Reads status and msg from the bundle, and a missing status counts as false. Success shows a
     * fixed message whose OK button ends the activity with RESULT_OK; failure shows msg. Either
     * way the result is reset so it is shown only once.
     */
    class ResultObserver implements Observer<Bundle> {
        final CheckoutFragment fragment;

        ResultObserver(CheckoutFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onChanged(@Nullable Bundle result) {
            if (result != null) {
                boolean status = result.getBoolean("status");
                String msg = result.getString("msg");
                int err_code = result.getInt("code");
                String transId = result.getString("transaction_id");
                if (status) {
                    String msgResult = "Used credits successfully.";
                    AppUtils.showAlert(msgResult, activity, new DialogOkListener(ResultObserver.this));
                } else {
                    AppUtils.showAlert(msg, activity);
                }
                viewModel.resetResult();
            }
        }
    }

    @Override
    public void onPause() {
        // Clearing a pending error before pausing keeps an old network error from reappearing as a
        // snackbar when the view starts again.
        if (viewModel != null) {
            viewModel.resetError();
        }
        super.onPause();
    }
}
