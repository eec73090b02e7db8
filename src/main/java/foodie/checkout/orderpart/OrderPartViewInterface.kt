/*
 * Declares the callbacks a checkout part view gets when the user picks a delivery address or a
 * parcel point, plus attach and detach for a view model.
 */
package foodie.checkout.orderpart

import com.google.android.gms.maps.model.LatLng

import foodie.apiresponses.checkout.PostiLocation
import foodie.apiresponses.user.DeliveryAddress

object OrderPartViewInterface {
    interface View {
        fun onAddressSelected(addressLocation: LatLng, address: DeliveryAddress?)
        fun onPostiSelected(addressLocation: LatLng, address: PostiLocation?)
    }

    interface ViewModel {
        fun attachView(view: View)
        fun detachView()
    }
}
