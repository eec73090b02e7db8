/*
 * Fills one delivery store card from a Place, showing its name, its address and its distance from
 * the device's last known location. The card is highlighted when the place is the store already
 * chosen in the shared checkout state. That state is read on every bind, so rebinding after a
 * selection changes the highlight.
 */
package foodie.checkout.deliveryStoreSelection

import android.content.Context
import android.view.View
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.lordalio.Foodie.R

import foodie.apiresponses.store.Place
import foodie.checkout.FoodieCheckoutState
import foodie.generics.GenericAdapter
import foodie.util.LocationUtil

class DeliveryStoreViewHolder(
    val context: Context,
    itemView: View,
    val state: FoodieCheckoutState
) : RecyclerView.ViewHolder(
    itemView
), GenericAdapter.Binder<Place> {
    /**
     * Store title
     */
    private val storeTitle: TextView = itemView.findViewById(R.id.storeTitle)

    /**
     * Store address
     */
    private val storeAddress: TextView = itemView.findViewById(R.id.storeAddress)

    /**
     * Card view
     */
    private val deliveryStoreCc: CardView = itemView.findViewById(R.id.deliveryStoreCc)

    /**
     * Store location.
     */
    private val location: TextView = itemView.findViewById(R.id.location)

    /**
     * Method to override bind method.
     */
    override fun bind(data: Place) {
        this.storeTitle.text = data.name
        this.storeAddress.text = data.address
        // The uuid is compared as is, hyphens included.
        if (this.state.storeGuid == data.uuid) {
            this.deliveryStoreCc.setCardBackgroundColor(
                ContextCompat.getColorStateList(
                    this.context,
                    R.color.prisma_cta_color
                )
            )
        } else {
            // Both branches set a colour because holders are reused. Without this branch, a
            // recycled card would keep the highlight of an earlier place.
            this.deliveryStoreCc.setCardBackgroundColor(
                ContextCompat.getColorStateList(
                    this.context,
                    R.color.white
                )
            )
        }
        // A new LocationUtil is built on each bind, and Place.getDistance formats the text from
        // its last known location.
        this.location.text = data.getDistance(LocationUtil(this.context).lastKnownLocation)
    }
}
