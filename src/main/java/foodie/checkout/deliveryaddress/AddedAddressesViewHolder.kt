/*
 * Shows one saved DeliveryAddress as a list row, with street and building on the first text line
 * and zip code and city on the second.
 */
package foodie.checkout.deliveryaddress

import android.content.Context
import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.recyclerview.widget.RecyclerView

import com.lordalio.Foodie.R

import foodie.apiresponses.user.DeliveryAddress
import foodie.generics.GenericAdapter

class AddedAddressesViewHolder(
    val context: Context,
    itemView: View
) : RecyclerView.ViewHolder(itemView),
    GenericAdapter.Binder<DeliveryAddress> {

    /**
     * Views are looked up once when the holder is created, so each later bind only sets text.
     */
    private var addressTv: TextView = itemView.findViewById(R.id.addressTv)
    private var zipCityTv: TextView = itemView.findViewById(R.id.zipCityTv)
    private var selectBtn: AppCompatButton = itemView.findViewById(R.id.selectBtn)

    override fun bind(data: DeliveryAddress) {
        // Joins both parts with one space, e.g. Main St and 5 give Main St 5, and %s prints a null
        // part as null.
        addressTv.text = String.format("%s %s", data.partStreet, data.partBuilding)
        zipCityTv.text = String.format("%s %s", data.zip, data.city)
    }
}
