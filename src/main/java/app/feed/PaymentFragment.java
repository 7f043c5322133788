/*
 * Builds the pay-now form from the shared OrderNGViewmodel. Observers fill two radio groups with
 * the current payment and shipment methods, and every change of choice recomputes the total and
 * whether the place button is enabled. Each radio id is the method's list position plus one, which
 * is how a checked id maps back to the payments and shipments lists. Placing the order copies both
 * choices and the typed address into the view model and pops this fragment off the back stack.
 */
package app.feed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.synera.cards.client.models.OrderNGViewmodel;
import com.synera.cards.client.models.PaymentMethod;
import com.synera.cards.client.models.ShipmentMethod;
import com.synera.cards.shwepalin.R;

import java.util.List;

import app.support.AppUtils;

/**
 * Pay now: the payment and shipment methods the shop offers for the cart, the address, and the
 * button that places the order. The outcome is shown by the cart screen, which comes back.
 */
public class PaymentFragment extends BaseFragment {
    private OrderNGViewmodel viewModel;
    private RadioGroup paymentGroup;
    private RadioGroup shipmentGroup;
    private TextView totalPrice;
    private Button placeButton;
    private List<PaymentMethod> payments;
    private List<ShipmentMethod> shipments;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_payment, container, false);
        paymentGroup = rootView.findViewById(R.id.payment_methods);
        shipmentGroup = rootView.findViewById(R.id.shipment_methods);
        totalPrice = rootView.findViewById(R.id.total_price);
        placeButton = rootView.findViewById(R.id.place_order);
        final EditText addressView = rootView.findViewById(R.id.shipment_address);

        viewModel = OrderNGViewmodel.getInstance();
        viewModel.getPaymentMethods().observe(getViewLifecycleOwner(), methods -> {
            payments = methods;
            // Each new list replaces all the buttons, so the button positions always match the
            // list just stored.
            paymentGroup.removeAllViews();
            for (int i = 0; i < methods.size(); i++) {
                addChoice(paymentGroup, i, methods.get(i).name);
            }
        });
        viewModel.getShipmentMethods().observe(getViewLifecycleOwner(), methods -> {
            shipments = methods;
            shipmentGroup.removeAllViews();
            for (int i = 0; i < methods.size(); i++) {
                ShipmentMethod method = methods.get(i);
                // Example: a method with fee 2.5 shows its name, then " (+", the formatted fee and
                // ")"; a fee of 0 or less shows the name only.
                addChoice(shipmentGroup, i, method.fee > 0 ? method.name + " (+"
                        + AppUtils.formatPrice(getContext(), (float) method.fee, viewModel.getUnit()) + ")" : method.name);
            }
        });
        paymentGroup.setOnCheckedChangeListener((group, checkedId) -> showChoice());
        shipmentGroup.setOnCheckedChangeListener((group, checkedId) -> showChoice());
        placeButton.setOnClickListener(v -> {
            // The button is enabled only after showChoice found both groups checked. Example: the
            // second shipment button has id 2 and maps to shipments index 1.
            viewModel.setCurrentPaymentmethod(payments.get(paymentGroup.getCheckedRadioButtonId() - 1));
            viewModel.setCurrentShipmentMethod(shipments.get(shipmentGroup.getCheckedRadioButtonId() - 1));
            viewModel.placeOrder(addressView.getText().toString());
            getParentFragmentManager().popBackStack();
        });
        // Runs once before any list arrives, so the button starts disabled. shipments is read only
        // when a shipment button is checked, and that can happen only after its observer has
        // stored the list.
        showChoice();
        return rootView;
    }

    private void addChoice(RadioGroup group, int position, String text) {
        RadioButton button = new RadioButton(getContext());
        // Ids start at 1 because RadioGroup reports -1 when nothing is checked. Subtracting 1 then
        // gives -2 for no choice, while any checked button gives an index of 0 or more.
        button.setId(position + 1);
        button.setText(text);
        group.addView(button);
    }

    /**
     * The total with the chosen delivery's fee; the order can be placed once both are chosen.
     */
    private void showChoice() {
        int shipment = shipmentGroup.getCheckedRadioButtonId() - 1;
        Float price = viewModel.getOrderAllPrice().getValue();
        float total = (price != null ? price : 0) + (shipment >= 0 ? (float) shipments.get(shipment).fee : 0);
        totalPrice.setText(getString(R.string.total_price, AppUtils.formatPrice(getContext(), total, viewModel.getUnit())));
        placeButton.setEnabled(paymentGroup.getCheckedRadioButtonId() > 0 && shipment >= 0);
    }
}
