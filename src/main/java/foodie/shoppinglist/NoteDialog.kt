/*
 * Shows a dialog for editing a shopping item's note and reports the outcome through two callbacks.
 * On OK, the trimmed text goes to onChange, or onRemove is called if the text is empty. Cancel
 * does nothing. A Remove button, coloured red when shown, is added only when the item already has
 * a note, and that note is prefilled.
 */
package foodie.shoppinglist

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.lordalio.Foodie.R
import foodie.apiresponses.cart.ShoppingItem

class NoteDialog {

    fun show(context: Context, shoppingItem: ShoppingItem, onChange: (String) -> Unit, onRemove: () -> Unit) {
        val builder: AlertDialog.Builder = AlertDialog.Builder(context)
        builder.setTitle(R.string.note)

        val viewInflated = View.inflate(context, R.layout.edit_note, null)

        builder.setView(viewInflated)
        builder.setPositiveButton(R.string.ok) { dialog, which ->
            val text = viewInflated.findViewById<EditText>(R.id.pickerNote).text.toString().trim()

            // The text is trimmed above, so a note of only spaces counts as empty and removes the
            // note instead of saving it.
            if (text.length > 0) {
                onChange(text)
            } else {
                onRemove()
            }
        }

        builder.setNegativeButton(R.string.cancel) { _, _ -> //on cancel
            //don't do anything
        }

        // Takes the first entry of notes, and falls back to the first string of notesStringList
        // when notes is null or empty.
        val notes = shoppingItem.notes?.getOrNull(0)?.notes ?: shoppingItem.notesStringList?.getOrNull(0)

        if (notes.isNullOrBlank().not()) {
            viewInflated.findViewById<EditText>(R.id.pickerNote).setText(notes)
            builder.setNeutralButton(R.string.remove) { _, _ ->
                onRemove()
            }
        }

        val dialog: AlertDialog = builder.create()
        dialog.setOnShowListener {
            val remove = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
            remove.setTextColor(Color.RED);
        }

        dialog.show()
    }
}
