/*
 * Asks, after login, whether to keep the items collected in an anonymous session. Yes merges a
 * non-empty anonymous cart into the user's cart, and No discards the stored anonymous cart. Either
 * way, the callback given to newInstance runs when the dialog closes.
 */
package foodie.shoppinglist

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.lordalio.Foodie.R
import foodie.cart.CartDataUtil
import foodie.cart.CartUtil

class AnonymousCartAlertDialogFragment : DialogFragment() {

  private val cartDataUtil: CartDataUtil by lazy { CartDataUtil(requireContext()) }
  /**
   * Set only by newInstance. An instance built any other way, such as on recreation, has no
   * callback to run on dismiss.
   */
  private lateinit var onDismiss: () -> Unit

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

    val anonymousCart = cartDataUtil.anonymousCart
    // A null at any step of this chain leaves the count null.
    val itemsAmount = anonymousCart?.message?.shoppingList?.numItems
    val title = getString(
        R.string.shopping_list_anonymous_session_list_alert_on_login,
        itemsAmount.toString()
    )

    return AlertDialog.Builder(requireContext())
        .setTitle("Hei!")
        .setMessage(title)
        .setNegativeButton(R.string.no) { _, _ -> onNegative() }
        .setPositiveButton(R.string.yes) { _, _ -> onPositive() }
        .create()
  }

  override fun onDismiss(dialog: DialogInterface) {
    super.onDismiss(dialog)
    // Reading an unset lateinit throws, so a fragment that has no callback simply skips it.
    val callback = try { onDismiss } catch (e: UninitializedPropertyAccessException) { null }
    callback?.invoke()
  }

  private fun onNegative() {
    cartDataUtil.anonymousCart = null
  }

  private fun onPositive() {

    val anonymousCart = cartDataUtil.anonymousCart
    // A null or empty anonymous cart is left untouched, and nothing here clears the cart after
    // merging it.
    if (anonymousCart != null && !anonymousCart.isEmpty) {
      CartUtil.addAnonymousCartToUserCart(requireContext())
    }

  }

  companion object {

    fun newInstance(onDismiss: () -> Unit): AnonymousCartAlertDialogFragment {
      val dialog = AnonymousCartAlertDialogFragment()
      dialog.onDismiss = onDismiss
      return dialog
    }
  }

}
