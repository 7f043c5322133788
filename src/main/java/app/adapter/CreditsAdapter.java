/*
 * Shows each Credit as its name and its amount with the unit. Tapping a row starts CreditsActivity
 * with the card id, plus that credit's cdid, name and unit as extras. update swaps in a new list
 * and redraws every row.
 */
package app.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.synera.cards.client.CreditsActivity;
import com.synera.cards.client.models.Credit;
import com.synera.cards.shwepalin.R;

import java.util.ArrayList;

/**
 * The credits of one card with their amounts. A tap opens the credit's own screen.
 */
public class CreditsAdapter extends RecyclerView.Adapter<CreditsAdapter.CreditHolder> {
    private final Context context;
    private final String cardId;
    /**
     * Not final, because update replaces the whole list instead of editing it.
     */
    private ArrayList<Credit> credits;

    public CreditsAdapter(Context context, ArrayList<Credit> credits, String cardId) {
        this.context = context;
        this.credits = credits;
        this.cardId = cardId;
    }

    public void update(ArrayList<Credit> credits) {
        this.credits = credits;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public CreditHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new CreditHolder(LayoutInflater.from(context).inflate(R.layout.item_credit, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull CreditHolder holder, int position) {
        final Credit credit = credits.get(position);
        // Whole amounts show without decimals, others with two.
        String amount = credit.amount == Math.round(credit.amount)
                ? String.valueOf(Math.round(credit.amount)) : String.format("%.2f", credit.amount);
        holder.name.setText(credit.credit_name);
        // For example, an amount of 12.0 shows as 12 and 12.5 as 12.50. String.format uses the
        // default locale, so the decimal separator follows it.
        holder.amount.setText(amount + " " + credit.credit_unit);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, CreditsActivity.class);
                intent.putExtra("cardid", cardId);
                intent.putExtra("cdid", credit.cdid);
                intent.putExtra("name", credit.credit_name);
                intent.putExtra("unit", credit.credit_unit);
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return credits.size();
    }

    static class CreditHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView amount;

        CreditHolder(View view) {
            super(view);
            name = view.findViewById(R.id.credit_name);
            amount = view.findViewById(R.id.credit_amount);
        }
    }
}
