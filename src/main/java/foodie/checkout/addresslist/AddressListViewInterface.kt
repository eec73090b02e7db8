/*
 * Pairs the two contracts: the View receives loading state, the fetched list and selections, while
 * the ViewModel is attached, asked to fetch and later detached.
 */
package foodie.checkout.addresslist

import foodie.apiresponses.user.DeliveryAddress

class AddressListViewInterface {

    interface View{
        fun setLoading(isLoading: Boolean)
        fun onAddressSelected(address:DeliveryAddress)
        fun onAddressListReady(addressList: List<DeliveryAddress>?)
    }

    interface ViewModel{
        fun attachView(view: View)
        fun detachView()
        fun getUserAddressList()
        fun getLastFetchedAddresses():List<DeliveryAddress>?
    }
}
