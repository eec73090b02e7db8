/*
 * Defines the contract between a product-details view model and its View. The view model must get
 * attachView before any call that reports back, and detachView stops outstanding work. It loads
 * favourites, entry details by EAN and variants, then pushes each result through a View callback
 * or showError. Other view-model methods turn an Entry into display strings. Setup methods decide
 * which show and hide calls the View gets for energy images, location and restriction icons. The
 * languageSwitchTriggered flag travels unchanged from fetchEntryDetails to onDetailsReady.
 */
package foodie.productdetails

import android.app.Activity
import android.content.Context

import foodie.apiresponses.entry.Entry
import foodie.apiresponses.entry.SizeVariant
import foodie.apiresponses.entry.Variants

interface EntryDetailsInterface {

    interface ViewModel {
        fun attachView(view: View)
        fun detachView()
        fun getFavouriteEntries(context: Context)
        fun fetchEntryDetails(context: Context, ean: String, languageSwitchTriggered: Boolean)
        fun sortSizes(sizeVariants: List<SizeVariant>): List<SizeVariant>
        /**
         * sizeSelected and colorSelected may be null; the implementation stores them before asking
         * the View to recreate with the variant entry.
         */
        fun handleVariantClick(activity: Activity, variantEntry: Entry, sizeSelected: String?, colorSelected: String?)
        fun getDescription(context: Context, entry: Entry): CharSequence
        fun handleLocationClick(activity: Activity, entry: Entry)
        fun getEntryName(entry: Entry): String?
        fun getEntryPrice(entry: Entry): String
        fun getCartAwarePrice(entry: Entry, amountInCart: String): String
        fun getEntryEan(entry: Entry): String
        fun getEntryQuantity(entry: Entry): String
        fun getEntryCompPrice(entry: Entry): String
        fun getEntrySubName(entry: Entry): String?
        fun getLocationName(entry: Entry): String
        fun getEntryBrandName(entry: Entry): String
        fun getProductDeposit(entry: Entry): String
        fun isProductAvailable(entry: Entry): Boolean
        fun fetchVariants(context: Context, entry: Entry)
        fun setupIndoorMap(entry: Entry)
        fun handleEnergyInfo(entry: Entry)
        fun setupRestrictionsBlock(entry: Entry)
    }

    interface View {
        fun onFavouritesReady(favourites: List<Entry>)
        fun onDetailsReady(entry: Entry, languageSwitchTriggered: Boolean)
        fun onVariantsReady(variants: Variants)
        fun showError()
        fun recreate(entry: Entry, languageSwitchTriggered: Boolean)
        fun setLoading(isLoading: Boolean)
        fun onLanguageSwitchTriggered(triggered: Boolean)
        fun hideEnergyLabelView()
        fun hideEnergyTextView()
        fun hideEnergyClassView()
        fun showEnergyClassImage(cloudinaryImageUrl: String)
        fun showEnergyLabelImage(cloudinaryImageUrl: String)
        fun showPtProductView()
        fun showLocationView(entry: Entry)
        /**
         * The shown view model only ever passes true to these three restriction calls.
         */
        fun showOrderRestrictionIcon(toShow: Boolean)
        fun showDeliveryRestrictionIcon(toShow: Boolean)
        fun showAgeRestrictionIcon(toShow: Boolean)
        fun showInStoreAvailable()
        fun showInStoreNotAvailable()
        fun showOnlineAvailable()
        fun showOnlineNotAvailable()
    }
}
