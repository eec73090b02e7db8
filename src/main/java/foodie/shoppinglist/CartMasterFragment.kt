/*
 * Picks the cart fragment from the selected store, read through PlaceUtil with the application
 * context. The order view is the default: it is also used when no store is selected or the store
 * lists no delivery options. The picking list is used only when the store has delivery options but
 * offers neither delivery nor pickup.
 */
package foodie.shoppinglist

import androidx.fragment.app.Fragment

import foodie.master.AnalyticsApplication
import foodie.util.PlaceUtil

/**
 * Entry to the cart screen. It chooses the cart view for the selected store: the order view
 * (CartFragment) where the store takes online orders (home delivery or click and collect), else the
 * in-store picking list (ShoppingListFragment).
 */
class CartMasterFragment {

    companion object {
        fun newInstance(mainLayoutId: Int): Fragment {
            val placeUtil = PlaceUtil(AnalyticsApplication.context)
            val place = placeUtil.selectedPlace
            val takesOnlineOrders = place == null || place.deliveryOptions == null ||
                    placeUtil.isDeliverable(place) || placeUtil.isPickUpAvailable(place)
            return if (takesOnlineOrders) {
                CartFragment.newInstance(mainLayoutId)
            } else {
                ShoppingListFragment.newInstance(mainLayoutId)
            }
        }
    }
}
