/*
 * Declares the contract between the order details screen and its view model. View holds the
 * rendering callbacks: order, user, store, product, price, payment and note sections, cancel and
 * repayment prompts, loaders, errors, editing feedback and theme changes. ViewModel holds view
 * attachment, formatting helpers that return display strings or drawables, and fetching and
 * cancelling orders. It also holds order editing: replaceability, notes, amounts, item changes and
 * saving or discarding them. The interfaces carry no state; implementers decide the order of
 * calls.
 */
package foodie.orderdetails

import android.graphics.drawable.Drawable

import foodie.apiresponses.cart.ShoppingItem
import foodie.apiresponses.foodieCheckout.PickupLocation
import foodie.apiresponses.order.Order
import foodie.apiresponses.store.PlaceTheme

interface OrderDetailsInterface {

    /**
     * Every member takes already-loaded data or flags, so a View only renders and returns nothing.
     */
    interface View {

        fun showError()
        fun notifyAdapterItemRemoved(itemPos: Int)
        fun notifyAdapterItemChanged(itemPos: Int)
        fun clearViews()
        fun updateView(order: Order)
        fun showOrderInfo(order: Order)
        fun showUserInfo(order: Order)
        fun showPickUpStoreInfo(pickupLocation: PickupLocation)
        fun showProductsInfo(order: Order)
        fun showPriceInfo(order: Order, codFee: Double)
        fun showPaymentInfo(order: Order)
        fun showBonusCardInfo(order: Order)
        fun showDeliveryAddressInfo(order: Order)
        fun showMessageToPicker(order: Order)
        fun showMessageToDriver(order: Order)
        fun showCancelOrderConfirmation(order: Order)
        fun setCancelOrderButton(order: Order, statusColor: Int)
        fun removeCancelOrderButton()
        fun showLoader(show: Boolean)
        fun showOrderNotEditableError()
        fun showUnAvailableProductsView(unavailableProducts: List<ShoppingItem>?)
        fun showOrderModified(show: Boolean)
        fun showOrderUpdated()
        fun showServiceStoreInfo(order: Order)
        fun showRepaymentDialog(order: Order, checkoutUrl: String)
        fun changeTheme(placeTheme: PlaceTheme, order: Order)
    }

    /**
     * attachView and detachView bracket the period in which the other calls can reach a View.
     */
    interface ViewModel {
        fun attachView(view: View)
        fun detachView()
        /**
         * A null title is allowed here, while getExtraFeeDesc must always return a string.
         */
        fun getExtraFeeTitle(paymentMethod: Int): String?
        fun getExtraFeeDesc(paymentMethod: Int, value: Double): String
        fun getPaymentLogo(order: Order): Drawable?
        fun getPaymentTypeTitle(order: Order): String
        fun getOrderPrice(order: Order, rate: Double?): String
        fun getTotalPrice(order: Order): String
        fun fetchOrderDetails(orderId: String)
        fun handleFeedbackButtonClick()
        fun cancelUserOrder(order: Order)
        fun enableOrderCancellation(order: Order)
        /**
         * The Local suffix and the Boolean argument mark a change made on the device, separate
         * from saveChanges.
         */
        fun modifyProductReplaceabilityLocal(
            shoppingItem: ShoppingItem,
            shouldLocalReplace: Boolean
        )

        fun setOrderEditingInfoViewVisibility(visible: Boolean)
        fun notifyLocalOrderUpdated()
        fun cancelChanges()
        fun saveChanges()
        fun showOrderEditingAvailabilityView(): Boolean
        fun renderOrderPriceValues(order: Order)
        /**
         * Removals and additions are passed as two lists so both can be applied in one save.
         */
        fun changeItemsAndSave(
            shoppingItemsToRemove: List<ShoppingItem>,
            shoppingItemsToAdd: List<ShoppingItem>
        )

        /**
         * The proceed callback lets the caller continue only after the previous store is restored.
         */
        fun revertToPreviousStore(proceed: () -> Unit)
        fun updateOrderListResponse()
        fun removeNote(order: Order, shoppingItem: ShoppingItem)
        fun changeNote(order: Order, shoppingItem: ShoppingItem, note: String)
        fun setPreviousSelectedStoreGuid(previousSelectedPlace: String)
        fun updateOrder(modifiedOrder: Order)
        fun loadCollectionStores(order: Order)
        /**
         * Returns the new amount as display text, while resolveAmount returns the numeric step
         * result.
         */
        fun updateProductAmount(order: Order, item: ShoppingItem, isIncrementSelected: Boolean): String
        fun resolveAmount(item: ShoppingItem, isIncrementClicked: Boolean): Double
    }

}
