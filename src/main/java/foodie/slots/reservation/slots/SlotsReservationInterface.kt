/*
 * Defines the contract between the slot reservation screen and its view model. The view model is
 * handed a View to report loading, slots, errors and outcomes, and receives the user's fetch,
 * expand, select and reserve requests.
 */
package foodie.slots.reservation.slots

import foodie.apiresponses.store.TransitionConfig

interface SlotsReservationInterface {

    interface View {

        fun showLoader(show: Boolean)

        fun showSlots(slots: List<SlotItem>)

        fun showError()

        fun onReserved()

        fun showOnlinePaymentWarning()

        fun showTransitionPopup(config: TransitionConfig)
    }

    interface ViewModel {

        fun attachView(view: View)

        fun detachView()

        fun fetchSlots()

        fun reserveSlot()

        fun toggleExpand(header: SlotHeader)

        fun selectSlot(item: SlotRow)

    }

}
