/*
 * Shows an alert warning that some products are not available. The positive button runs the
 * callback given to newInstance, and the neutral button dismisses the dialog.
 */
package foodie.checkout.notAvailableProducts.warning

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.lordalio.Foodie.R

class NotAvailableProductsWarningDialogFragment : DialogFragment() {

  /**
   * The callback lives only in memory and not in the arguments. A dialog created through the
   * no-argument constructor, including one the system recreates, therefore has no callback, and
   * the isInitialized check turns the positive button into a no-op.
   */
  private lateinit var proceedClicked: () -> Unit

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    return AlertDialog
      .Builder(requireContext())
      .setTitle(R.string.not_available_products_warning_title)
      .setMessage(R.string.not_available_products_warning)
      .setPositiveButton(R.string.continue_to) { _: DialogInterface, _: Int ->
        if (::proceedClicked.isInitialized) proceedClicked()
      }
      .setNeutralButton(R.string.kumoa) { dialog: DialogInterface, _: Int -> dialog.dismiss() }
      .create()
  }

  companion object {
    /**
     * newInstance is the only place proceedClicked is assigned.
     */
    fun newInstance(proceedClicked: () -> Unit): NotAvailableProductsWarningDialogFragment =
      NotAvailableProductsWarningDialogFragment().apply { this.proceedClicked = proceedClicked }
  }
}
