/*
 * Builds the smart cart list view model for a context and type, creating a new service and its
 * helpers on each call.
 */
package foodie.smartcart.productslist.viewmodel

import android.content.Context

import foodie.apiresponses.order.Order
import foodie.cart.CartDataUtil
import foodie.smartcart.logger.SmartCartLogger
import foodie.smartcart.productslist.SmartCartProductsListInterface
import foodie.smartcart.productslist.SmartCartType
import foodie.smartcart.service.SmartCartService
import foodie.util.ActionUtil
import foodie.util.FoodieApiUtil
import foodie.util.SharedPrefsUtil
import foodie.util.SmartCartDataUtil
import foodie.util.UserUtil

class SmartCartProductsListViewModelFactory {

    fun get(context: Context, type: SmartCartType, order: Order?): SmartCartProductsListInterface.ViewModel {
        // The service gets its own API, smart cart data and user helpers, all built from the same
        // context.
        val smartCartService = SmartCartService(FoodieApiUtil(context),
                SmartCartDataUtil(SharedPrefsUtil(context)), UserUtil(context))
        val actionUtil = ActionUtil(context)
        // A null order selects the live cart model, and a non-null order selects the order model,
        // which loads its order from shared preferences when it maps entries.
        return if (order == null) {
            SmartCartProductsListViewModel(context, smartCartService, actionUtil,
                    CartDataUtil(context), type, SmartCartLogger.instance)
        } else {
            SmartCartOrderProductsListViewModel(smartCartService, actionUtil, type,
                    SmartCartLogger.instance, SharedPrefsUtil(context))
        }
    }
}
