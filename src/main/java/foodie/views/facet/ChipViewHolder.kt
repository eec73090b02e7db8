/*
 * Binds a Chip into a RecyclerView row for the generic adapter: it writes the title and count,
 * then styles the row by selection state. A selected chip gets a solid accent background, a white
 * title and a visible delete icon, with its count hidden. An unselected chip gets an accent
 * outline, a black title and a visible count.
 */
package foodie.views.facet

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.lordalio.Foodie.R

import foodie.extensions.getColorCompat
import foodie.extensions.getColorFromAttr
import foodie.extensions.getDrawableCompat
import foodie.generics.GenericAdapter
import foodie.util.Util

class ChipViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), GenericAdapter.Binder<Chip> {

    override fun bind(data: Chip) {
        with(itemView) {
            findViewById<TextView>(R.id.chip_title).text = data.title
            findViewById<TextView>(R.id.chip_count).text = data.count
            render(this, data)
        }
    }

    /**
     * The accent comes from a theme attribute, so it follows the theme of the row's context.
     */
    private fun getAccentColor() = itemView.context.getColorFromAttr(R.attr.baseAccentColor)

    /**
     * Both branches set the same four properties, so no styling from a previously bound chip stays
     * on a recycled row.
     */
    private fun render(view: View, chip: Chip) {
        if (chip.checked) {
            view.background =
                Util.changeDrawableSolid(view.context.getDrawableCompat(R.drawable.shape_chip_selected), getAccentColor())
            view.findViewById<ImageView>(R.id.delete_image).visibility = View.VISIBLE
            // INVISIBLE keeps the count's space in the layout while the chip is selected.
            view.findViewById<TextView>(R.id.chip_count).visibility = View.INVISIBLE
            view.findViewById<TextView>(R.id.chip_title).setTextColor(view.context.getColorCompat(R.color.white))

        } else {
            view.background =
                Util.changeDrawableStroke(view.context.getDrawableCompat(R.drawable.shape_chip), getAccentColor())
            view.findViewById<ImageView>(R.id.delete_image).visibility = View.INVISIBLE
            view.findViewById<TextView>(R.id.chip_count).visibility = View.VISIBLE
            view.findViewById<TextView>(R.id.chip_title).setTextColor(view.context.getColorCompat(R.color.black))
        }
    }
}
