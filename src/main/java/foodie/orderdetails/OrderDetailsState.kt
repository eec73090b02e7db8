/*
 * Mutable holder for the loaded order, its place and its order type, each null until set.
 */
package foodie.orderdetails

import foodie.apiresponses.checkout.Order
import foodie.apiresponses.store.Place

data class OrderDetailsState(var order: Order? = null,
                             var place: Place? = null,
                             var orderType: String? = null)
