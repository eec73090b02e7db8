/*
 * Backs the smart cart list with the user's live cart. Add logs the event and then adds the entry
 * to the cart through CartUtil, and remove takes it out the same way. Quantities come from the
 * shopping list in the cached cart response held by CartDataUtil.
 */
package foodie.smartcart.productslist.viewmodel

import android.content.Context

import foodie.apiresponses.cart.CartResponse
import foodie.apiresponses.entry.Entry
import foodie.cart.CartDataUtil
import foodie.cart.CartUtil
import foodie.smartcart.logger.SmartCartLogger
import foodie.smartcart.productslist.SmartCartType
import foodie.smartcart.service.SmartCartService
import foodie.util.ActionUtil

class SmartCartProductsListViewModel(private val context: Context, smartCartService: SmartCartService, private val actionUtil: ActionUtil,
                                     private val cartDataUtil: CartDataUtil, type: SmartCartType, smartCartLogger: SmartCartLogger)
    : SmartCartProductsListBaseViewModel<CartResponse>(smartCartService, type, smartCartLogger) {

    override fun add(smartCartItem: SmartCartItem) {
        super.add(smartCartItem)
        // The context is passed to CartUtil along with the entry it adds.
        CartUtil.addItem(context, smartCartItem.entry)
    }

    override fun remove(smartCartItem: SmartCartItem) {
        CartUtil.removeItem(context, smartCartItem.entry)
    }

    override fun openProductDetails(smartCartItem: SmartCartItem) {
        actionUtil.loadProductDetails(smartCartItem.entry)
    }

    override fun mapEntriesToSmartCartItems(entries: List<Entry>): List<SmartCartItem> {
        // Any null along this chain leaves the list null, and every item then gets 0.0.
        val shoppingListItems = cartDataUtil.cartResponseAsync?.message?.shoppingList?.shoppingListItems
        return entries.map { entry ->
            val amount = shoppingListItems?.firstOrNull { it.entry.ean == entry.ean }?.amount ?: 0.0
            SmartCartItem(entry, amount)
        }
    }
}
