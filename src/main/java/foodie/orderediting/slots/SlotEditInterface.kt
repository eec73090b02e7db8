/*
 * Defines the contract between the slot-editing dialog and its view model: the view model receives
 * the view through attachView and drives loading, slot rendering, errors, confirmation and
 * dismissal through View.
 */
package foodie.orderediting.slots

import foodie.apiresponses.foodieCheckout.DeliverySlotObject
import foodie.apiresponses.foodieCheckout.Slot
import foodie.apiresponses.order.Order

interface SlotEditInterface {
    interface View {
        fun setTitleDelivery()
        fun setTitlePickup()
        fun showLoader(show: Boolean)
        fun showDayLimitation()
        fun renderSlots(slots: MutableList<DeliverySlotObject>)
        fun showError()
        fun showSlotChanged()
        fun dismissDialog()
        fun refreshOrderView()
        fun showRepaymentDialog(order: Order, checkoutUrl: String)
    }

    /**
     * saveSlotChange accepts a null slot, for a save with nothing selected.
     */
    interface ViewModel {
        fun attachView(view: View)
        fun detachView()
        fun getDeliverySlots(order: Order)
        fun timeSlotSelected(obj: DeliverySlotObject)
        fun saveSlotChange(selectedSlot: Slot?, order: Order)
    }
}
