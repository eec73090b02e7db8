package foodie.util

import foodie.apiresponses.order.Order

/**
 * Implementers expose an order that callers can both read and replace.
 */
interface ModifiedOrderProvider {
    fun getOrder(): Order?
    fun setOrder(modifiedOrder: Order)
}
