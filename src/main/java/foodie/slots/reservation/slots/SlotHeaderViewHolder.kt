/*
 * Binds a SlotHeader into a RecyclerView row. The date string is formatted by DateTimeUtil into
 * the headerTitle text, and the expanded flag picks an up or down gray chevron for
 * btnExpandToggle. An empty date returns before either view is touched.
 */
package foodie.slots.reservation.slots

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.lordalio.Foodie.R

import foodie.generics.GenericAdapter
import foodie.util.DateTimeUtil

class SlotHeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), GenericAdapter.Binder<SlotHeader> {

    override fun bind(data: SlotHeader) {
        if (data.date.isEmpty()) {
            return
        }

        itemView.findViewById<TextView>(R.id.headerTitle).text = DateTimeUtil.getFormattedSlotDate(data.date)
        val drawableResource = if (data.expanded) R.drawable.chevron_up_gray else R.drawable.chevron_down_gray
        itemView.findViewById<ImageView>(R.id.btnExpandToggle).setImageResource(drawableResource)
    }

}
