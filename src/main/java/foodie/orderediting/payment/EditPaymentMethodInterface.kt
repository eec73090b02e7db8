/*
 * Declares the contract between the order payment-editing screen and its view model: the view
 * model loads payment options and submits changes, then drives the view through loading, error,
 * payment-redirect and close callbacks.
 */
package foodie.orderediting.payment

import foodie.apiresponses.foodieCheckout.Online
import foodie.apiresponses.foodieCheckout.PaymentMethods
import foodie.apiresponses.order.Order
import foodie.cart.LoadingInterface
import foodie.checkout.FoodiePaymentOptions

interface EditPaymentMethodInterface {
    interface View: LoadingInterface {
        fun onPaymentOptionsReceived(paymentMethods: PaymentMethods)
        /**
         * Defaults to requesting a refresh; the view model passes false only when a payment
         * session was finalized through the error path.
         */
        fun closeView(refreshRequired: Boolean = true)
        fun showError(errorString: String)
        fun showPaymentView(redirectUrl: String)
    }

    interface ViewModel {
        fun load(order: Order)
        fun attachView(view: View)
        fun detachView()
        fun finalizeOrderWithError(paymentSessionId: String)
        fun finalizeOrder(paymentSessionId: String)
        fun isSlotMoreThanSevenDaysInFuture(order: Order): Boolean
        fun changeOrderPaymentMethod(order: Order, paymentType: FoodiePaymentOptions)
        fun getPaymentTypeImage(name: String): Int
        fun getPaymentTypeImage(type: Int): Int
        fun getPaymentTypeString(paymentMethod: Online, invoiceNumber: String?): String?
    }
}
