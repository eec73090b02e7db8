/*
 * Fetches the user's delivery addresses on the IO scheduler and hands them to the attached view on
 * the main thread, keeping the last successful list for getLastFetchedAddresses.
 */
package foodie.checkout.addresslist

import foodie.api.FoodieApiInterface
import foodie.apiresponses.user.DeliveryAddress

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class AddressListViewModel:AddressListViewInterface.ViewModel {
    private var subscription = CompositeDisposable()
    /**
     * Must be set through attachView before a response arrives, or the lateinit access throws.
     */
    lateinit var view: AddressListViewInterface.View
    private var addressList:List<DeliveryAddress>? = null
    val foodieApiUtil: FoodieApiInterface
    constructor(foodieApiUtil: FoodieApiInterface) {
        this.foodieApiUtil = foodieApiUtil
    }
    override fun detachView() {
        // clear disposes pending fetches but keeps the container usable, so a later attach can add
        // a new fetch.
        subscription.clear()
    }

    override fun attachView(view: AddressListViewInterface.View) {
        this.view = view
    }

    override fun getLastFetchedAddresses(): List<DeliveryAddress>? {
        return addressList
    }

    override fun getUserAddressList() {
          subscription.add(foodieApiUtil.getUserDeliveryAddresses()
              .subscribeOn(Schedulers.io())
              .observeOn(AndroidSchedulers.mainThread())
              .subscribe { response ->
                  response?.let { response ->
                      if (response.status == 200){
                          // Only a status of 200 stores and forwards the list; any other status
                          // leaves both the cached list and the view unchanged.
                          addressList = response.message.addresses
                          view.onAddressListReady(addressList)
                      }
                  }
              })
    }
}
