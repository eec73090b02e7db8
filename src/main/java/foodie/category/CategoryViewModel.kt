/*
 * Loads the category list from the API on an IO thread and publishes it on the main thread through
 * a read-only LiveData that the UI observes. Each getCategories call adds a new subscription to
 * the shared CompositeDisposable, and a failing request is resubscribed through
 * RetryWithDelayObservable with the arguments 3 and 3000.
 */
package foodie.category

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import foodie.api.FoodieApiInterface
import foodie.apiresponses.category.CategoryData
import foodie.util.PlaceUtil
import foodie.util.RetryWithDelayObservable

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class CategoryViewModel(val foodieApiUtil: FoodieApiInterface, val placeUtil: PlaceUtil) : ViewModel() {

    private val categoryDataMutableLiveData: MutableLiveData<CategoryData> = MutableLiveData()
    val categoryDataLiveData: LiveData<CategoryData> = categoryDataMutableLiveData

    private val subscription = CompositeDisposable()

    fun getCategories() {

        subscription.add(foodieApiUtil.getCategories(null).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).retryWhen(RetryWithDelayObservable(3,
            3000
        )).subscribe({

            // Setting value directly is allowed here because observeOn moves delivery to the main
            // thread.
            categoryDataMutableLiveData.value = it.categoryData

        }, {
            // Once the retries are used up, the final error is consumed here and the current value is kept.
        }))

    }

    /**
     * Computed on every read; it throws if no place is selected, because of the !! on
     * selectedPlace.
     */
    val themeColor: Int
    get() = placeUtil.getPlaceTheme(placeUtil.selectedPlace!!).mainColor

}
