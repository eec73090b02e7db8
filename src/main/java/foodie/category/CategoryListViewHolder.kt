/*
 * Binds one category child to a list row. The row's icon is hidden and the child's name is shown.
 * A click hands the bound child to the callback supplied by whoever creates the holder;
 * CategoryFragment uses it to open that category's products.
 */
package foodie.category

import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.lordalio.Foodie.R

import foodie.apiresponses.category.Children
import foodie.generics.GenericAdapter

class CategoryListViewHolder(itemView: View, val onItemClick: (Children)->Unit): RecyclerView.ViewHolder(itemView),
    GenericAdapter.Binder<Children> {
    private val categoryListItemRow: RelativeLayout = itemView.findViewById(R.id.categoryListItemRow)
    private val categoryTitleTv: TextView = itemView.findViewById(R.id.categoryTitleTv)
    private val categoryIconIv: ImageView = itemView.findViewById(R.id.categoryIconIv)

    override fun bind(data: Children) {
        categoryIconIv.visibility = View.GONE
        categoryTitleTv.text = data.name
        // The listener is set again on each bind, so a recycled row reports the child it currently
        // shows.
        categoryListItemRow.setOnClickListener { onItemClick(data) }
    }
}
