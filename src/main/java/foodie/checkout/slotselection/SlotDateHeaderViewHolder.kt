/*
 * Binds a date header row of the slot list, showing the formatted date and a chevron that points
 * up when the day is expanded and down when it is collapsed.
 */
package foodie.checkout.slotselection

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.lordalio.Foodie.R

import foodie.apiresponses.foodieCheckout.DeliverySlotObject
import foodie.generics.GenericAdapter
import foodie.util.DateTimeUtil

class SlotDateHeaderViewHolder constructor(itemView: View) : RecyclerView.ViewHolder(itemView), GenericAdapter.Binder<DeliverySlotObject> {

    private val headerTitle: TextView = itemView.findViewById(R.id.headerTitle)
    private val btnExpandToggle: ImageView = itemView.findViewById(R.id.btnExpandToggle)

    override fun bind(data: DeliverySlotObject) {
        // Rows with an empty date are left untouched, so a recycled holder keeps whatever it
        // showed before.
        if(data.date.isNotEmpty()){
            headerTitle.text = DateTimeUtil.getFormattedSlotDate(data)
            if (data.expanded) {
                btnExpandToggle.setImageResource(R.drawable.chevron_up_gray)
            } else {
                btnExpandToggle.setImageResource(R.drawable.chevron_down_gray)
            }
        }
    }
}
