/*
 * Row holder for the saved-contact list: it looks up its name, phone and email text views once
 * when the row is created, and each bind copies the matching fields of a delivery address into
 * them.
 */
package foodie.checkout.contactinfo

import android.content.Context
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.lordalio.Foodie.R

import foodie.apiresponses.user.DeliveryAddress
import foodie.generics.GenericAdapter

class AddedContactDetailViewHolder (val context: Context, itemView: View):
        RecyclerView.ViewHolder(itemView), GenericAdapter.Binder<DeliveryAddress> {

    private val nameTv = itemView.findViewById<TextView>(R.id.nameTv)
    private val phoneTv = itemView.findViewById<TextView>(R.id.phoneTv)
    private val emailTv = itemView.findViewById<TextView>(R.id.emailTv)

    override fun bind(data: DeliveryAddress) {
        this.nameTv.text = data.name
        this.phoneTv.text = data.phone
        this.emailTv.text = data.email
    }
}
