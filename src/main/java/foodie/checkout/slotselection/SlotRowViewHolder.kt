/*
 * Binds one delivery slot row. The row has a status bar or almost-full icon driven by booked
 * orders against quota, a label and indicator for the full or selected state, the combined service
 * charge and the time range. Colour is written into the status view's existing background
 * drawable. orderEdit switches the labels to the select wording.
 */
package foodie.checkout.slotselection

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.ShapeDrawable
import android.view.View
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.lordalio.Foodie.R

import foodie.apiresponses.foodieCheckout.DeliverySlotObject
import foodie.apiresponses.foodieCheckout.Slot
import foodie.generics.GenericAdapter
import foodie.util.DateTimeUtil
import foodie.util.PriceUtil

class SlotRowViewHolder constructor(
    itemView: View,
    val context: Context,
    private val orderEdit: Boolean = false
) : RecyclerView.ViewHolder(itemView), GenericAdapter.Binder<DeliverySlotObject> {

    private val slotTitle = itemView.findViewById<TextView>(R.id.slotTime)
    private val slotPrice = itemView.findViewById<TextView>(R.id.slotPrice)
    private val statusIndicator = itemView.findViewById<View>(R.id.statusIndicator)
    private val imageSlotAlmostFullIndicator =
        itemView.findViewById<View>(R.id.imageSlotAlmostFullIndicator)
    private val selectedIndicator = itemView.findViewById<View>(R.id.selectedIndicator)
    private val reserveText = itemView.findViewById<TextView>(R.id.textViewReserve)


    override fun bind(data: DeliverySlotObject) {
        // Rows without a slot return here and keep the content of their previous binding.
        val slot: Slot = data.slot ?: return
        setSlotStatusBarColor(statusIndicator, slot)
        setSlotStatusStyle(slot, data.selected, orderEdit)
        slotPrice.text = context.getString(R.string.service_charge) + " " +
                PriceUtil.getDisplayablePrice(getTotalSlotPrice(slot))
        slotTitle.text =
            DateTimeUtil.getFormattedSlotTime(slot.startTime, slot.endTime)
    }

    /**
     * The service charge is the slot price plus the collection price, so 4.90 + 1.00 shows 5.90.
     */
    private fun getTotalSlotPrice(slot: Slot): Double {
        return slot.price + slot.collectionPrice
    }

    private fun setSlotStatusBarColor(v: View, slot: Slot) {
        // Visibility is reset first because a recycled row may have been switched to the
        // almost-full icon earlier.
        statusIndicator.visibility = View.VISIBLE
        imageSlotAlmostFullIndicator.visibility = View.GONE
        // This is the ratio of booked orders to quota, so 14 of 20 gives 0.7. A zero quota gives
        // Infinity, which takes the last branch. If the count is also zero it gives NaN, which
        // matches no branch and leaves the colour as it was.
        val slotPercentage = slot.orderCount.toDouble() / slot.orderQuota
        // Branches are tried in order, so a full slot is transparent whatever its ratio. Shared
        // bounds go to the lower band, so 0.33 is green and 0.66 is yellow.
        when {
            slot.isFull -> setDrawableColor(v, R.color.transparent)
            slotPercentage in 0.0.. 0.33 -> setDrawableColor(v, R.color.prisma_green)
            slotPercentage in 0.33..0.66 -> setDrawableColor(
                v,
                R.color.prisma_yellow
            )
            slotPercentage > 0.66 && slotPercentage < 0.9 -> setDrawableColor(
                v,
                R.color.prisma_light_brown
            )
            // From 90% up to, but not including, 100%, the bar is hidden and the almost-full icon
            // is shown instead; 19 of 20 gives 0.95.
            slotPercentage >= 0.9 && slotPercentage < 1.0 -> {
                statusIndicator.visibility = View.GONE
                imageSlotAlmostFullIndicator.visibility = View.VISIBLE

            }
            slotPercentage >= 1 -> setDrawableColor(v, R.color.transparent)
        }
    }

    private fun setSlotStatusStyle(slot: Slot, isSelected: Boolean, isEditingOrder: Boolean) {
        val text: String
        var textColor = R.color.black
        var indicatorColorRes = R.color.prisma_cta_color
        val indicatorDrawable: Drawable?

        when {
            slot.isFull -> {
                text = context.getString(R.string.full)
                textColor = R.color.gray
                indicatorColorRes = R.color.gray
                indicatorDrawable = ContextCompat.getDrawable(
                    context,
                    if (isSelected) R.color.prisma_cta_color else R.color.white
                )
            }
            isSelected -> {
                text = if (isEditingOrder)
                    context.getString(R.string.selected)
                else context.getString(R.string.reserved)
                indicatorDrawable = ContextCompat.getDrawable(context, R.color.prisma_cta_color)
            }
            else -> {
                text = if (isEditingOrder)
                    context.getString(R.string.select)
                else context.getString(R.string.reserve)
                indicatorDrawable = ContextCompat.getDrawable(context, R.color.white)
            }
        }
        reserveText.text = text
        // The label takes the indicator colour rather than the text colour, so it is CTA-coloured
        // unless the slot is full.
        reserveText.setTextColor(ContextCompat.getColor(context, indicatorColorRes))
        slotTitle.setTextColor(ContextCompat.getColor(context, textColor))
        slotPrice.setTextColor(ContextCompat.getColor(context, textColor))
        selectedIndicator.background = indicatorDrawable
    }

    private fun setDrawableColor(v: View, colorId: Int) {
        val backgroundDrawable = v.background
        // Only shape, gradient and colour backgrounds are recoloured, in place; any other drawable
        // keeps its colour.
        if (backgroundDrawable is ShapeDrawable) {
            val shapeDrawable = backgroundDrawable
            shapeDrawable.paint.color = ContextCompat.getColor(context, colorId)
        } else if (backgroundDrawable is GradientDrawable) {
            val gradientDrawable = backgroundDrawable
            gradientDrawable.setColor(ContextCompat.getColor(context, colorId))
        } else if (backgroundDrawable is ColorDrawable) {
            val colorDrawable = backgroundDrawable
            colorDrawable.color = ContextCompat.getColor(context, colorId)
        }
    }
}
