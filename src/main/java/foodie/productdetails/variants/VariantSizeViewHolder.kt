/*
 * Binds one size variant to a text cell. It shows the size and outlines the cell in purple when
 * the size equals the preselected size from the view model. The view model works that out from the
 * top product's colour variants and the entry. Tapping anywhere on the cell, not just the text,
 * sends the shared VariantState and the variant to handleSizeClick.
 */
package foodie.productdetails.variants

import android.view.View
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.lordalio.Foodie.R

import foodie.apiresponses.entry.SizeVariant
import foodie.generics.GenericAdapter

class VariantSizeViewHolder(private val variantState: VariantState, itemView: View): RecyclerView.ViewHolder(itemView), GenericAdapter.Binder<SizeVariant> {

    private val itemCell = itemView.findViewById<View>(R.id.variantCell)
    private val sizeText = itemView.findViewById<TextView>(R.id.sizeText)

    override fun bind(data: SizeVariant) {
        sizeText.text = data.size

        val preselectedSize =  variantState.viewModel.getPreselectedSize(variantState.variants.message.topProduct.colorVariants, variantState.entry)
        if(data.size == preselectedSize){
            itemCell.background = ContextCompat.getDrawable(variantState.activity, R.drawable.button_square_border_purple)

        } else {
            itemCell.background = ContextCompat.getDrawable(variantState.activity, R.drawable.button_square_border)
        }

        itemCell.setOnClickListener {
            variantState.viewModel.handleSizeClick(variantState, data)
        }
    }

}
