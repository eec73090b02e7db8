/*
 * Declares the contract between the checkout screen for one order part and its view model. The
 * view model builds the part's shopping items and one service view per delivery service, then
 * hands each result back through View callbacks.
 */
package foodie.checkout.serviceprovider

import com.google.android.gms.maps.model.LatLng

import foodie.apiresponses.cart.ShoppingItem
import foodie.apiresponses.checkout.Part
import foodie.apiresponses.checkout.PostiLocation
import foodie.apiresponses.entry.Entry
import foodie.apiresponses.user.DeliveryAddress
import foodie.checkout.service.ServiceView
import foodie.checkout.service.ServiceViewInterface

class ServiceProviderViewInterface {
    interface View {
        fun onServiceSelected(serviceView: ServiceViewInterface.View, serviceName: String)
        fun clearServiceSelection(selectedServiceView: ServiceViewInterface.View)
        fun onPostiSelected(addressLocation: LatLng, address: PostiLocation?)
        fun onAddressSelected(addressLocation: LatLng, address: DeliveryAddress?)
        fun onAddressAdded(addressLocation: LatLng)
        fun onShoppingItemsReady(products: List<ShoppingItem>)
        /**
         * index is the service's position inside its own delivery method, not a position counted
         * across all methods.
         */
        fun onServiceViewReady(index: Int, sv: ServiceViewInterface.View)
    }

    interface ViewModel {
        fun attachView(view: View)
        fun detachView()
        /**
         * Takes a height in dp and returns it in pixels.
         */
        fun minHeightForProductList(minSummaryHeightinDp: Int): Int
        fun initShoppingItems(products: List<Entry>)
        fun initServices(orderPart: Part, listener: ServiceView.OnSelectedListener)
        val orderPart: Part?
        val partCount: Int?
        val partIndex: Int?
        val isFoodie: Boolean?
        fun getExpandedShopHeight(currentHeight: Int, animatedValue: Int): Int
    }
}
