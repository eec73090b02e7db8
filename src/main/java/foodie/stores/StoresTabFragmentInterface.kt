/*
 * Defines the store-tab contract: the View exposes loader, no-result, error and selection
 * callbacks, and the ViewModel loads and selects places once a View is attached.
 */
package foodie.stores

import foodie.apiresponses.store.Place

interface StoresTabFragmentInterface {
    interface View {
        fun showLoader(show: kotlin.Boolean)
        fun showNoResults(show: kotlin.Boolean)
        fun closeKeyboard()
        fun onStoreSelected()
        fun showError()
        fun restartApp()
    }

    interface ViewModel {
        fun getPlaces()
        fun attachView(view: View)
        fun detachView()
        fun selectStore(place: Place)
    }
}
