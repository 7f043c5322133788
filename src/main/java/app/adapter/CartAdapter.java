/*
 * Binds each Order of the cart list to a row with its count and line price, then adds one extra
 * row holding an editable note. The buttons and the note's text watcher forward straight to the
 * CartView, which holds the note and performs the add, take-out and delete actions. The adapter
 * never changes the list itself.
 */
package app.adapter;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.synera.cards.client.models.Order;
import com.synera.cards.shwepalin.R;

import java.util.List;

import app.cart.CartView;
import app.support.AppUtils;

/**
 * The items of the cart, each with its number and buttons to add one, take one out or delete it,
 * then the order's note as the last row.
 */
public class CartAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_NOTE = 1;
    private final Context context;
    private final List<Order> items;
    private final CartView cartView;

    public CartAdapter(Context context, List<Order> items, CartView cartView) {
        this.context = context;
        this.items = items;
        this.cartView = cartView;
    }

    /**
     * The note panel above the list was hidden; the note row shows what was written there.
     */
    public void onNoteHidden() {
        // The note row is always at position items.size(), just after the last item.
        notifyItemChanged(items.size());
    }

    @Override
    public int getItemViewType(int position) {
        // Position items.size() is the note row; getItemCount adds exactly one for it.
        return position < items.size() ? TYPE_ITEM : TYPE_NOTE;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_NOTE) {
            return new NoteHolder(LayoutInflater.from(context).inflate(R.layout.item_cart_note, parent, false));
        }
        return new ItemHolder(LayoutInflater.from(context).inflate(R.layout.item_cart, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof NoteHolder) {
            ((NoteHolder) holder).note.setText(cartView.getNote());
            return;
        }
        ItemHolder row = (ItemHolder) holder;
        final Order item = items.get(position);
        row.name.setText(item.product_name);
        // The price shown is the line total; for example, a price of 1500 with 3 ordered shows
        // 4500, formatted with the item's currency.
        row.price.setText(AppUtils.formatPrice(context, item.product_price * item.numorder, item.currency));
        row.number.setText(String.valueOf(item.numorder));
        // Items are addressed by credit_product_id, so the handlers act on the product rather than
        // on a list position.
        row.add.setOnClickListener(v -> cartView.addItem(item.credit_product_id, 1));
        // The last one is taken out by delete only.
        row.less.setEnabled(item.numorder > 1);
        row.less.setOnClickListener(v -> cartView.minItem(item.credit_product_id));
        row.delete.setOnClickListener(v -> cartView.deleteItem(item.credit_product_id));
    }

    @Override
    public int getItemCount() {
        return items.size() + 1;
    }

    static class ItemHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView price;
        final TextView number;
        final View add;
        final View less;
        final View delete;

        ItemHolder(View view) {
            super(view);
            name = view.findViewById(R.id.product_name);
            price = view.findViewById(R.id.product_price);
            number = view.findViewById(R.id.item_number);
            add = view.findViewById(R.id.item_add);
            less = view.findViewById(R.id.item_less);
            delete = view.findViewById(R.id.item_delete);
        }
    }

    /**
     * Not static, since the watcher needs the adapter's cartView.
     */
    class NoteHolder extends RecyclerView.ViewHolder {
        final EditText note;

        NoteHolder(View view) {
            super(view);
            note = view.findViewById(R.id.note_view);
            // The watcher is added once, when the holder is made, so a recycled note row keeps a
            // single watcher.
            note.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Every change stores the whole text, so CartView's note follows the field
                    // keystroke by keystroke.
                    cartView.setNote(s.toString());
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }
    }
}
