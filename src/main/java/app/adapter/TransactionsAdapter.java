/*
 * Lists a credit's transactions in item_point_history rows and reuses that layout's view ids. Each
 * row shows the title, the formatted creation time, and the absolute amount with its sign and the
 * unit, coloured by that sign. update swaps in a whole new list and redraws every row.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.synera.cards.client.models.CreditTransaction;
import com.synera.cards.shwepalin.R;

import java.util.ArrayList;
import java.util.Locale;

import app.support.AppUtils;

/**
 * The transactions of one credit: what for, when, and the amount added (+) or spent (-) in the
 * credit's unit.
 */
public class TransactionsAdapter extends RecyclerView.Adapter<TransactionsAdapter.TransactionHolder> {
    private final Context context;
    private final String unit;
    /**
     * Not final because update replaces it; binding always reads from the latest list given.
     */
    private ArrayList<CreditTransaction> transactions;

    public TransactionsAdapter(Context context, ArrayList<CreditTransaction> transactions, String amountText, String unit, String cardId) {
        this.context = context;
        this.transactions = transactions;
        this.unit = unit;
    }

    public void update(ArrayList<CreditTransaction> transactions, String amountText) {
        this.transactions = transactions;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public TransactionHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new TransactionHolder(LayoutInflater.from(context).inflate(R.layout.item_point_history, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull TransactionHolder holder, int position) {
        CreditTransaction transaction = transactions.get(position);
        holder.title.setText(transaction.title);
        // created is cast to int before formatting, so only values within int range are formatted
        // as given.
        holder.date.setText(AppUtils.formatDate((int) transaction.created, Locale.getDefault()));
        // The sign comes from the amount itself: a negative amount is spent, zero or positive is
        // added. Example: amount -250 with unit "pts" shows "-", then formatAmount of 250, then "
        // pts", in the use colour; an amount of 0 shows "+" in the add colour.
        boolean spent = transaction.amount < 0;
        holder.amount.setText((spent ? "-" : "+") + AppUtils.formatAmount(context, Math.abs(transaction.amount)) + " " + unit);
        holder.amount.setTextColor(ResourcesCompat.getColor(context.getResources(),
                spent ? R.color.color_filter_use : R.color.color_filter_add, null));
    }

    @Override
    public int getItemCount() {
        return transactions.size();
    }

    static class TransactionHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView date;
        final TextView amount;

        TransactionHolder(View view) {
            super(view);
            title = view.findViewById(R.id.history_title);
            date = view.findViewById(R.id.history_date);
            // The amount goes into the history_point view of the shared row layout.
            amount = view.findViewById(R.id.history_point);
        }
    }
}
