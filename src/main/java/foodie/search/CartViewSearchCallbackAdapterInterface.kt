/*
 * Contract for the cart-view search: the ViewModel runs getSearchEntries, and the View receives
 * results through searchCallback.
 */
package foodie.search

import foodie.apiresponses.search.Search2Response

interface CartViewSearchCallbackAdapterInterface {
    interface ViewModel {
        fun attachView(view: View)
        fun detachView()
        fun getSearchEntries(newQuery: String)
    }

    interface View {
        fun searchCallback(search2Response: Search2Response)
    }
}
