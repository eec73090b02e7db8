/*
 * Fetches pickup locations for a terminal type and postcode on an IO thread and passes the
 * response data to the attached view on the main thread; failures are only logged.
 */
package foodie.checkout.service

import android.util.Log
import foodie.util.RetailerApiUtil

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class ServiceViewModel(val retailerApiUtil: RetailerApiUtil) : ServiceViewInterface.ViewModel {

    private var view: ServiceViewInterface.View? = null

    override fun attachView(view: ServiceViewInterface.View) {
        this.view = view
    }

    override fun getPostiPickupLocation(terminalType: String, postcode: String) {
        retailerApiUtil.getPostiPickupLocation(
            "1", "1", terminalType, postcode
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ postiterminalresponse ->
                view!!.showPostiTerminalRecyclerView(
                    postiterminalresponse.data
                )
            }, { error ->
                Log.e("ServiceViewModel", "Pickup location request failed", error)
            })
    }

}
