/*
 * Sends an edited picker or driver note for an order to the API and reports the outcome to the
 * attached view. attachView must be called before updateMessage, which shows the loader, picks the
 * endpoint by the collector flag and keeps the request in a CompositeDisposable that detachView
 * clears.
 */
package foodie.orderediting.messages

import android.content.Context

import foodie.api.FoodieApiInterface
import foodie.apiresponses.order.Order
import foodie.apiresponses.order.OrderEditResponse
import foodie.util.RetryWithDelayObservable

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class EditMessagesViewModel(val context: Context, val foodieApi: FoodieApiInterface): EditMessagesInterface.ViewModel {
    lateinit var view: EditMessagesInterface.View
    /**
     * clear() is used rather than dispose(), so the container stays usable and a later
     * updateMessage can still add requests to it.
     */
    private var subscription = CompositeDisposable()
    override fun attachView(view: EditMessagesInterface.View) {
        this.view = view
    }

    override fun detachView() {
        this.subscription.clear()
    }

    override fun updateMessage(order: Order, message: String, isCollectorMessage: Boolean) {
        view.showLoadingIndicator()
        val observable = if (isCollectorMessage){
            foodieApi.orderUpdateCollectorMessage(order, message)
        } else{
            foodieApi.orderUpdateDriverMessage(order, message)
        }
        // Requests run on the IO scheduler and results arrive on the main thread. A failed request
        // is resubscribed as far as RetryWithDelayObservable allows, and the error callback runs
        // only once it gives up.
        subscription.add(observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .retryWhen(RetryWithDelayObservable(3, 3000))
                .subscribe({ response: OrderEditResponse ->
                    if (response.message.updated){
                        view.closeView()
                    } else{
                        // A response can arrive with updated set to false; its error text, which
                        // may be null, is then passed on to the view.
                        view.showError(response.message.error)
                    }
                }, { _: Throwable ->
                    // The view substitutes a generic message when error is null.
                    view.showError(null)
                }))
    }

}
