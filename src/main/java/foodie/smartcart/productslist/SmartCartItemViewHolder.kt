/*
 * Renders one smart cart product row and keeps its quantity controls in step with the cart. The
 * full bind draws every part of the row. The payload bind redraws only the quantity controller,
 * and only when the diff payload list holds CHANGE_AMOUNT. A click on add or deduct first hands
 * the item to the caller's callback. It then steps the item's amount locally and redraws the
 * controller, so the row shows the new amount without waiting for a fresh list.
 */
package foodie.smartcart.productslist

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lordalio.Foodie.R
import com.squareup.picasso.Picasso
import foodie.extensions.toViewVisibility
import foodie.generics.GenericAdapter
import foodie.smartcart.productslist.viewmodel.SmartCartItem
import foodie.util.EntryUtil
import foodie.util.PriceUtil
import foodie.util.StringUtil

/**
 * Helper class for rendering the various views that can be found on a smart cart item.
 */
class SmartCartItemViewHolder(
  itemView: View,
  private val entryUtil: EntryUtil,
  private val onAddToCart: (SmartCartItem) -> Unit,
  private val onDeductFromCart: (SmartCartItem) -> Unit
) : RecyclerView.ViewHolder(itemView), GenericAdapter.Binder<SmartCartItem> {

  override fun bind(data: SmartCartItem) {
    renderNameAndPrice(itemView, data)
    renderRestrictions(itemView, data)
    renderQuantityController(itemView, data)
    renderProductImage(itemView, data)
  }

  /**
   * Payloads are expected as a list. A non-list payload, or a list without CHANGE_AMOUNT, leaves
   * the row as it is rather than falling back to a full bind.
   */
  override fun bind(data: SmartCartItem, payload: Any?) {
    if (payload is List<*>) {
      if (payload.contains(SmartCartDiffPayload.CHANGE_AMOUNT)) {
        renderQuantityController(itemView, data)
      }
    }
  }

  private fun renderNameAndPrice(itemView: View, smartCartItem: SmartCartItem) {
    itemView.findViewById<TextView>(R.id.productName).text = smartCartItem.entry.displayName
    itemView.findViewById<TextView>(R.id.productAmount).text = smartCartItem.entry.displayQuantity
    itemView.findViewById<TextView>(R.id.productOrigin).text =
      entryUtil.getOriginCountryString(smartCartItem.entry, itemView.context)
    itemView.findViewById<TextView>(R.id.productPrice).text =
      PriceUtil.getDisplayableEntryPrice(smartCartItem.entry)

    itemView.findViewById<TextView>(R.id.productPriceForKg).text =
      PriceUtil.getDisplayableCompPrice(smartCartItem.entry)
  }

  private fun renderRestrictions(itemView: View, smartCartItem: SmartCartItem) {
    itemView.findViewById<ImageView>(R.id.ageRestrictionIv).visibility =
      smartCartItem.entry.containsAlcohol.toViewVisibility()

    itemView.findViewById<ImageView>(R.id.notOrderableIv).visibility =
      (!smartCartItem.entry.orderable).toViewVisibility()

    itemView.findViewById<ImageView>(R.id.notDeliverableIv).visibility =
      (!smartCartItem.entry.deliverable).toViewVisibility()
  }

  private fun renderProductImage(itemView: View, smartCartItem: SmartCartItem) {
    val entryImage = smartCartItem.entry.entryImage
    Picasso.with(itemView.context).load(entryImage)
      .error(R.drawable.ic_product_placeholder)
      .into(itemView.findViewById<ImageView>(R.id.entryImage))
  }

  private fun renderQuantityController(itemView: View, smartCartItem: SmartCartItem) {
    itemView.findViewById<TextView>(R.id.quantityInCart).text = resolveAmount(smartCartItem)
    itemView.findViewById<TextView>(R.id.productUnit).text = entryUtil.getSalesUnitName(smartCartItem.entry)

    // The small threshold counts floating leftovers as empty. For example, an amount of 0.0004
    // left after stepping down hides both the deduct button and the in-cart badge.
    val isInCart = smartCartItem.amount > 0.001

    itemView.findViewById<Button>(R.id.deductFromCart).visibility = isInCart.toViewVisibility()
    itemView.findViewById<RelativeLayout>(R.id.nowInCart).visibility = isInCart.toViewVisibility()
    // Listeners are set again on every render, so each one captures the item object whose amount
    // the click handlers change.
    itemView.findViewById<Button>(R.id.addToCart).setOnClickListener {
      onAddToCart(itemView, smartCartItem)
    }
    itemView.findViewById<Button>(R.id.deductFromCart).setOnClickListener {
      onDeductFromCart(itemView, smartCartItem)
    }
  }

  /**
   * The callback runs before the local amount changes, so it sees the item still holding its
   * amount from before the click.
   */
  private fun onAddToCart(itemView: View, smartCartItem: SmartCartItem) {
    onAddToCart.invoke(smartCartItem)

    // The new amount makes a string round trip: it is formatted by resolveAmount and then parsed
    // back. For example, a counted item at 2 becomes "3" and then 3.0.
    smartCartItem.amount = StringUtil.parseStringToDouble(resolveAmount(smartCartItem, true))
    renderQuantityController(itemView, smartCartItem)
  }

  private fun onDeductFromCart(itemView: View, smartCartItem: SmartCartItem) {
    onDeductFromCart.invoke(smartCartItem)

    smartCartItem.amount = StringUtil.parseStringToDouble(resolveAmount(smartCartItem, false))
    renderQuantityController(itemView, smartCartItem)
  }

  /**
   * Measured products show a decimal amount. Other products are truncated toward zero, so 1.9
   * displays as "1".
   */
  private fun resolveAmount(smartCartItem: SmartCartItem): String {
    return if (smartCartItem.entry.productClass.equals("measured")) {
      StringUtil.parseDoubleToString(smartCartItem.amount)
    } else {
      smartCartItem.amount.toInt().toString()
    }
  }

  /**
   * For a measured item with increment 0.25 at 1.0, a deduct gives 0.75. When the increment is
   * effectively zero, the step falls back to 0.1. Counted items move by one before truncation, so
   * 2.5 plus one shows "3".
   */
  private fun resolveAmount(smartCartItem: SmartCartItem, add: Boolean): String {
    val multiplier = if (add) 1 else -1

    return if (smartCartItem.entry.productClass.equals("measured")) {
      if (smartCartItem.entry.quantityIncrement < 0.00001) {
        StringUtil.parseDoubleToString(smartCartItem.amount + multiplier * 0.100)
      } else {
        StringUtil.parseDoubleToString(smartCartItem.amount + multiplier * smartCartItem.entry.quantityIncrement)
      }
    } else {
      (smartCartItem.amount + multiplier).toInt().toString()
    }
  }
}
