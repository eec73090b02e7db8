/*
 * Resolves which colour and size of a product count as selected, and switches products by
 * restarting the activity with a different entry. The resolvers share one order: the value saved
 * in SharedPrefsUtil, matched case-insensitively, then the variant whose ean is the current
 * entry's, then the first one. Click handlers save the choice first and then call recreate, so the
 * restarted screen resolves to what was clicked; checkVariantSelection uses the same resolvers to
 * move the screen onto the entry that matches them. sortSizes puts a colour's sizes in display
 * order.
 */
package foodie.productdetails.variants

import android.app.Activity
import android.content.Intent
import android.widget.ImageView

import com.lordalio.Foodie.R
import com.squareup.picasso.Picasso

import foodie.apiresponses.entry.ColorVariant
import foodie.apiresponses.entry.Entry
import foodie.apiresponses.entry.SizeVariant
import foodie.util.SharedPrefsUtil

import io.reactivex.disposables.CompositeDisposable

import kotlin.Pair

class VariantsViewModel(val activity: Activity): VariantsInterface.ViewModel {

    private  var subscription: CompositeDisposable = CompositeDisposable()
    /**
     * Set by attachView; reading it before that throws UninitializedPropertyAccessException.
     */
    lateinit var view: VariantsInterface.View
    val sharedPrefsUtil by lazy { SharedPrefsUtil(activity)}

    /**
     * Restarts the current activity on entry by reusing its own intent with the "entry" extra
     * replaced; the no-animation flag and both overridePendingTransition(0, 0) calls keep the swap
     * from animating.
     */
    override fun recreate(entry: Entry) {
        activity.intent.putExtra("entry", entry)
        activity.intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
        activity.finish()
        activity.overridePendingTransition(0, 0)
        activity.startActivity(activity.intent)
        activity.overridePendingTransition(0, 0)
    }

    override fun checkVariantSelection(variantState: VariantState, sizeVariant: SizeVariant) {
        val preselectedColor = getPreselectedColor(variantState.variants.message.topProduct.colorVariants, variantState.entry)
        val preselectedSize = variantState.viewModel.getPreselectedSize(variantState.variants.message.topProduct.colorVariants, variantState.entry)
        val variantList = getSelectedColorVariant(variantState.variants.message.topProduct.colorVariants, variantState.entry)
        // If the saved size is not offered in the current colour, the first size passed in
        // restarts the screen on that size's entry; the screen is finishing for the others.
        val isVariantContain = variantList.any { it1 -> it1.size.equals(preselectedSize) }

        // isFinishing turns true after the first recreate, so this branch restarts at most once
        // per pass over the sizes.
        if(!isVariantContain && !activity.isFinishing) {
            recreate(getVariantsEntry(sizeVariant.ean, variantState))
        }

        // Matches this size exactly against the resolved size (case matters here, unlike in
        // getPreselectedSize) and restarts only if it belongs to another entry. Example: saved
        // size M, the current entry is the S ean and the M variant has another ean, so the screen
        // restarts on that ean.
        if(preselectedColor == getPreselectedColor(variantState.variants.message.topProduct.colorVariants, variantState.entry)
                && sizeVariant.size.equals(preselectedSize) && (sizeVariant.ean != variantState.entry.ean)) {
            recreate(getVariantsEntry(sizeVariant.ean, variantState))
        }
    }

    override fun handleColorClick(variantState: VariantState, colorVariant: ColorVariant) {
        // Saved before resolving, so getSelectedColorVariant below picks the clicked colour's
        // sizes.
        SharedPrefsUtil(activity).selectedVariantsColor = colorVariant.color
        // Switches to the clicked colour's entry. It then keeps the saved size where that colour
        // offers it, else the entry's size, else the colour's first size; a colour without sizes
        // stays on its own entry.
        var entry = getVariantsEntry(colorVariant.image.ean, variantState)
        recreate(getVariantsEntry(getPreselectedSizeVariant(variantState.variants.message.topProduct.colorVariants, entry)?.ean ?: entry.ean, variantState))
    }

    override fun handleSizeClick(variantState: VariantState, sizeVariant: SizeVariant) {
        // Saved so getPreselectedSize on the restarted screen returns this size.
        SharedPrefsUtil(activity).selectedVariantsSize = sizeVariant.size
        recreate(getVariantsEntry(sizeVariant.ean, variantState))
    }

    /**
     * Linear search of the product's entries by ean where the first match wins; an unknown ean
     * falls back to the current entry, so recreate then reloads the same entry.
     */
    fun getVariantsEntry(variantEan: String, variantState: VariantState): Entry {
        variantState.variants.message.topProduct.entries.forEach { it ->
            if (it.ean == variantEan) {
                return it
            }
        }

        return variantState.entry
    }

    override fun loadImageInto(data: ColorVariant, view: ImageView) {
        // The first size's variantImage stands for the whole colour; a null or empty size list
        // gets the placeholder drawable.
        if(data.sizeVariants != null && data.sizeVariants.isNotEmpty()) {
            val variantImage = data.sizeVariants.get(0).variantImage
            Picasso.with(activity).load(variantImage).fit().centerInside().into(view)
        } else {
            Picasso.with(activity).load(R.drawable.ic_product_placeholder).fit().centerInside().into(view)
        }
    }

    fun getImageUrl(data: ColorVariant, domain: String): String {
        // domain is joined with a single slash, so a trailing slash in it gives a double slash;
        // ean 123 gives domain/images/entries/320x480/123_0.png.
        return "$domain/images/entries/320x480/${data.image.ean}_0.png"
    }

    /**
     * Order of preference: saved size (any case), then the entry's own ean, then the first size.
     * Gives null if that colour has no sizes.
     */
    private fun getPreselectedSizeVariant(variantAttributeDigest: List<ColorVariant>, entry: Entry): SizeVariant? {
        val selectedSize = sharedPrefsUtil.selectedVariantsSize ?: ""
        val sizeVariants = getSelectedColorVariant(variantAttributeDigest, entry)
        sizeVariants.forEach { it ->
            if(it.size.equals(selectedSize, true)) {
                return it
            }
        }

        sizeVariants.forEach { it ->
            if(it.ean == entry.ean) {
                return it
            }
        }

        return sizeVariants.firstOrNull()
    }

    override fun getPreselectedSize(colorVariants: List<ColorVariant>, entry: Entry): String {
        val selectedSize = sharedPrefsUtil.selectedVariantsSize ?: ""

        val sizeVariants = getSelectedColorVariant(colorVariants, entry)
        sizeVariants.forEach {
            if (it.size.equals(selectedSize, true)) {
                // Returns the saved spelling, not the variant's: a saved m against a variant M
                // returns m.
                return selectedSize
            }
        }

        sizeVariants.forEach {
            if(it.ean == entry.ean) {
                return it.size
            }
        }

        // Reached when the saved size is not offered in this colour and the entry's ean is not
        // among its sizes; the saved size is still returned, so checkVariantSelection finds no
        // match and restarts on the first size it is given.
        return selectedSize
    }


    override fun getPreselectedColor(colorVariants: List<ColorVariant>, entry: Entry): String {
        val selectedColor = sharedPrefsUtil.selectedVariantsColor ?: ""

        colorVariants.forEach {
            if(it.color.equals(selectedColor, true)) {
                return selectedColor
            }
        }

        colorVariants.forEach { colorVariant ->
            colorVariant.sizeVariants.forEach {
                if(it.ean == entry.ean){
                    return colorVariant.color
                }
            }
        }

        // Falls back to the first colour, or to an empty string when the list is empty.
        return if(colorVariants.isNotEmpty()) colorVariants[0].color else ""
    }

    override fun getSelectedColorVariant(colorVariants: List<ColorVariant>, entry: Entry): List<SizeVariant> {
        val selectedColor = SharedPrefsUtil(activity).selectedVariantsColor ?: ""
        colorVariants.forEach {
            if (it.color.equals(selectedColor, true)) {
                return it.sizeVariants
            }
        }

        colorVariants.forEach { colorVariant ->
            colorVariant.sizeVariants.forEach {
                if(it.ean == entry.ean) {
                    return colorVariant.sizeVariants
                }
            }
        }

        // Needs at least one colour: an empty list throws IndexOutOfBoundsException here.
        return colorVariants[0].sizeVariants
    }

    override fun detachView() {
        subscription.clear()
    }

    override fun attachView(view: VariantsInterface.View) {
        this.view = view
    }

    // Orders letter sizes by rank; if any size is not a known letter size, sorts all by number instead
    override fun sortSizes(sizeVariants: List<SizeVariant>): List<SizeVariant>{
        // Ranks letter sizes 1 to 9 from XXS to XXXXL by exact, case-sensitive match. Example: L,
        // S, M become (5,L), (3,S), (4,M) and come out as S, M, L.
        var sizeNumberPair: List<Pair<Int, SizeVariant>> = mutableListOf()
        // The first size that is not one of these nine labels abandons the ranking and returns
        // sortByNumbers of the whole input.
        sizeVariants.forEach { it ->
            when (it.size) {
                "XXS" -> {
                    sizeNumberPair = sizeNumberPair.plus(Pair(1, it))
                }
                "XS" -> {
                    sizeNumberPair = sizeNumberPair.plus(Pair(2, it))
                }
                "S" -> {
                    sizeNumberPair = sizeNumberPair.plus(Pair(3, it))
                }
                "M" -> {
                    sizeNumberPair = sizeNumberPair.plus(Pair(4, it))
                }
                "L" -> {
                    sizeNumberPair = sizeNumberPair.plus(Pair(5, it))

                }
                "XL" -> {
                    sizeNumberPair = sizeNumberPair.plus(Pair(6, it))

                }
                "XXL" -> {
                    sizeNumberPair = sizeNumberPair.plus(Pair(7, it))

                }
                "XXXL" -> {
                    sizeNumberPair = sizeNumberPair.plus(Pair(8, it))

                }
                "XXXXL" -> {
                    sizeNumberPair = sizeNumberPair.plus(Pair(9, it))

                }
                else -> return sortByNumbers(sizeVariants)
            }
        }

        // sortedBy is stable, so equal ranks keep their input order.
        return sizeNumberPair.sortedBy {
            it.first
        }.map {
            it.second
        }
    }

    private fun sortByNumbers(sizeSizeVariants: List<SizeVariant>): List<SizeVariant> {
        var sizeNumberPair: List<Pair<Int, SizeVariant>> = mutableListOf()

        // Sorts by text, then the stable sort by length below puts shorter strings first, which
        // orders plain whole numbers without leading zeros: 10, 8, 12, 9 sort to 10, 12, 8, 9,
        // then to 8, 9, 10, 12.
        sizeSizeVariants.sortedBy { it.size }.forEach { it ->
            sizeNumberPair = sizeNumberPair.plus(Pair(it.size.length, it))
        }

        return sizeNumberPair.sortedBy {
            it.first
        }.map {
            it.second
        }
    }

}
