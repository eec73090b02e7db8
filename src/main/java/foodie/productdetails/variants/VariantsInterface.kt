/*
 * Defines the contract for choosing product variants. The view model loads images, works out which
 * colour and size are preselected for an entry, sorts sizes and handles colour and size taps. It
 * receives a VariantState so it can reach the view and the data. The view renders colours, sizes
 * and the current selections in response.
 */
package foodie.productdetails.variants

import android.widget.ImageView

import foodie.apiresponses.entry.ColorVariant
import foodie.apiresponses.entry.Entry
import foodie.apiresponses.entry.SizeVariant

interface VariantsInterface {

    interface ViewModel {
        fun attachView(view: View)
        fun detachView()
        fun loadImageInto(data: ColorVariant, view: ImageView)
        fun handleColorClick(variantState: VariantState, colorVariant: ColorVariant)
        fun checkVariantSelection(variantState: VariantState, sizeVariant: SizeVariant)
        /**
         * The view holders compare this result with ColorVariant.color to decide which cell to
         * highlight.
         */
        fun getPreselectedColor(colorVariants: List<ColorVariant>, entry: Entry): String
        /**
         * The input is colour variants, not sizes; the holders compare the result with
         * SizeVariant.size.
         */
        fun getPreselectedSize(colorVariants: List<ColorVariant>, entry: Entry): String
        fun handleSizeClick(variantState: VariantState, sizeVariant: SizeVariant)
        /**
         * Returns the sizes of the colour variant chosen for the entry, so sizes can be rendered
         * per colour.
         */
        fun getSelectedColorVariant(colorVariants: List<ColorVariant>, entry: Entry): List<SizeVariant>
        fun sortSizes(sizeVariants: List<SizeVariant>): List<SizeVariant>
        fun recreate(entry: Entry)
    }

    interface View {
        fun inflate()
        fun showVariants()
        fun renderColors()
        fun renderSizes(sizeVariants: List<SizeVariant>)
        fun renderSelectedColor()
        fun renderSelectedSize()
    }

}
