/*
 * Builds the profile screen, asks for confirmation before signing out, and redraws the order rows
 * whenever the activity-scoped OrderHistoryViewmodel publishes a list. onCreateView inflates the
 * layout, wires the logout dialog and subscribes showOrders under the view's lifecycle, so updates
 * stop when the view goes away. showOrders rebuilds every row on each update and treats a null
 * list as a failed load.
 */
package app.feed;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;

import com.synera.cards.client.models.CartUpdateResponse;
import com.synera.cards.client.models.OrderHistoryViewmodel;
import com.synera.cards.shwepalin.R;

import java.util.List;

import app.adapter.OrderAdapter;
import app.support.AppUtils;

/**
 * The account page of the shop: the account's orders at the card, from the host's
 * OrderHistoryViewmodel, and signing out (LogoutClickListener, after a confirmation). A tap on an
 * order tells the host, which must be an OrderAdapter.OrderClickListener.
 */
public class ProfileFragment extends AnalyticsFragment {

    /**
     * Set from getActivity in onCreateView, before the logout button can be tapped; the
     * confirmation dialog is built on it.
     */
    Context context;
    private LinearLayout orderList;
    private TextView emptyText;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_profile, container, false);
        orderList = rootView.findViewById(R.id.order_list);
        emptyText = rootView.findViewById(R.id.empty);
        context = getActivity();
        rootView.findViewById(R.id.profile_logout).setOnClickListener(v -> new AlertDialog.Builder(context)
                .setMessage(R.string.logout_confirm)
                .setPositiveButton(R.string.logout, new LogoutClickListener(this))
                .setNegativeButton(R.string.cancel, null)
                .show());

        // Scoped to the activity, so the loaded orders outlive this fragment's view and come from
        // the same view model the host uses.
        OrderHistoryViewmodel viewModel = new ViewModelProvider(requireActivity()).get(OrderHistoryViewmodel.class);
        viewModel.getOrders().observe(getViewLifecycleOwner(), this::showOrders);
        return rootView;
    }

    private void showOrders(List<CartUpdateResponse> orders) {
        // Every update starts from an empty list, so a repeated emission never appends duplicate
        // rows.
        orderList.removeAllViews();
        // Null (load failed) and empty both show the placeholder; only its text differs below.
        emptyText.setVisibility(orders == null || orders.isEmpty() ? View.VISIBLE : View.GONE);
        if (orders == null) {
            emptyText.setText(R.string.MSG_NETWORK_ERROR);
            return;
        }
        emptyText.setText(R.string.no_orders);
        LayoutInflater inflater = getLayoutInflater();
        for (final CartUpdateResponse order : orders) {
            // The total shown adds the shipment fee when one is set, e.g. 100 with a fee of 5
            // shows 105 in the order's currency; a null fee counts as 0.
            View row = inflater.inflate(R.layout.item_my_order, orderList, false);
            ((TextView) row.findViewById(R.id.order_title)).setText(getString(R.string.order_id, order.id));
            ((TextView) row.findViewById(R.id.order_status)).setText(order.status_name);
            ((TextView) row.findViewById(R.id.order_total)).setText(AppUtils.formatPrice(getContext(),
                    order.total_price + (order.shipment_fee == null ? 0 : order.shipment_fee.floatValue()), order.currency));
            // The cast requires the host activity to implement OrderAdapter.OrderClickListener;
            // otherwise the tap throws ClassCastException.
            row.setOnClickListener(v -> ((OrderAdapter.OrderClickListener) requireActivity()).onOrderClicked(order.id));
            orderList.addView(row);
        }
    }
}
