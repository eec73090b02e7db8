/*
 * Binds a Place to a reservation list row. When the row is a CardView, the selected row's card
 * gets the accent colour. Distance is shown in metres or whole kilometres.
 */
package foodie.slots.reservation.places

import android.view.View
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.lordalio.Foodie.R

import foodie.extensions.getColorCompat
import foodie.extensions.getColorFromAttr
import foodie.generics.GenericAdapter

class PlaceReservationHolder(itemView: View)
  : RecyclerView.ViewHolder(itemView), GenericAdapter.Binder<Place> {

  override fun bind(data: Place, selected: Boolean) {
    val cardView = itemView as? CardView
    cardView?.let {
      val context = it.context
      // The background changes only if the row's root view is a CardView. Other roots just get the
      // text bound.
      val cardBackgroundColor = if (selected) context.getColorFromAttr(R.attr.additionalAccentColor) else context.getColorCompat(R.color.white)
      it.setCardBackgroundColor(cardBackgroundColor)
    }
    bind(data)
  }

  override fun bind(data: Place) {
    itemView.findViewById<TextView>(R.id.storeTitle).text = data.name
    itemView.findViewById<TextView>(R.id.storeAddress).text = data.address
    itemView.findViewById<TextView>(R.id.location).text = getLocationText(data.distance)
  }

  private fun getLocationText(distance: Float?) = when {
    distance == null -> "~ m"
    // The threshold is checked before rounding. 999.6 shows "1000 m", and 1500 shows "2 km"
    // because %.0f rounds half up.
    distance >= 1_000 -> "%.0f km".format(distance / 1_000)
    else -> "%.0f m".format(distance)
  }

}
