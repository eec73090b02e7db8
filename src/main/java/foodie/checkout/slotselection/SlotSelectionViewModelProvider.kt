/*
 * Acts as a factory function. Each invoke builds a new SlotSelectionViewModel with fresh API and
 * reservation helpers and the view's state as read at that moment.
 */
package foodie.checkout.slotselection

import android.content.Context

import foodie.util.FoodieApiUtil
import foodie.util.reservation.ReservationUtil

internal class SlotSelectionViewModelProvider constructor(
    private val context: Context,
    private val view: SlotSelectionView
) : () -> SlotSelectionViewModel {
    override fun invoke(): SlotSelectionViewModel {
        return SlotSelectionViewModel(
            context,
            FoodieApiUtil(context),
            view.state,
            ReservationUtil(context)
        )
    }
}
