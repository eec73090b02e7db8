/*
 * Pairs two contracts for a product list screen: a view model that is attached to and detached
 * from a view and starts loading from Bundle arguments or a JSON request, and a view that shows
 * loading, search results, suggestions, favourites and entries.
 */
package foodie.products

import android.os.Bundle
import android.widget.Button
import foodie.apiresponses.entry.Entry
import foodie.apiresponses.entry.SuggestionResponse
import foodie.apiresponses.search.Search2Response
import org.json.JSONObject

interface ProductListInterface {

    interface ViewModel {
        fun attachView(view: View)
        fun detachView()
        fun getProducts(args: Bundle)
        fun initApiCall(args: Bundle?, json: JSONObject, isRefresh: Boolean)
    }

    interface View {
        fun setLoading(show: Boolean)
        fun redrawView()
        fun showProducts(response: Search2Response, isRefresh: Boolean)
        fun showSuggestions(searchResponse: SuggestionResponse)
        fun showFavourites(searchResponse: SuggestionResponse)
        fun showAllProducts(products: List<Entry>)
        fun setSortOptionsBtnTint(sortOptionsBtn: Button)
    }
}
