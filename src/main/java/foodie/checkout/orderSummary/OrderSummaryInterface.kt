/*
 * Defines the two-way contract for the order summary step of checkout. The ViewModel takes a
 * FoodieCheckoutState and loads addresses, payment methods, fees, prices and discount results. The
 * View receives each of these results through its own setter or show method. The ViewModel holds
 * the View given to attachView and reports back only through it, so attachView comes before any
 * other call and detachView ends pending work.
 */
package foodie.checkout.orderSummary

import foodie.apiresponses.cart.ShoppingItem
import foodie.apiresponses.foodieCheckout.Online
import foodie.apiresponses.foodieCheckout.OrderPriceResponse
import foodie.apiresponses.foodieCheckout.PaymentMethods
import foodie.apiresponses.foodieCheckout.StorePaymentMethodFeesResponse
import foodie.apiresponses.user.DeliveryAddress
import foodie.checkout.CheckoutSlot
import foodie.checkout.FoodieCheckoutState

interface OrderSummaryInterface {

    /**
     * Display side: the ViewModel pushes loader state, error text and loaded data here instead of
     * returning them from its own methods.
     */
    interface View {
        fun setPaymentMethodFees(response: StorePaymentMethodFeesResponse)
        fun setCustomerLoyaltyCardNumber(cardId: String?)
        fun setCustomerLoyaltyFlag(isLoyal: Boolean)
        fun showDayLimitation()
        fun showPickupLocation()
        fun showDriverAndCollectorMessages()
        fun setInvalidDiscountCode()
        fun setDiscountCode(discountCode: String)
        fun setupTosText()
        fun showShoppingItems(shoppingItems: List<ShoppingItem>)
        fun showPaymentMethods(paymentMethods: PaymentMethods, deliveryAddress: DeliveryAddress)
        fun showLoader(show: Boolean)
        fun showError(error: String?)
        fun showSelectedSlotView()
        fun showPriceBreakdownView(orderPriceResponse: OrderPriceResponse)
        fun showUserAddress(deliveryAddress: DeliveryAddress)
    }

    interface ViewModel {
        fun attachView(view: View)
        fun detachView()
        fun checkAllCartItems(isChecked: Boolean)
        fun start(state: FoodieCheckoutState)
        fun initializeAvailablePaymentMethods(checkoutState: FoodieCheckoutState, deliveryAddress: DeliveryAddress)
        fun getStorePaymentMethodFees(storeGuid: String)
        fun checkIfLoyalCustomer(checkoutState: FoodieCheckoutState)
        fun getOrderPrice(checkoutState: FoodieCheckoutState)
        /**
         * Pure queries that return values directly instead of going through the View.
         */
        fun getAreAllItemsReplaceable(shoppingItems: List<ShoppingItem>): Boolean
        fun isSlotMoreThanSevenDaysInFuture(slot: CheckoutSlot): Boolean
        /**
         * Two overloads: one maps a numeric payment type to a drawable, the other matches keywords
         * in a card name.
         */
        fun getPaymentTypeImage(type: Int): Int
        fun getPaymentTypeImage(name: String): Int
        fun getPaymentTypeString(paymentMethod: Online, deliveryAddress: DeliveryAddress):String
        fun checkOrderDiscountCode(deliveryId: Int, discountCode: String)
        fun getUserAddresses(addressId: Int, onSuccess: (List<DeliveryAddress>) -> Unit, onError: (String) -> Unit)
    }
}
