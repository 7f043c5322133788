/*
 * Shows a fixed list of point history entries in item_point_history rows. Each row gets the
 * entry's title, its creation time formatted by AppUtils.formatDate, and a signed point count
 * coloured by direction. The constructor stores the list itself rather than a copy, and there is
 * no update method, so any change to the entries has to come with a notify call on this adapter.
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

import com.synera.cards.shwepalin.R;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

import app.model.PointHistoryResult;
import app.support.AppUtils;

/**
 * The rows of a card's point history: what for, when, and the points received (+) or used (-).
 */
public class PointHistoryAdapter extends RecyclerView.Adapter<PointHistoryAdapter.HistoryHolder> {
    private final Context context;
    private final List<PointHistoryResult.History> histories;

    public PointHistoryAdapter(Context context, List<PointHistoryResult.History> histories) {
        this.context = context;
        this.histories = histories;
    }

    @NonNull
    @Override
    public HistoryHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new HistoryHolder(LayoutInflater.from(context).inflate(R.layout.item_point_history, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull HistoryHolder holder, int position) {
        PointHistoryResult.History history = histories.get(position);
        holder.title.setText(history.title);
        // created is cast to int before formatting, so only values within int range are formatted
        // as given.
        holder.date.setText(AppUtils.formatDate((int) history.created, Locale.getDefault()));
        // Only type "U" counts as used; any other type, null included, is shown as received.
        // Example: type "U" with point 1500 shows "-1,500" in a locale that groups with commas, in
        // the use colour.
        boolean used = "U".equals(history.type);
        holder.point.setText((used ? "-" : "+") + NumberFormat.getInstance().format(history.point));
        holder.point.setTextColor(ResourcesCompat.getColor(context.getResources(),
                used ? R.color.color_filter_use : R.color.color_filter_add, null));
    }

    @Override
    public int getItemCount() {
        return histories.size();
    }

    static class HistoryHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView date;
        final TextView point;

        HistoryHolder(View view) {
            super(view);
            title = view.findViewById(R.id.history_title);
            date = view.findViewById(R.id.history_date);
            point = view.findViewById(R.id.history_point);
        }
    }
}
