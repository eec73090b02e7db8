/*
 * Backs the product-details screen: one View reference is set by attachView, and one
 * CompositeDisposable is shared by three fetches that run on the io scheduler and deliver on the
 * main thread. Any fetch or handler that touches entryView needs attachView first. The remaining
 * methods are synchronous; they format Entry fields through helper utilities or choose which View
 * show and hide calls to make.
 */
package foodie.productdetails

import android.app.Activity
import android.content.Context

import com.lordalio.Foodie.R

import foodie.apiresponses.entry.Entry
import foodie.apiresponses.entry.SizeVariant
import foodie.cart.CartUtil
import foodie.products.EntryDataUtil
import foodie.stores.PlaceDataUtil
import foodie.util.FoodieApiUtil
import foodie.util.FoodieImageUtil
import foodie.util.PriceUtil
import foodie.util.SharedPrefsUtil
import foodie.util.StoreUtil
import foodie.util.StringUtil

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class EntryDetailsViewModel : EntryDetailsInterface.ViewModel {

    private var subscription = CompositeDisposable()
    /**
     * Being lateinit, reading this before attachView throws UninitializedPropertyAccessException.
     */
    lateinit var entryView: EntryDetailsInterface.View

    // Letter sizes are ordered smallest to largest; any other size falls back to numeric ordering.
    override fun sortSizes(sizeVariants: List<SizeVariant>): List<SizeVariant> {
        val pairs: MutableList<Pair<Int, SizeVariant>> = mutableListOf()
        for (sizeVariant in sizeVariants) {
            // One size outside this table abandons letter ordering for the whole list, so [M, 42]
            // goes entirely to sortByNumbers; [L, XS, M] gets priorities 5, 2, 4 and comes back as
            // XS, M, L.
            val priority = when (sizeVariant.size) {
                "XXS"  -> 1
                "XS"   -> 2
                "S"    -> 3
                "M"    -> 4
                "L"    -> 5
                "XL"   -> 6
                "XXL"  -> 7
                "XXXL" -> 8
                "XXXXL"-> 9
                 else  -> return sortByNumbers(sizeVariants)
            }
            pairs.add(Pair(priority, sizeVariant))
        }
        return pairs.sortedBy { it.first }.map { it.second }
    }

    /**
     * Sorts by string first, then stably by length, so shorter strings come first and equal
     * lengths keep string order: ["10", "9", "38"] becomes "10", "38", "9" and then "9", "10",
     * "38".
     */
    private fun sortByNumbers(sizeVariants: List<SizeVariant>): List<SizeVariant> {
        val pairs: MutableList<Pair<Int, SizeVariant>> = mutableListOf()
        for (sizeVariant in sizeVariants.sortedWith(compareBy { it.size })) {
            pairs.add(Pair(sizeVariant.size.length, sizeVariant))
        }
        return pairs.sortedBy { it.first }.map { it.second }
    }

    override fun getDescription(context: Context, entry: Entry): CharSequence {
        val desc = entry.description
        // isNullOrBlank treats a whitespace-only description like a missing one, so it also ends
        // up as the empty string.
        val description: CharSequence = if (!desc.isNullOrBlank()) {
            desc
        } else {
            context.resources.getText(R.string.no_info)
        }
        // The "no info" placeholder is shown as an empty description
        when (description) {
            context.resources.getText(R.string.no_info) -> return ""
        }
        return description
    }

    override fun handleVariantClick(activity: Activity, variantEntry: Entry, sizeSelected: String?, colorSelected: String?) {
        // The selection is written before recreate, so it is already stored when the View rebuilds
        // for variantEntry.
        SharedPrefsUtil(activity).apply {
            selectedVariantsColor = colorSelected
            selectedVariantsSize  = sizeSelected
        }
        entryView.recreate(variantEntry, false)
    }

    override fun handleLocationClick(activity: Activity, entry: Entry) {
        activity.startActivity(StoreUtil(activity).getIndoorMapIntent(entry))
    }

    override fun detachView() {
        // clear rather than dispose leaves the composite usable, so later fetches can still be
        // added to it.
        subscription.clear()
    }

    override fun attachView(view: EntryDetailsInterface.View) {
        this.entryView = view
    }

    override fun getFavouriteEntries(context: Context) {
        // The empty error consumer keeps a failed load silent; without one, RxJava would raise
        // OnErrorNotImplementedException.
        subscription.addAll(
                EntryDataUtil(context).favouriteProducts
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ favourites -> entryView.onFavouritesReady(favourites) }, { })
        )
    }

    /**
     * Only status 200 forwards response.message.entry; any other status and any stream error both
     * end in showError. The place uuid is passed as null when no place is selected.
     */
    override fun fetchEntryDetails(context: Context, ean: String, languageSwitchTriggered: Boolean) {
        subscription.addAll(
                FoodieApiUtil(context)
                        .getEntryDetails(ean, languageSwitchTriggered, PlaceDataUtil(context).selectedPlace?.uuid)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ response ->
                            if (response.status == 200) entryView.onDetailsReady(response.message.entry, languageSwitchTriggered)
                            else entryView.showError()
                        }, { entryView.showError() })
        )
    }

    /**
     * Failures and non-200 results are dropped without telling the View.
     */
    override fun fetchVariants(context: Context, entry: Entry) {
        subscription.addAll(
                FoodieApiUtil(context)
                        .getProductVariants(entry)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ variants -> if (variants.status == 200) entryView.onVariantsReady(variants) }, { })
        )
    }

    override fun getEntryName(entry: Entry): String? {
        return entry.longName
    }

    override fun getEntryPrice(entry: Entry): String {
        return PriceUtil.getDisplayableEntryPrice(entry)
    }

    override fun getCartAwarePrice(entry: Entry, amountInCart: String): String {
        // With amountInCart "2", a non-package entry gets CartUtil.getCurrentPrice(entry, 2.0).
        // Zero, or productClass "package", falls back to the plain displayable price.
        return if (entry.productClass!="package" && StringUtil.parseStringToDouble(amountInCart) != 0.0)
            CartUtil.getCurrentPrice(entry, StringUtil.parseStringToDouble(amountInCart))
        else
            PriceUtil.getDisplayableEntryPrice(entry)
    }

    override fun getEntryEan(entry: Entry): String {
        return ("Ean: "+ entry.ean)
    }

    override fun getEntryQuantity(entry: Entry): String {
        val unit = entry.unitName
        // The literal text "null" counts as a missing unit, the same as a null unit, and yields an
        // empty string.
        return if (unit == null || unit == "null")
            ""
        else
            if (unit == "KPL")
                // KPL truncates quantity to a whole number, 3.0 giving "3 KPL"; other units print
                // two decimals, 1.5 giving "1.50" and the unit. String.format uses the default
                // locale, so the decimal separator follows the device.
                String.format("%d %s", entry.quantity.toInt(), unit )
            else
                String.format("%.2f %s", entry.quantity, unit )
    }

    override fun getEntryCompPrice(entry: Entry): String {
        return PriceUtil.getDisplayableCompPrice(entry)
    }

    override fun getEntrySubName(entry: Entry): String? {
        return entry.subname
    }

    override fun getLocationName(entry: Entry): String {
        return entry.aisleText ?: ""
    }

    override fun getEntryBrandName(entry: Entry): String {
        return entry.brandName ?: ""
    }

    override fun getProductDeposit(entry: Entry): String {
        return PriceUtil.getDisplayableTotalDeposit(entry)
    }

    override fun isProductAvailable(entry: Entry): Boolean {
        // inSelection makes the product count as available even when PriceUtil says it is not.
        return PriceUtil.isProductAvailable(entry) || entry.inSelection
    }

    override fun setupIndoorMap(entry: Entry) {
        entryView.showPtProductView()
        // The PT product view is always shown; the location view is added only when the entry has
        // some product location.
        if (entry.hasAnyProductLocation()) {
            entryView.showLocationView(entry)
        }
    }

    override fun handleEnergyInfo(entry: Entry) {
        // With energyInfo present, a missing or blank label hides both the label and text views.
        // With energyInfo absent, only the label and class views are hidden and the text view is
        // left alone.
        if (entry.energyInfo != null) {
            if (entry.energyInfo!!.rightArrow != null) {
                if (entry.energyInfo!!.rightArrow!!.imageId.isNotBlank()) {
                    val cloudinaryImageUrl = FoodieImageUtil.getCloudinaryImageUrl(entry.energyInfo.rightArrow.imageId)
                    entryView.showEnergyClassImage(cloudinaryImageUrl)
                } else {
                    entryView.hideEnergyClassView()
                }
            } else {
                entryView.hideEnergyClassView()
            }

            if (entry.energyInfo.label != null && entry.energyInfo.label.imageId.isNotBlank()) {
                val cloudinaryImageUrl = FoodieImageUtil.getCloudinaryImageUrl(entry.energyInfo.label.imageId)
                entryView.showEnergyLabelImage(cloudinaryImageUrl)
            } else {
                entryView.hideEnergyLabelView()
                entryView.hideEnergyTextView()
            }

        } else {
            entryView.hideEnergyLabelView()
            entryView.hideEnergyClassView()
        }
    }

    override fun setupRestrictionsBlock(entry: Entry) {
        // Each flag can only show its icon; a false condition makes no call, so an icon is never
        // hidden here.
        if (entry.containsAlcohol)
            entryView.showAgeRestrictionIcon(true)
        if (!entry.deliverable)
            entryView.showDeliveryRestrictionIcon(true)
        if (!entry.orderable)
            entryView.showOrderRestrictionIcon(true)
    }
}
