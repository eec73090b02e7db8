/*
 * Binds one colour variant to a cell in a variant list. It loads the variant's image, outlines the
 * cell in purple when its colour equals the preselected colour, and otherwise uses the plain
 * border. The preselection is recomputed on every bind from the top product's colour variants and
 * the entry in the shared VariantState. A tap passes that same state and the variant to the view
 * model.
 */
package foodie.productdetails.variants

import android.view.View
import android.widget.ImageButton

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.lordalio.Foodie.R

import foodie.apiresponses.entry.ColorVariant
import foodie.generics.GenericAdapter

class VariantColorViewHolder(private val variantState: VariantState, itemView: View): RecyclerView.ViewHolder(itemView), GenericAdapter.Binder<ColorVariant> {

    private val imageButton = itemView.findViewById<ImageButton>(R.id.imageButton)
    private val itemCell = itemView.findViewById<View>(R.id.variantCell)

    override fun bind(data: ColorVariant) {
        variantState.viewModel.loadImageInto(data, imageButton)

        val preselectedColor =  variantState.viewModel.getPreselectedColor(variantState.variants.message.topProduct.colorVariants, variantState.entry)
        if(data.color == preselectedColor){
            itemCell.background = ContextCompat.getDrawable(variantState.activity, R.drawable.button_square_border_purple)

        } else {
            itemCell.background = ContextCompat.getDrawable(variantState.activity, R.drawable.button_square_border)
        }

        imageButton.setOnClickListener {
            variantState.viewModel.handleColorClick(variantState, data)
        }
    }
}
