/*
 * Caches the five views of a checkout product row, looking each one up once by id when the holder
 * is created so binding doesn't search the view tree again. The holder registers itself as the
 * row's click listener.
 */
package foodie.checkout

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.lordalio.Foodie.R

class CheckoutProductViewHolder(itemView : View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

    /**
     * The inflated layout must contain every one of these ids; a missing one makes construction
     * fail on the non-null property.
     */
    var productName : TextView = itemView.findViewById(R.id.name)
    var productBrand : TextView = itemView.findViewById(R.id.brand)
    var productPrice : TextView = itemView.findViewById(R.id.price)
    var productAmount : TextView = itemView.findViewById(R.id.amount)
    var productImage : ImageView = itemView.findViewById(R.id.productImage)

    init {

        itemView.setOnClickListener(this)

    }

    override fun onClick(v: View) {

    }

}
