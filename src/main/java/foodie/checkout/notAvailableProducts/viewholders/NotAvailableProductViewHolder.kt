/*
 * Binds one shopping item into a row of the not-available products list by loading its image,
 * filling its name text and wiring two buttons. Each button click becomes an ItemEvent pushed into
 * a PublishSubject, which the adapter reads through events. Code 0 is the switch button and code 1
 * is delete. A PublishSubject delivers only the events raised after a subscriber attaches.
 */
package foodie.checkout.notAvailableProducts.viewholders

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lordalio.Foodie.R
import com.squareup.picasso.Picasso
import foodie.apiresponses.cart.ShoppingItem
import foodie.generics.GenericSectionAdapter
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

class NotAvailableProductViewHolder(itemView: View) :
  RecyclerView.ViewHolder(itemView),
  GenericSectionAdapter.Binder<ShoppingItem>,
  GenericSectionAdapter.EventSupplier<ShoppingItem> {

  /**
   * There is one subject per holder, so every item later bound to this row reports through the
   * same stream.
   */
  private val notifier: PublishSubject<GenericSectionAdapter.ItemEvent<ShoppingItem>> = PublishSubject.create()

  override fun bind(data: ShoppingItem) {
    initButtons(itemView, data)
    renderProductImage(itemView, data)
    renderNameFields(itemView, data)
  }

  override val events: Observable<GenericSectionAdapter.ItemEvent<ShoppingItem>> get() = notifier

  /**
   * The listeners are replaced on each bind, so a click always carries the item that was bound
   * most recently.
   */
  private fun initButtons(itemView: View, item: ShoppingItem) {
    //Switch product
    itemView.findViewById<Button>(R.id.switchButton).setOnClickListener {
      notifier.onNext(GenericSectionAdapter.ItemEvent(0, item))
    }
    //Delete
    itemView.findViewById<Button>(R.id.deleteButton).setOnClickListener {
      notifier.onNext(GenericSectionAdapter.ItemEvent(1, item))
    }
  }

  private fun renderProductImage(itemView: View, shoppingItem: ShoppingItem) {
    val entryImage = shoppingItem.entry.entryImage

    Picasso.with(itemView.context)
      .load(entryImage)
      .error(R.drawable.ic_product_placeholder)
      .into(itemView.findViewById<ImageView>(R.id.entryImage))
  }

  private fun renderNameFields(itemView: View, shoppingItem: ShoppingItem) {
    // A userItem shows only its own name. Otherwise the entry supplies both the display name and
    // the subname.
    if (shoppingItem.userItem != null) {
      itemView.findViewById<TextView>(R.id.productName).text = shoppingItem.userItem?.name
    } else {
      itemView.findViewById<TextView>(R.id.productName).text = shoppingItem.entry.displayName
      itemView.findViewById<TextView>(R.id.productSubName).text = shoppingItem.entry.subname
    }
  }
}
