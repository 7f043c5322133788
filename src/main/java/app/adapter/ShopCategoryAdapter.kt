/*
 * Shows shop categories as item_shop_category rows with their names and hands a tapped category to
 * the CategoryListener. The list starts empty and is replaced as a whole by setItems, which
 * redraws every row.
 */
package app.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.synera.cards.client.models.ShopCategory
import com.synera.cards.shwepalin.R

/**
 * Rows of shop categories; a tap is handed to the listener.
 */
class ShopCategoryAdapter(
    context: Context?,
    private val listener: CategoryListener
) : RecyclerView.Adapter<ShopCategoryAdapter.CategoryViewHolder>() {

    fun interface CategoryListener {
        fun onCategorySelected(category: ShopCategory)
    }

    class CategoryViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.category_name)
    }

    /**
     * Created once from the constructor's context; rows are inflated with it and not with the
     * parent's context.
     */
    private val inflater: LayoutInflater = LayoutInflater.from(context)

    private var categories: List<ShopCategory> = emptyList()

    /**
     * The given list is stored rather than copied, so later changes to it show only after another
     * setItems call or notify.
     */
    fun setItems(items: List<ShopCategory>) {
        categories = items
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return categories.count()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryViewHolder {
        return CategoryViewHolder(inflater.inflate(R.layout.item_shop_category, parent, false))
    }

    override fun onBindViewHolder(holder: CategoryViewHolder, position: Int) {
        val category = categories[position]
        holder.name.text = category.name
        holder.itemView.setOnClickListener { listener.onCategorySelected(category) }
    }
}
