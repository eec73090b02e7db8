/*
 * Builds the product's variant picker: on construction it inflates a layout into itself, fills a
 * horizontal colour list and a horizontal size list, then writes the preselected colour and size
 * into two text views. Every choice comes from the VariantState built below, whose
 * VariantsViewModel resolves it from saved preferences and the current entry. Filling the size
 * list also asks the view model to check each size, which can restart the activity on another
 * entry.
 */
package foodie.productdetails.variants

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.lordalio.Foodie.R

import foodie.apiresponses.entry.ColorVariant
import foodie.apiresponses.entry.Entry
import foodie.apiresponses.entry.SizeVariant
import foodie.apiresponses.entry.Variants
import foodie.generics.GenericAdapter

class VariantsView(activity: Activity, variants: Variants, entry: Entry): LinearLayout(activity), VariantsInterface.View {

    /**
     * Declared above the init block so it is set before inflate() reads it; placed below the init
     * block it would still be null while inflate() runs.
     */
    val variantState = VariantState(activity, entry, variants, VariantsViewModel(activity), this)

    init {
        inflate()
    }

    override fun inflate() {
        LayoutInflater.from(variantState.activity).inflate(R.layout.variants_layout, this, true)
        // The lists are built before the labels, and building the size list may already call
        // recreate, which finishes the activity.
        showVariants()
        renderSelectedColor()
        renderSelectedSize()
    }

    override fun renderSelectedColor() {
        findViewById<TextView>(R.id.variantsColor).text = variantState.viewModel.getPreselectedColor(variantState.variants.message.topProduct.colorVariants, variantState.entry)
    }

    override fun renderSelectedSize() {
        findViewById<TextView>(R.id.variantsSize).text = variantState.viewModel.getPreselectedSize(variantState.variants.message.topProduct.colorVariants, variantState.entry)
    }

    override fun showVariants() {
        renderColors()
        // The size list is the one for the colour that getSelectedColorVariant picks (saved
        // colour, else the colour holding the entry's ean, else the first), put into display order
        // by sortSizes.
        renderSizes(variantState.viewModel.sortSizes(variantState.viewModel.getSelectedColorVariant(variantState.variants.message.topProduct.colorVariants, variantState.entry)))
    }

    override fun renderColors() {
        val adapter = object: GenericAdapter<ColorVariant>(variantState.variants.message.topProduct.colorVariants) {
            override fun getLayoutId(position: Int, obj: ColorVariant) : Int{
                return R.layout.variant_colors
            }

            override fun getViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {
                return VariantColorViewHolder(variantState, view)
            }
        }

        findViewById<RecyclerView>(R.id.colorRecyclerView).layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        findViewById<RecyclerView>(R.id.colorRecyclerView).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.colorRecyclerView).adapter = adapter
    }


    override fun renderSizes(sizeVariants: List<SizeVariant>) {
        val adapter = object: GenericAdapter<SizeVariant>(sizeVariants) {
            override fun getLayoutId(position: Int, obj: SizeVariant): Int {
                return R.layout.variant_sizes
            }

            override fun getViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {
                return VariantSizeViewHolder(variantState, view)
            }
        }

        // Runs before the adapter is attached; the first size that leads to recreate finishes the
        // activity, and the isFinishing guard in checkVariantSelection keeps its first branch from
        // restarting again.
        sizeVariants.forEach {
            variantState.viewModel.checkVariantSelection(variantState, it)
        }

        findViewById<RecyclerView>(R.id.sizeRecyclerView).layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        findViewById<RecyclerView>(R.id.sizeRecyclerView).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.sizeRecyclerView).adapter = adapter
    }
}
