/*
 * Renders one recently used delivery choice as a list row: bind writes both an HTML-formatted
 * title and a leading icon onto the same TextView, each picked by the place's delivery type.
 */
package foodie.slots.reservation.deliverytype.lastused

import android.text.Html
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.lordalio.Foodie.R

import foodie.generics.GenericAdapter
import foodie.slots.reservation.DeliveryType
import foodie.slots.reservation.places.SelectedPlace

class LastUsedViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), GenericAdapter.Binder<SelectedPlace> {

    override fun bind(data: SelectedPlace) {
        renderTitle(data)
        renderIcon(data)
    }

    private fun renderTitle(selectedPlace: SelectedPlace) {
        // Delivery titles fill in the delivery address and the place name, while pickup titles
        // take only the place name; Html.fromHtml then parses any markup in the string.
        itemView.findViewById<TextView>(R.id.lastUsed).text = Html.fromHtml(when (selectedPlace.deliveryType) {
            DeliveryType.DELIVERY -> itemView.context.getString(R.string.reservation_last_used_delivery_title, selectedPlace.deliveryAddress, selectedPlace.place.name)
            DeliveryType.PICKUP -> itemView.context.getString(R.string.reservation_last_used_pickup_title, selectedPlace.place.name)
        })
    }

    private fun renderIcon(selectedPlace: SelectedPlace) {
        val iconDrawableRes = when (selectedPlace.deliveryType) {
            DeliveryType.DELIVERY -> R.drawable.ic_delivery_themed
            DeliveryType.PICKUP -> R.drawable.ic_click_and_collect_themed
        }
        // The icon goes on the left of the title, and the zeros leave no top, right or bottom
        // drawable.
        itemView.findViewById<TextView>(R.id.lastUsed).setCompoundDrawablesWithIntrinsicBounds(iconDrawableRes, 0, 0, 0)
    }

}
