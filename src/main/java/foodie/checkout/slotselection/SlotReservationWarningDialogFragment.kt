/*
 * Shows a warning dialog about slot reservation. Its OK button runs a callback handed in through
 * newInstance, while the neutral button just closes the dialog.
 */
package foodie.checkout.slotselection

import android.app.Dialog
import android.os.Bundle

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import com.lordalio.Foodie.R

class SlotReservationWarningDialogFragment : DialogFragment() {

    private lateinit var onPositiveAction: () -> Unit

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.reservation_slot_selection_warning_title)
            .setMessage(R.string.reservation_slot_selection_warning_message)
            .setPositiveButton(R.string.ok) { _, _ ->
                if (::onPositiveAction.isInitialized) onPositiveAction()
            }
            .setNeutralButton(R.string.kumoa) { _, _ -> }
            .create()
    }
    companion object {
        fun newInstance(onPositiveAction: () -> Unit): SlotReservationWarningDialogFragment {
            val fragment = SlotReservationWarningDialogFragment()
            fragment.onPositiveAction = onPositiveAction
            return fragment
        }
    }
}
