/*
 * Groups the contract between the recommendation list view and its view model: the view model
 * fetches by EAN and reports loading state and results back through View.
 */
package foodie.productdetails.productrecommendation

import foodie.apiresponses.entry.Entry

class ProductRecommendationInterface {
    interface View {
        fun setLoading(isLoading: Boolean)
        fun onRecommendedEntriesReady(entryList: List<Entry>)
    }

    interface ViewModel {
        fun attachView(view: View)
        fun detachView()
        fun getLastFetchedEntries(): List<Entry>?
        fun fetchRecommendedEntries(ean: String)
    }
}
