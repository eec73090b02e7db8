/*
 * Binds one order into a reused RecyclerView row through GenericAdapter.Binder. bind first fills
 * the text and icon fields synchronously, then resolves a store name for the location title.
 * Pickup orders, which have a nonzero pickupLocationId, take that name from the pickup stores
 * response held by PickupStoresUtil. Other orders load places in the background and match them by
 * store GUID. Because rows are reused, each bind cancels the previous places lookup and blanks the
 * title first, so a name from an earlier order cannot stay visible or arrive late.
 */
package foodie.orderhistory

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.lordalio.Foodie.R

import foodie.apiresponses.order.Order
import foodie.generics.GenericAdapter
import foodie.util.PickupStoresUtil
import foodie.util.PlaceUtil
import foodie.util.PriceUtil

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.net.HttpURLConnection

class OrderItemViewHolder(val context: Context, itemView: View) : RecyclerView.ViewHolder(itemView),
        GenericAdapter.Binder<Order> {

    /**
     * Created on first use, so rows that only show pickup orders never build a PlaceUtil.
     */
    private val placeUtil: PlaceUtil by lazy {
        PlaceUtil(context)
    }

    /**
     * Holds the places lookup from the latest bind so the next bind can cancel it.
     */
    private var placesDisposable: Disposable? = null

    private val pickupStoresUtil: PickupStoresUtil by lazy {
        PickupStoresUtil(context)
    }

    override fun bind(order: Order) {
            renderValues(itemView, order)
        renderStoreName(order)
    }

    private fun renderValues(itemView: View, order: Order) {
        val orderId = itemView.findViewById<TextView>(R.id.textOrderId)
        orderId.text = order.vendorId.toString()

        val price = itemView.findViewById<TextView>(R.id.servicePrice)
        price.text = PriceUtil.getDisplayablePrice(order.totalPrice)

        val title = itemView.findViewById<TextView>(R.id.serviceTitle)
        title.text = OrderItemViewModel.getServiceTitle(itemView.context, order)

        val logo = itemView.findViewById<ImageView>(R.id.serviceLogo)
        logo.setImageDrawable(OrderItemViewModel.getServiceLogo(itemView.context, order))

        val productCount = itemView.findViewById<TextView>(R.id.productCount)
        // getQuantityString chooses the plural form from numItems and also formats numItems into
        // the text, so 1 and 3 can give different wording.
        productCount.text = itemView.context.resources.getQuantityString(R.plurals.product, order.numItems, order.numItems);

        val dateText = itemView.findViewById<TextView>(R.id.dateText)
        dateText.text = OrderItemViewModel.getDateString(itemView.context, order)

        val deliveryStatus = itemView.findViewById<TextView>(R.id.orderStatus)
        deliveryStatus.text = OrderItemViewModel.getOrderStatusString(itemView.context, order)
    }

    private fun renderStoreName(order: Order) {
        // Without this, a slow lookup for the order previously bound here could write its store
        // name into this row.
        placesDisposable?.dispose()
        // A pickupLocationId of 0 marks the order as non-pickup, and the order goes down the
        // places path instead.
        val isPickUpOrder = order.deliverySlot.pickupLocationId != 0
        // Blanked on every bind so that a failed or unmatched lookup shows nothing instead of the
        // previous order's name.
        itemView.findViewById<TextView>(R.id.locationTitle).text = ""

        if (isPickUpOrder) {
            val response = pickupStoresUtil.pickupStoresResponse
            // The store name is only set from an already-held response with HTTP 200. With no
            // response or another status, the title stays empty.
            if (response != null && (response.status == HttpURLConnection.HTTP_OK)) {
                val collectionStores = response.message.collectionStores
                // Pickup locations from all collection stores are searched together, and the first
                // id match wins. With no match, the title stays empty.
                collectionStores.flatMap { it.pickupLocations }
                    .find { it.id == order.deliverySlot.pickupLocationId }
                    ?.also { location ->
                        val locationTitle = itemView.findViewById<TextView>(R.id.locationTitle)
                        locationTitle.text = location.name
                    }
            }
        }

        if (!isPickUpOrder) {
            // The empty error handler leaves the title blank when loading places fails.
            placesDisposable = placeUtil.getPlaces()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ places ->
                    // Store ids are compared without dashes
                    places.find { it.uuid.replace("-", "") == order.storeGuid.replace("-", "") }
                        ?.also { place ->
                            val locationTitle = itemView.findViewById<TextView>(R.id.locationTitle)
                            locationTitle.text = place.name
                        }
                }, { })
        }
    }
}
