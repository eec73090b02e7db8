/*
 * Binds a SlotRow into a RecyclerView row showing the slot's time, total charge and a fill-level
 * indicator. The two-argument bind first applies selection-dependent styling: text colors, the
 * reserve label and the selected background. It then delegates to the one-argument bind, which
 * sets only the status indicator, price and time, so calling that one alone leaves earlier styling
 * untouched. Views are looked up with findViewById on every bind.
 */
package foodie.slots.reservation.slots

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.lordalio.Foodie.R

import foodie.apiresponses.checkout.Slot
import foodie.extensions.getColorCompat
import foodie.extensions.getColorFromAttr
import foodie.generics.GenericAdapter
import foodie.util.DateTimeUtil
import foodie.util.PriceUtil

class SlotRowViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), GenericAdapter.Binder<SlotRow> {

    override fun bind(data: SlotRow, selected: Boolean) {
        setSlotStatusStyle(data.slot, selected)
        bind(data)
    }

    override fun bind(data: SlotRow) {
        setSlotStatusBarColor(data.slot)
        itemView.findViewById<TextView>(R.id.slotPrice).text =
                itemView.context.getString(R.string.service_charge)+ " " + PriceUtil.getDisplayablePrice(getTotalSlotPrice(data.slot))
        itemView.findViewById<TextView>(R.id.slotTime).text = DateTimeUtil.getFormattedSlotTime(data.slot.startTime, data.slot.endTime)
    }

    /**
     * Adds the collection price to the slot price; e.g. 4.0 + 1.5 gives 5.5, which PriceUtil
     * formats after the service-charge label.
     */
    private fun getTotalSlotPrice(slot : Slot): Double {
        return slot.price.plus(slot.collectionPrice)
    }

    // Colors the status indicator by how full the slot is
    private fun setSlotStatusBarColor(slot: Slot) {
        // Both indicators are reset first because a recycled holder may still show the almost-full
        // icon from an earlier slot.
        itemView.findViewById<View>(R.id.statusIndicator).visibility = View.VISIBLE
        itemView.findViewById<ImageView>(R.id.imageSlotAlmostFullIndicator).visibility = View.GONE

        // Double division; e.g. 7 orders against a quota of 10 give 0.7. A quota of 0 gives
        // Infinity, or NaN when the count is also 0, and NaN matches no branch unless isFull is
        // set.
        val fillRatio = slot.orderCount.toDouble() / slot.orderQuota

        // Branches are checked in order, so isFull only decides when no earlier range matched:
        // 3/10 is green, 5/10 yellow, 7/10 light brown, 9/10 hides the bar for the almost-full
        // icon, and 10/10 makes it transparent.
        when {
            fillRatio in 0.0..0.33 -> itemView.findViewById<View>(R.id.statusIndicator).setBackgroundColor(getColor(R.color.prisma_green))
            fillRatio > 0.33 && fillRatio <= 0.66 -> itemView.findViewById<View>(R.id.statusIndicator).setBackgroundColor(getColor(R.color.prisma_yellow))
            fillRatio > 0.66 && fillRatio < 0.9 -> itemView.findViewById<View>(R.id.statusIndicator).setBackgroundColor(getColor(R.color.prisma_light_brown))
            fillRatio >= 0.9 && fillRatio < 1.0 -> {
                itemView.findViewById<View>(R.id.statusIndicator).visibility = View.GONE
                itemView.findViewById<ImageView>(R.id.imageSlotAlmostFullIndicator)
                        .visibility = View.VISIBLE
            }
            fillRatio >= 1.0 || slot.isFull -> itemView.findViewById<View>(R.id.statusIndicator).setBackgroundColor(getColor(R.color.transparent))
        }
    }

    private fun setSlotStatusStyle(slot: Slot, selected: Boolean) {
        val textColor = getTextColor(slot)
        itemView.findViewById<TextView>(R.id.slotTime).setTextColor(textColor)
        itemView.findViewById<TextView>(R.id.slotPrice).setTextColor(textColor)

        itemView.findViewById<TextView>(R.id.textViewReserve).setTextColor(
                if (slot.isFull) {
                    itemView.context.getColorCompat(R.color.gray)
                } else {
                    getAccentColor()
                }
        )
        itemView.findViewById<TextView>(R.id.textViewReserve).text = getReserveText(slot, selected)

        itemView.findViewById<LinearLayout>(R.id.selectedIndicator).setBackgroundColor(getBackgroundColor(selected))
    }

    /**
     * Full wins over selected, so a full slot reads full even when selected.
     */
    private fun getReserveText(slot: Slot, selected: Boolean) = when {
        slot.isFull -> itemView.context.getString(R.string.full)
        selected -> itemView.context.getString(R.string.reserved)
        else -> itemView.context.getString(R.string.reserve)
    }

    private fun getTextColor(slot: Slot) =
            itemView.context.getColorCompat(if (slot.isFull) R.color.gray else R.color.black)

    private fun getBackgroundColor(selected: Boolean) =
            if (selected) getAccentColor() else itemView.context.getColorCompat(R.color.white)

    /**
     * Resolved from a theme attribute, so the accent follows the active theme.
     */
    private fun getAccentColor() = itemView.context.getColorFromAttr(R.attr.additionalAccentColor)

    private fun getColor(resourceId: Int) = itemView.context.getColorCompat(resourceId)

}
