/*
 * Renders one SlotStatus as a legend row: a colored indicator plus a text label, or, for FULL, an
 * image in place of the indicator. It plugs into GenericAdapter through the Binder interface, so
 * the adapter calls bind with each status item.
 */
package foodie.slots.reservation.slots.status

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lordalio.Foodie.R
import foodie.extensions.getColorCompat
import foodie.generics.GenericAdapter

class SlotStatusDescriptionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), GenericAdapter.Binder<SlotStatus> {

    override fun bind(data: SlotStatus) {
        with(itemView) {
            // The when covers all four SlotStatus values, so adding a value forces a new branch
            // here.
            when (data) {
                SlotStatus.AVAILABLE -> {
                    findViewById<View>(R.id.status_indicator).setBackgroundColor(context.getColorCompat(R.color.prisma_green))
                    findViewById<TextView>(R.id.order_status_desc).text = context.getString(R.string.available)
                }
                SlotStatus.SOME_ORDERS -> {
                    findViewById<View>(R.id.status_indicator).setBackgroundColor(context.getColorCompat(R.color.prisma_yellow))
                    findViewById<TextView>(R.id.order_status_desc).text = context.getString(R.string.some_orders)
                }
                SlotStatus.NEARLY_FULL -> {
                    findViewById<View>(R.id.status_indicator).setBackgroundColor(context.getColorCompat(R.color.prisma_light_brown))
                    findViewById<TextView>(R.id.order_status_desc).text = context.getString(R.string.nearly_full)
                }
                SlotStatus.FULL -> {
                    // FULL is the only branch that changes visibility: it hides the colored
                    // indicator and shows the image view instead of recoloring it.
                    findViewById<View>(R.id.status_indicator).visibility = View.GONE
                    findViewById<ImageView>(R.id.image_slot_almost_full_indicator).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.order_status_desc).text = context.getString(R.string.slot_closing)
                }
            }
        }
    }
}
