/*
 * Contract between a cart list row and its view model: the view model decides which of three
 * restriction icons each row shows.
 */
package foodie.shoppinglist

import foodie.apiresponses.entry.Entry

interface CartAdapterInterface {
  interface View {
    fun showAgeRestrictionIcon(toShow: Boolean)
    fun showOrderRestrictionIcon(toShow: Boolean)
    fun showDeliveryRestrictionIcon(toShow: Boolean)
  }

  interface ViewModel {
    fun attachView(view: View)
    fun setupRestrictionsBlock(entry: Entry, type: CartAdapter.Companion.TYPE)
  }
}
