/*
 * Gives order-editing screens shared default behaviour, built on a Context they supply and on
 * their own cancelChanges. One method opens the order details screen with the order attached. The
 * other asks the user to confirm discarding edits and calls cancelChanges only when they accept.
 * Both do nothing while cxt is null.
 */
package foodie.orderdetails

import android.content.Context
import android.content.Intent

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

import com.lordalio.Foodie.R

import foodie.apiresponses.order.Order

import java.io.Serializable

interface OrderEditingInterface {

    val cxt: Context?

    fun cancelChanges()

    fun launchOrderDetailActivity(order: Order?, save: Boolean? = null) {
        cxt?.let {
            val intent = Intent(it, OrderDetailsActivity::class.java)
            // If an order details screen is already in the back stack, the activities above it are
            // cleared instead of stacking another one.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP;
            intent.putExtra("order_key", order as Serializable)
            if (save != null) {
                // Added only when given, so the receiving screen can tell an absent flag from
                // false.
                intent.putExtra("order_save_key", save)
            }
            it.startActivity(intent)
        }
    }

    fun showEditCancelConfirmation() {
        cxt?.let {
            val builder = AlertDialog.Builder(it)
            builder.setMessage(R.string.order_edit_discard_changes)
                .setCancelable(false)
                .setPositiveButton(R.string.ok) { dialog, _ ->
                    dialog.cancel()
                    cancelChanges()
                }
                .setNegativeButton(R.string.back) { dialog, _ ->
                    dialog.cancel()
                }
            val alert = builder.create()
            alert.show()
            // getButton returns the buttons only after show(), so the colouring has to come after
            // it.
            alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(
                ContextCompat.getColor(it, R.color.design_default_color_primary))
            alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(
                ContextCompat.getColor(it, R.color.design_default_color_primary))
        }
    }
}
