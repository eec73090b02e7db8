/*
 * Searches for a query scoped to the selected place's uuid with a limit of 3. The result goes to
 * the attached view on the main thread. Failures are only logged.
 */
package foodie.search

import android.content.Context
import android.util.Log

import com.google.gson.Gson

import foodie.stores.PlaceDataUtil
import foodie.util.FoodieApiUtil

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import org.json.JSONObject

class CartViewSearchCallbackAdapterViewModel(val context: Context) : CartViewSearchCallbackAdapterInterface.ViewModel {
    lateinit var view: CartViewSearchCallbackAdapterInterface.View
    private var subscription = CompositeDisposable()
    private val gson: Gson by lazy { Gson() }

    override fun attachView(view: CartViewSearchCallbackAdapterInterface.View) {
        this.view = view
    }

    override fun detachView() {
        subscription.clear()
    }

    override fun getSearchEntries(newQuery: String) {
        // Clearing first disposes any search still running, so only the latest query's result
        // reaches the view.
        subscription.clear()
        subscription.add(
            FoodieApiUtil(context).getSearchEntries(resolveSearchParams(newQuery, gson))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ result ->
                    view.searchCallback(result)
                }, { error ->
                    Log.w("CartViewSearch", "Search request failed", error)
                })
        )
    }

    private fun resolveSearchParams(query: String, gson: Gson): JSONObject {
        val objectFactory = SearchQueryFactory(gson)
        // If no place is selected or its uuid is null, !! throws before any request is made, and
        // the exception reaches the caller of getSearchEntries.
        val uuid = PlaceDataUtil(context).selectedPlace?.uuid!!
        return objectFactory.createQuery(uuid, query, limit = 3)
    }
}
