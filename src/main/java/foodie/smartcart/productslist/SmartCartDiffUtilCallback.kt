package foodie.smartcart.productslist

import androidx.recyclerview.widget.DiffUtil
import foodie.smartcart.productslist.viewmodel.SmartCartItem
import kotlin.math.abs

/**
 * Helper implementation of the DiffUtil class so that the smart cart would only be re-rendered for items where some
 * sort of change has taken place.
 *
 * Items are matched by their ean, and their contents are considered changed only when the amount differs.
 */
class SmartCartDiffUtilCallback(
  private val oldProducts: List<SmartCartItem>,
  private val newProducts: List<SmartCartItem>
) : DiffUtil.Callback() {

  override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
    // Items with equal eans count as the same product, whatever their position.
    return oldProducts[oldItemPosition].entry.ean == newProducts[newItemPosition].entry.ean
  }

  override fun getOldListSize(): Int {
    return oldProducts.size
  }

  override fun getNewListSize(): Int {
    return newProducts.size
  }

  override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
    // Amounts within 0.01 count as equal, so drift like 0.1 + 0.2 = 0.30000000000000004 triggers
    // no redraw.
    return abs(oldProducts[oldItemPosition].amount - newProducts[newItemPosition].amount) <= 0.01
  }

  override fun getChangePayload(oldItemPosition: Int, newItemPosition: Int): Any? {
    // DiffUtil asks for a payload only for matching items whose contents changed, which here means
    // a changed amount.
    return if (areItemsTheSame(oldItemPosition, newItemPosition)) {
      SmartCartDiffPayload.CHANGE_AMOUNT
    } else {
      null
    }
  }

}
