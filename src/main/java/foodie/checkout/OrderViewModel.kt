/*
 * Fetches the user's digital wallet and passes its id to the attached view so it can build the
 * order payload. attachView must run before a response arrives, because view is lateinit.
 */
package foodie.checkout

import android.content.Context
import android.util.Log
import foodie.api.FoodieApiInterface
import foodie.apiresponses.wallet.DigitalWalletResponse
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class OrderViewModel(val apiUtil: FoodieApiInterface, val context: Context) : OrderInterface.ViewModel {

    private lateinit var view: OrderInterface.View
    private var subscription: CompositeDisposable = CompositeDisposable()

    override fun loadDigitalWallet() {
        // The request runs on the IO scheduler and delivers on the main thread. Failures are only
        // logged, so the view is not called.
        subscription.add(
            apiUtil.syncWallet.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response: DigitalWalletResponse ->
                    view.initOrderPayload(response.message.walletId)
                }, { error: Throwable ->
                    Log.e("OrderViewModel", "Wallet sync failed", error)
                }))
    }

    override fun attachView(view: OrderInterface.View) {
        this.view = view
    }

    override fun detachView() {
        // clear disposes pending requests but keeps the container usable for a later load.
        subscription.clear()
    }
}
