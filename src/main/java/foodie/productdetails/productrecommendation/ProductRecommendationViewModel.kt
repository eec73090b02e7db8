/*
 * Loads recommended entries for an EAN, hands them to the attached view and keeps the last list
 * for getLastFetchedEntries. attachView must run before fetchRecommendedEntries, because view is
 * lateinit and is read immediately.
 */
package foodie.productdetails.productrecommendation

import foodie.api.FoodieApiInterface
import foodie.apiresponses.entry.Entry
import foodie.util.RetryWithDelayObservable

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class ProductRecommendationViewModel(val foodieApiUtil: FoodieApiInterface) : ProductRecommendationInterface.ViewModel {

    private var subscription: CompositeDisposable = CompositeDisposable()
    private var entryEan: String? = null
    lateinit var view: ProductRecommendationInterface.View
    private var entryList: List<Entry>? = null

    override fun detachView() {
        // clear, unlike dispose, cancels callbacks aimed at the detached view while letting the
        // same CompositeDisposable accept later fetches after the view reattaches.
        subscription.clear()
    }

    override fun attachView(view: ProductRecommendationInterface.View) {
        this.view = view
    }

    override fun getLastFetchedEntries(): List<Entry>? {
        return this.entryList
    }

    override fun fetchRecommendedEntries(ean: String) {
        view.setLoading(true)
        entryEan = ean
        // The request runs on the io scheduler and results arrive on the main thread; errors pass
        // through RetryWithDelayObservable before they reach the error callback.
        subscription.add(
                foodieApiUtil.getEntryRecommendations(ean)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .retryWhen(RetryWithDelayObservable(3, 3000))
                        .subscribe({
                            if (it != null) {
                                entryList = it.message.entryList
                                view.onRecommendedEntriesReady(it.message.entryList)
                            }
                        }, {
                            // A final failure only hides the loader, so the view never receives a
                            // list.
                            view.setLoading(false)
                        })
        )
    }

}
