/*
 * Defines the contract between a store screen and the object that drives it. View holds the
 * rendering and navigation callbacks, and ViewModel holds the queries and actions the screen
 * triggers.
 */
package foodie.store

import foodie.apiresponses.store.OpeningTime
import foodie.apiresponses.store.Place

interface StoreInterface {

    interface View {
        fun generateStoreLayout(place: Place)

        fun setAddOnServices(place: Place)

        fun showLoader(show: Boolean)

        fun showStoreInfo(place: Place)

        fun updateFavoriteView(favOn: Boolean)

        fun showTransitionBanner(place: Place)

        fun showError()

        fun showPhoneNumbers(place: Place)

        fun showOpeningTimes(place: Place, openingTimes: List<OpeningTime>, week: String)

        fun showLocation(place: Place)

        fun showMarketingImage(url: String)

        fun updateStoreSelectIcon(place: Place, placeSelected: Boolean)

        fun updateOnClickListeners(place: Place)

        fun restartApp()

        fun onStoreSelected()
    }

    interface ViewModel {
        fun getPlaceQuery(guid: String)

        fun favoriteClickHandler(place: Place)

        /**
         * Nullable, so callers must handle an absent list as well as an empty one.
         */
        val favoritePlaces: List<Place>?

        fun selectStore(place: Place)

        fun removeFavorite(place: Place)

        fun addFavorite(place: Place)

        /**
         * Returns a nullable Boolean, so callers must treat null separately from false.
         */
        fun isPlaceFavorite(place: Place): Boolean?

        fun getStoreOpeningTimes(place: Place)

        fun loadFeedbackPage(place: Place)

        fun attachView(view: View)

        fun detachView()

        fun isPlaceSelected(place: Place): Boolean
    }
}
