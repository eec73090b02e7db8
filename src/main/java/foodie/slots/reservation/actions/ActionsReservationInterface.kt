/*
 * Declares the view and view-model contracts for the dialog that cancels or extends an existing
 * slot reservation.
 */
package foodie.slots.reservation.actions

import foodie.slots.reservation.slots.SlotReservation

interface ActionsReservationInterface {
    interface View {
        fun onExtended()
        fun onCancelled()
        fun showError()
    }

    interface ViewModel {
        fun getReservation(): SlotReservation
        fun attachView(view: View)
        fun cancel()
        fun extend()
        fun detachView()
    }
}
