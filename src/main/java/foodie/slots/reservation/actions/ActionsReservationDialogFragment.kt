/*
 * Shows a Material alert dialog for the current slot reservation, titled with its date and time,
 * with buttons to close it, cancel the reservation or extend it. The dialog builds its own view
 * model in onCreateDialog and forwards that view model's cancel, extend and error results to the
 * callbacks given to newInstance. The isInitialized check on each callback means a dialog without
 * them just ignores the results.
 */
package foodie.slots.reservation.actions

import android.app.Dialog
import android.os.Bundle

import androidx.fragment.app.DialogFragment

import com.lordalio.Foodie.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder

import foodie.util.DateTimeUtil
import foodie.util.DateUtils
import foodie.util.FoodieApiUtil
import foodie.util.reservation.ReservationUtil

import java.text.SimpleDateFormat
import java.util.Locale

class ActionsReservationDialogFragment : DialogFragment(), ActionsReservationInterface.View {

    /**
     * Created in onCreateDialog, so button handlers and view callbacks only run after that point.
     */
    private lateinit var viewModel: ActionsReservationInterface.ViewModel
    private lateinit var onCancelledAction: () -> Unit
    private lateinit var onExtendedAction: () -> Unit

    // Dates are formatted with a Finnish locale
    private val dateFormatter = SimpleDateFormat("dd-MM-yyyy", Locale("fi", "Fi"))
    private lateinit var onErrorAction: () -> Unit

    companion object {
        /**
         * Build the fragment through this factory only. The callbacks are lateinit and are set
         * nowhere else, so after recreation they stay unset and are skipped.
         */
        fun newInstance(
            onCancelled: () -> Unit,
            onExtended: () -> Unit,
            onError: () -> Unit
        ): ActionsReservationDialogFragment {
            val fragment = ActionsReservationDialogFragment()
            fragment.onCancelledAction = onCancelled
            fragment.onExtendedAction = onExtended
            fragment.onErrorAction = onError
            return fragment
        }
    }

    /**
     * getReservation uses a non-null assertion, so a reservation must already be stored in
     * ReservationUtil when the dialog opens; otherwise this throws.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        viewModel = ActionsReservationViewModel(
            FoodieApiUtil(requireContext()),
            ReservationUtil(requireContext())
        )
        viewModel.attachView(this)

        val reservation = viewModel.getReservation()

        val date = DateUtils.getDisplayableDate(
            reservation.deliveryDate, requireContext(), dateFormatter
        )
        // The title combines the date, formatted with dateFormatter, and the slot's start and end
        // times.
        val time = DateTimeUtil.getFormattedSlotTime(reservation.startTime, reservation.endTime)

        return MaterialAlertDialogBuilder(requireContext())
            .setTitle(getString(R.string.reservation_time, date, time))
            .setNeutralButton(R.string.cancel) { _, _ -> }
            .setNegativeButton(R.string.reservation_cancel) { _, _ -> viewModel.cancel() }
            .setPositiveButton(R.string.reservation_extend) { _, _ -> viewModel.extend() }
            .show()
    }

    /**
     * The callback is skipped when newInstance did not set it.
     */
    override fun onExtended() {
        if (::onExtendedAction.isInitialized) onExtendedAction()
    }

    override fun onCancelled() {
        if (::onCancelledAction.isInitialized) onCancelledAction()
    }

    override fun showError() {
        if (::onErrorAction.isInitialized) onErrorAction()
    }
}
