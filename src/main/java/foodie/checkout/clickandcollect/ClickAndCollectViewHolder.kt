/*
 * Binds one pickup location row: its name, its address, a highlight when its id matches the
 * checkout state's pickup location, and a distance from the device's last known location. The
 * adapter rebinds rows after a selection, and that is how the highlight moves.
 */
package foodie.checkout.clickandcollect

import android.content.Context
import android.location.Location
import android.view.View
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.lordalio.Foodie.R

import foodie.apiresponses.foodieCheckout.PickupLocation
import foodie.checkout.FoodieCheckoutState
import foodie.generics.GenericAdapter
import foodie.util.LocationUtil

class ClickAndCollectViewHolder constructor(val context: Context, itemView: View,  val state: FoodieCheckoutState) : RecyclerView.ViewHolder(itemView), GenericAdapter.Binder<PickupLocation> {
    private val storeTitle: TextView = itemView.findViewById(R.id.storeTitle)
    private val storeAddress: TextView = itemView.findViewById(R.id.storeAddress)
    private val storeSelected: CardView = itemView.findViewById(R.id.deliveryMethodCc)
    private val location: TextView = itemView.findViewById(R.id.location)

    override fun bind(data: PickupLocation) {
        storeTitle.text = data.name
        storeAddress.text = data.address
        // The match is by id. When no pickup location is chosen yet, every row gets the white
        // background.
        if (state.pickupLocation != null && state.pickupLocation?.id == data.id) {
            storeSelected.setCardBackgroundColor(ContextCompat.getColorStateList(context, R.color.prisma_cta_color)!!)
        } else {
            storeSelected.setCardBackgroundColor(ContextCompat.getColorStateList(context, R.color.white))
        }
        val distance = getDistance(data.lat, data.lon)
        location.text = distance
    }

    private fun getDistance(lat: Double, lon: Double): String {
        // A new LocationUtil is created on each bind. When no location is known, the label stays
        // empty.
        val lastKnownLocation = LocationUtil(context).lastKnownLocation

        if (lastKnownLocation != null) {
            val location2: Location = Location("")
            location2.latitude = lat
            location2.longitude = lon
            val distanceInMeters = lastKnownLocation.distanceTo(location2)
            // distanceTo gives meters, so the value is divided by 1000 and rounded to whole
            // kilometers. For example, 2,499 m becomes "2 km" and 400 m becomes "0 km".
            val distanceInKm = distanceInMeters / 1000
            return String.format("%.0f km", distanceInKm)
        }

        return ""
    }
}
