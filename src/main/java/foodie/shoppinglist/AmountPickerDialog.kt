/*
 * Shows a dialog for choosing how much of a shopping item to put in the cart. Measured products
 * pick tenths on a NumberPicker whose integer value is ten times the displayed amount. Other
 * products pick whole units from 1 to 100. OK adds the chosen amount through CartUtil, Remove
 * removes the entry and Cancel does nothing.
 */
package foodie.shoppinglist

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.widget.NumberPicker
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.lordalio.Foodie.R
import foodie.apiresponses.cart.ShoppingItem
import foodie.apiresponses.entry.Entry
import foodie.cart.CartUtil
import foodie.util.StringUtil

class AmountPickerDialog {

  fun show(context: Context, shoppingItem: ShoppingItem) {

    val builder = AlertDialog.Builder(context)
    builder.setTitle(R.string.amount)
    // The context must be an Activity, otherwise this cast throws.
    val inflater = (context as Activity).layoutInflater
    val dialogView = inflater.inflate(R.layout.amount_selector, null)
    builder.setView(dialogView)

    val unitTv = dialogView.findViewById<TextView>(R.id.amount_unit)
    val unitText = (shoppingItem.entry.unitName?.toUpperCase())
    unitTv.text = unitText
    val productClass = shoppingItem.entry.productClass

    // Any product that is not measured shows the sale-unit label instead of the entry's unit name.
    if (productClass != "measured") {
      unitTv.setText(R.string.sale_unit)
    }

    val np: NumberPicker = dialogView.findViewById(R.id.amount_selector)

    setNpValues(np, shoppingItem.entry)
    setSelectedValue(np, shoppingItem)

    builder.setPositiveButton(R.string.ok) { dialog, which ->
      val productClassNotMeasured = shoppingItem.entry.productClass != "measured"
      if (productClassNotMeasured) {
          CartUtil.addItem(context, shoppingItem.entry, np.value.toString())
      } else {
          val amount = np.value.toDouble()
          // Picker value 25 displays "2.5", so dividing by 10 sends the amount 2.5.
          CartUtil.addItem(context, shoppingItem.entry, StringUtil.parseDoubleToString(amount.div(10)))
      }
    }

    builder.setNeutralButton(R.string.remove, {
      dialog, which -> CartUtil.removeItem(context, shoppingItem.entry, "0")
    })
    builder.setNegativeButton(R.string.cancel) {
      dialog, which -> Unit
    }

    val alertDialog = builder.create()
    // Buttons exist only once the dialog is shown, so the Remove colour is set in the show
    // listener.
    alertDialog.setOnShowListener(DialogInterface.OnShowListener { dialog ->
      alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(Color.RED)
    })
    alertDialog.show()
  }

  private fun setSelectedValue(np: NumberPicker, shoppingItem: ShoppingItem) {
    val productClass = shoppingItem.entry.productClass
      if (productClass == "measured") {
        // An amount is selected only when its string equals a displayed entry; otherwise the
        // picker keeps its current value.
        for (displayValue in np.displayedValues) {
          if (displayValue == shoppingItem.amount.toString()) {
            // "2.5" becomes 25, and with minValue 1 the value 25 shows displayedValues[24], which
            // is "2.5".
            val value = (displayValue.toDouble() * 10).toInt()
            np.value = value
          }
        }
      } else {
        np.value = shoppingItem.amount.toInt()
      }
    }

  private fun setNpValues(np: NumberPicker, entry: Entry) {
    np.maxValue = 100
    np.minValue = 1
    np.wrapSelectorWheel = false
    val productClass = entry.productClass

    if (productClass == "measured") {
      val ar = mutableListOf<String>()
      for (i in 1..99) {
        val value = i.toFloat()
        ar.add((value/10).toString())
      }
      val stringArray = ar.toTypedArray()
      // maxValue becomes 98, so with minValue 1 the wheel runs from "0.1" to "9.8".
      np.maxValue = stringArray.size - 1
      np.displayedValues = stringArray
    }
  }
}
