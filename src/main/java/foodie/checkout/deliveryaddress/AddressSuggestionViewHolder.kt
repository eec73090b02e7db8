/*
 * Shows one address Suggestion as a list row, with street name and building on one text line and
 * zip code and city below.
 */
package foodie.checkout.deliveryaddress

import android.content.Context
import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.recyclerview.widget.RecyclerView

import com.lordalio.Foodie.R

import foodie.apiresponses.foodieCheckout.Suggestion
import foodie.generics.GenericAdapter

class AddressSuggestionViewHolder(
    val context: Context,
    itemView: View
) : RecyclerView.ViewHolder(itemView),
    GenericAdapter.Binder<Suggestion> {

    /**
     * The row layout must contain these ids, since each lookup runs once when the holder is
     * created.
     */
    private var addressTv: TextView = itemView.findViewById(R.id.addressTv)
    private var zipCityTv: TextView = itemView.findViewById(R.id.zipCityTv)
    private var selectBtn: AppCompatButton = itemView.findViewById(R.id.selectBtn)

    override fun bind(data: Suggestion) {
        addressTv.text = String.format("%s %s", data.streetName, data.building)
        // %s joins zip code and city with one space, e.g. 10115 and Berlin give 10115 Berlin, and
        // prints a null value as null.
        zipCityTv.text = String.format("%s %s", data.zipCode, data.city)
    }
}
