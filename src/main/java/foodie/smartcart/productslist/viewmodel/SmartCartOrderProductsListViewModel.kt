/*
 * Shows smart cart products against an order saved as JSON in shared preferences instead of the
 * live cart. Mapping entries parses that order and takes each product's quantity from it. Add and
 * remove change the parsed order and write it back as JSON, so the next mapping reads the updated
 * quantities. The order stays null until entries have been mapped once, so add and remove before
 * that leave it unchanged.
 */
package foodie.smartcart.productslist.viewmodel

import com.google.gson.Gson

import foodie.apiresponses.entry.Entry
import foodie.apiresponses.order.Order
import foodie.smartcart.logger.SmartCartLogger
import foodie.smartcart.productslist.SmartCartType
import foodie.smartcart.service.SmartCartService
import foodie.util.ActionUtil
import foodie.util.SharedPrefsUtil

class SmartCartOrderProductsListViewModel(smartCartService: SmartCartService, private val actionUtil: ActionUtil, type: SmartCartType, smartCartLogger: SmartCartLogger,
                                           private val sharedPrefsUtil: SharedPrefsUtil) : SmartCartProductsListBaseViewModel<Order>(smartCartService, type, smartCartLogger) {

    var order: Order? = null
        private set

    private val gson = Gson()

    override fun mapEntriesToSmartCartItems(entries: List<Entry>): List<SmartCartItem> {
        order = gson.fromJson(sharedPrefsUtil.order, Order::class.java)
        return entries.map { entry ->
            val amount = order?.entries?.firstOrNull { it.entry.ean == entry.ean }?.amount ?: 0.0
            SmartCartItem(entry, amount)
        }
    }

    override fun add(smartCartItem: SmartCartItem) {
        // The base call logs the add-to-cart event before the order changes.
        super.add(smartCartItem)
        this.order?.add(smartCartItem.entry)
        // Writes the whole order back so the stored JSON matches the in-memory order.
        sharedPrefsUtil.order = gson.toJson(order)
    }

    override fun remove(smartCartItem: SmartCartItem) {
        this.order?.remove(smartCartItem.entry)
        sharedPrefsUtil.order = gson.toJson(order)
    }

    override fun openProductDetails(smartCartItem: SmartCartItem) {
        // Passes the current order so product details can act on it.
        this.actionUtil.loadProductDetails(smartCartItem.entry, order)
    }
}
