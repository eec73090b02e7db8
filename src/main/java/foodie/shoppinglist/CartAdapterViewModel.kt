/*
 * Maps an entry's alcohol, deliverable and orderable flags onto the three restriction icons of the
 * attached view.
 */
package foodie.shoppinglist

import foodie.apiresponses.entry.Entry

class CartAdapterViewModel: CartAdapterInterface.ViewModel {

  lateinit var view: CartAdapterInterface.View

  /**
   * This must run before setupRestrictionsBlock, since reading the unset view throws.
   */
  override fun attachView(view: CartAdapterInterface.View) {
    this.view = view
  }

  override fun setupRestrictionsBlock(entry: Entry, type: CartAdapter.Companion.TYPE) {
    // PICKING rows get no icon calls, so their icons keep whatever state they already had.
    if (type != CartAdapter.Companion.TYPE.PICKING) {
      if (entry.containsAlcohol) {
        view.showAgeRestrictionIcon(true)
      } else {
        view.showAgeRestrictionIcon(false)
      }
      if (!entry.deliverable) {
        view.showDeliveryRestrictionIcon(true)
      } else {
        view.showDeliveryRestrictionIcon(false)
      }
      if (!entry.orderable) {
        view.showOrderRestrictionIcon(true)
      } else {
        view.showOrderRestrictionIcon(false)
      }
    }
  }
}
