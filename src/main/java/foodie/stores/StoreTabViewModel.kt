/*
 * Handles store selection for the stores tab: selectStore runs PlaceUtil.changeStore on the IO
 * scheduler and reports loading, errors and success to the attached view on the main thread.
 * attachView must be called before selectStore, because view is lateinit; the adapter calls it
 * when it is constructed. Every subscription goes into one CompositeDisposable, which detachView
 * clears.
 */
package foodie.stores

import android.content.Context

import foodie.api.FoodieApiInterface
import foodie.api.RetailerApiInterface
import foodie.apiresponses.store.Place
import foodie.profile.ProfileDataUtil
import foodie.util.PlaceUtil
import foodie.util.SharedPrefsUtil

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class StoreTabViewModel(
    private val retailerApi: RetailerApiInterface,
    private val foodieApi: FoodieApiInterface,
    val context: Context) : StoresTabFragmentInterface.ViewModel {

    lateinit var view: StoresTabFragmentInterface.View
    val sharedPrefsUtil = SharedPrefsUtil(context)
    val placeDataUtil = PlaceDataUtil(context)
    val profileDataUtil = ProfileDataUtil(context)
    val placeUtil=PlaceUtil(context)
    /**
     * detachView clears it rather than disposing it, so it can still take new subscriptions
     * afterwards.
     */
    private var subscription = CompositeDisposable()
    override fun attachView(view: StoresTabFragmentInterface.View) {
        this.view = view
    }

    override fun detachView() {
        subscription.clear()
    }

    override fun selectStore(place: Place) {
        view.closeKeyboard()
        view.showLoader(true)
        subscription.add(
                placeUtil.changeStore(place)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnError { view.showError() }
                        .doOnComplete { view.showLoader(false) }
                        .subscribe({
                            view.onStoreSelected()
                        }, { view.showLoader(false) })
        )
    }

    override fun getPlaces() {
        subscription.add(
            placeDataUtil.places
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { places ->
                }
        )
    }

    private fun setSelectedPlace(place: Place) {
        placeDataUtil.selectedPlace = place
        sharedPrefsUtil.themeUpdated = true
    }
}
