/*
 * Contract between the smart-cart activity and its view model; View has no members.
 */
package foodie.smartcart

import foodie.apiresponses.order.Order

interface SmartCartInterface {
    interface ViewModel {
        fun attachView(view: View)
        fun detachView()
        fun getOrder(): Order?
        fun updateOrder(order: Order?)
    }

    interface View {
    }
}
