/*
 * Contract between the slot selection screen and its view model. The view model loads transition
 * data and delivery slots, handles slot picks and reservation removal, and drives the view's
 * rendering, loader, titles and errors.
 */
package foodie.checkout.slotselection

import foodie.apiresponses.foodieCheckout.DeliverySlotObject

interface SlotSelectionInterface {
    interface View {
        fun renderSlots(slots: List<DeliverySlotObject>, scrollToIndex: Int? = null)
        fun showLoader(show: Boolean)
        fun setupTransitionPopup(isVisible: Boolean)
        fun showError()
        fun setTitleDelivery()
        fun setTitlePickup()
        fun showDayLimitation()
    }

    interface ViewModel {
        fun attachView(view: SlotSelectionInterface.View)
        fun detachView()
        fun fetchTransitionData()
        fun getDeliverySlots(deliveryId: Int)
        fun timeSlotSelected(obj: DeliverySlotObject)
        fun removeReservation()
    }
}
