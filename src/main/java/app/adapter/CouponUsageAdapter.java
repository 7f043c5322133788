/*
 * Binds a list of CouponActivity usage items to rows showing each use's code and formatted date.
 * The list is read as given, and nothing here replaces it after construction.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.synera.cards.client.CouponActivity;
import com.synera.cards.shwepalin.R;

import java.util.List;
import java.util.Locale;

import app.support.AppUtils;

/**
 * The uses of a coupon: the reference code of each use and when it was used.
 */
public class CouponUsageAdapter extends RecyclerView.Adapter<CouponUsageAdapter.UsageHolder> {
    private final Context context;
    private final List<CouponActivity.CouponUsageItem> items;

    public CouponUsageAdapter(Context context, List<CouponActivity.CouponUsageItem> items) {
        this.context = context;
        this.items = items;
    }

    @NonNull
    @Override
    public UsageHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new UsageHolder(LayoutInflater.from(context).inflate(R.layout.item_coupon_usage, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull UsageHolder holder, int position) {
        CouponActivity.CouponUsageItem item = items.get(position);
        holder.code.setText(item.code);
        // The used value is formatted with the device's default locale, so the date text follows
        // the user's language settings.
        holder.date.setText(AppUtils.formatDate(item.used, Locale.getDefault()));
    }

    @Override
    public int getItemCount() {
        // An empty list shows no rows, and no empty message is shown for that case.
        return items.size();
    }

    static class UsageHolder extends RecyclerView.ViewHolder {
        final TextView code;
        final TextView date;

        UsageHolder(View view) {
            super(view);
            code = view.findViewById(R.id.usage_code);
            date = view.findViewById(R.id.usage_date);
        }
    }
}
