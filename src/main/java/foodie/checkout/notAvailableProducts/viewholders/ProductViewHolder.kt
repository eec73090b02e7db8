/*
 * Renders a cart product row with its image, name, subname, price, amount and three status icons.
 * When the holder is built as clickable, a tap on the row emits ItemEvent code 0 for the bound
 * item through a PublishSubject exposed as events. A non-null userItem selects the user-defined
 * path, which blanks the price and amount and hides the icons. Otherwise every field is filled
 * from the catalog entry.
 */
package foodie.checkout.notAvailableProducts.viewholders

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lordalio.Foodie.R
import com.squareup.picasso.Picasso
import foodie.apiresponses.cart.ShoppingItem
import foodie.extensions.toViewVisibility
import foodie.generics.GenericSectionAdapter
import foodie.util.PriceUtil
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/**
 * clickable is fixed for the holder's lifetime, so each row this holder binds either emits taps or
 * never does.
 */
class ProductViewHolder(itemView: View, private val clickable: Boolean) :
  RecyclerView.ViewHolder(itemView),
  GenericSectionAdapter.Binder<ShoppingItem>,
  GenericSectionAdapter.EventSupplier<ShoppingItem> {

  private val notifier: PublishSubject<GenericSectionAdapter.ItemEvent<ShoppingItem>> = PublishSubject.create()

  override fun bind(data: ShoppingItem) {
    renderProductImage(itemView, data)
    renderNameAndPriceFields(itemView, data)

    // The listener is set again on each bind so that it captures the current data. It is never
    // removed here.
    if (clickable) {
      itemView.setOnClickListener {
        notifier.onNext(GenericSectionAdapter.ItemEvent(0, data))
      }
    }
  }

  override val events: Observable<GenericSectionAdapter.ItemEvent<ShoppingItem>> get() = notifier

  private fun renderProductImage(itemView: View, shoppingItem: ShoppingItem) {
    val entryImage = shoppingItem.entry.entryImage

    Picasso.with(itemView.context)
      .load(entryImage)
      .error(R.drawable.ic_product_placeholder)
      .into(itemView.findViewById<ImageView>(R.id.entryImage))
  }

  /**
   * Both branches write every field, including blank text and hidden icons, so a recycled row
   * shows nothing from the item it held before.
   */
  private fun renderNameAndPriceFields(itemView: View, shoppingItem: ShoppingItem) {
    if (shoppingItem.userItem != null) {
      itemView.findViewById<TextView>(R.id.productName).text = shoppingItem.userItem!!.name
      itemView.findViewById<TextView>(R.id.productSubName).text = ""
      itemView.findViewById<TextView>(R.id.productPrice).text = ""
      itemView.findViewById<TextView>(R.id.productAmount).text = ""
      itemView.findViewById<ImageView>(R.id.ageRestrictionIv).visibility = false.toViewVisibility()
      itemView.findViewById<ImageView>(R.id.notOrderableIv).visibility = false.toViewVisibility()
      itemView.findViewById<ImageView>(R.id.notDeliverableIv).visibility = false.toViewVisibility()
    } else {
      itemView.findViewById<TextView>(R.id.productName).text = shoppingItem.entry.displayName
      itemView.findViewById<TextView>(R.id.productSubName).text = shoppingItem.entry.subname
      // Double.MIN_VALUE is the smallest positive double, not the most negative one, so this test
      // is true for zero and negative prices. For example, a price of 0.0 shows empty text, while
      // 2.5 is formatted by PriceUtil.
      itemView.findViewById<TextView>(R.id.productPrice).text =
        if (shoppingItem.entry.price <= Double.MIN_VALUE) "" else PriceUtil.getDisplayableCartPrice(shoppingItem)
      itemView.findViewById<TextView>(R.id.productAmount).text = shoppingItem.amountString
      // The age icon follows containsAlcohol, and the other two icons follow the inverted
      // orderable and deliverable flags, each mapped through toViewVisibility.
      itemView.findViewById<ImageView>(R.id.ageRestrictionIv).visibility = shoppingItem.entry.containsAlcohol.toViewVisibility()
      itemView.findViewById<ImageView>(R.id.notOrderableIv).visibility = (!shoppingItem.entry.orderable).toViewVisibility()
      itemView.findViewById<ImageView>(R.id.notDeliverableIv).visibility = (!shoppingItem.entry.deliverable).toViewVisibility()
    }
  }
}
