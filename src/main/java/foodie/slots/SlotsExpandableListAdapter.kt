/*
 * Backs a RecyclerView of delivery or pickup time slots, built from one flat list where each
 * header row is followed by its slot rows. Tapping a header collapses its slot rows by moving them
 * out of the list into the header's item, and a second tap puts them back. Tapping a slot row
 * either just selects it and notifies a SlotClickListener (checkout mode) or reserves it through
 * RetailerApiUtil, cancelling the reservation that PlaceUtil has stored. Three fields carry the
 * selection between taps, binds and network callbacks: selectedSlot, selectedRow and
 * previouslySelectedRow.
 */
package foodie.slots

import android.app.Activity
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.ShapeDrawable
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.lordalio.Foodie.R

import foodie.InternalConfig
import foodie.apiresponses.store.Slot
import foodie.apiresponses.store.SlotReservationResponse
import foodie.util.ConfigUtil
import foodie.util.PlaceUtil
import foodie.util.RetailerApiUtil
import foodie.util.SharedPrefsUtil

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.Locale

/**
 * The data list mixes HEADER and CHILD items. isCheckout switches slot taps between local
 * selection and a server reservation, and deliveryTypeInt picks the pickup or delivery reservation
 * endpoint.
 */
class SlotsExpandableListAdapter(private var activity: Activity, private var data: MutableList<Item>, private val isCheckout: Boolean, deliveryTypeInt: Int) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Holder that last showed the selected state, so the next tap can reset its label and check
     * mark. It is set by updateSelectedRow and when a row bound by setSlotPriceData matches
     * selectedSlot.
     */
    private var previouslySelectedRow: sListChildViewHolder? = null
    /**
     * Assigned in the click listener before any request starts, so the reservation callbacks
     * update the row that was tapped.
     */
    private lateinit var selectedRow: sListChildViewHolder
    private var locale: Locale = InternalConfig.locale
    private var sharedPrefsUtil = SharedPrefsUtil(activity)
    private val deliveryType: Int = deliveryTypeInt
    private val placeUtil = PlaceUtil(activity)
    /**
     * Read once when the adapter is built; reserving and cancelling return early when it is null.
     */
    private val selectedPlace = placeUtil.selectedPlace
    private val retailerApiUtil = RetailerApiUtil(ConfigUtil().httpBaseRetail)
    /**
     * The button labels differ between checkout mode and reservation mode; the Reserved label
     * replaces the first after a successful pick.
     */
    private val reserveText = if (isCheckout) "Valitse" else "Varaa"
    private val reservedText = if (isCheckout) "Valittu" else "Varattu"
    private var slotClickListener: SlotClickListener? = null
    /**
     * Bound rows are compared against this with == to decide whether they show the selected state;
     * it is cleared when a reservation fails.
     */
    private var selectedSlot: Slot? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        val vi = parent.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        return when (viewType) {
            HEADER -> {
                val view = vi.inflate(R.layout.list_header, parent, false)
                sListHeaderViewHolder(view)
            }
            CHILD -> {
                val view = vi.inflate(R.layout.partial_delivery_slot_row, parent, false)
                val vTemp = sListChildViewHolder(view)
                // Attached once per created holder; because it reads adapterPosition at click
                // time, a recycled holder resolves whichever item it currently shows.
                vTemp.contentLayout.setOnClickListener(slotRowOnClickListner(vTemp))
                vTemp
            }
            else -> {
                val view = vi.inflate(R.layout.list_header, parent, false)
                sListHeaderViewHolder(view)
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = data[position]
        val viewType = item.type

        if (viewType == HEADER) {
            setHeaderRowData(holder as sListHeaderViewHolder, item)
        } else if (viewType == CHILD) {
            val itemController = holder as sListChildViewHolder
            itemController.refferalItem = item
            setChildRowData(itemController, position)
        }
    }

    override fun getItemViewType(position: Int): Int {
        return data[position].type
    }

    override fun getItemCount(): Int {
        return data.size
    }

    private fun slotRowOnClickListner(childViewHolder: sListChildViewHolder): View.OnClickListener {
        return View.OnClickListener { v ->
            val slot = data.getOrNull(childViewHolder.adapterPosition)?.slot ?: return@OnClickListener
            // Full slots cannot be picked.
            if (slot.isFull) {
                return@OnClickListener
            }
            selectedRow = childViewHolder
            // The earlier row's visuals are reset. In reservation mode the stored reservation is
            // also cancelled; that request and the new reservation run independently, not one
            // after the other.
            if (previouslySelectedRow != null) {
                previouslySelectedRow!!.textViewReserve.text = reserveText
                previouslySelectedRow!!.imageViewSelectOn.visibility = View.GONE
                if (!isCheckout)
                    CancelReservation()
            }
            // The spinner replaces the selection controls until a result arrives; the checkout
            // branch restores them at once.
            selectedRow.progessBarReserve.visibility = View.VISIBLE
            selectedRow.layoutSelectSlot.visibility = View.GONE
            // Checkout mode makes no network call: it records the slot, informs the listener and
            // finishes the row update immediately.
            if (isCheckout) {
                selectedSlot = slot
                slotClickListener?.slotClicked(slot)
                updateSelectedRow()
            } else {
                reserveSlot(slot)
            }
        }
    }

    private fun headerRowOnClickListner(item: Item, headerViewHolder: sListHeaderViewHolder): View.OnClickListener {
        return View.OnClickListener { v -> UpdateChildLayoutVisibility(item, headerViewHolder) }
    }

    // Collapses the child rows below the header into the item, or puts them back if already collapsed.
    private fun UpdateChildLayoutVisibility(item: Item, itemController: sListHeaderViewHolder) {
        // A null invisibleChildren means the header is expanded. Example: header at 3, slots at 4,
        // 5 and 6, next header at 7; the loop removes index 4 three times, then
        // notifyItemRangeRemoved(4, 3).
        if (item.invisibleChildren == null) {
            item.invisibleChildren = ArrayList()
            var count = 0
            // Item does not override equals, so indexOf finds this exact header object.
            val pos = data.indexOf(itemController.refferalItem)
            while (data.size > pos + 1 && data[pos + 1].type == CHILD) {
                item.invisibleChildren!!.add(data.removeAt(pos + 1))
                count++
            }
            notifyItemRangeRemoved(pos + 1, count)
            itemController.imageViewExpandToggle.setImageResource(R.drawable.chevron_down_gray)
        } else {
            val pos = data.indexOf(itemController.refferalItem)
            var index = pos + 1
            for (i in item.invisibleChildren!!) {
                data.add(index, i)
                index++
            }
            // index - pos - 1 is the count of reinserted rows; with pos 3 and three children,
            // index ends at 7 and the range is (4, 3).
            notifyItemRangeInserted(pos + 1, index - pos - 1)
            itemController.imageViewExpandToggle.setImageResource(R.drawable.chevron_up_gray)
            // Back to null, so the next tap collapses again.
            item.invisibleChildren = null
        }
    }

    private fun setHeaderRowData(headerViewHolder: sListHeaderViewHolder, item: Item) {
        headerViewHolder.refferalItem = item
        headerViewHolder.textViewHeader.text = item.text
        headerViewHolder.viewDivider.visibility = View.GONE
        // Only the collapsed state sets an icon here, so a recycled header may keep the icon its
        // earlier item left.
        if (item.invisibleChildren != null)
            headerViewHolder.imageViewExpandToggle.setImageResource(R.drawable.chevron_down_gray)

        // Recreated on every bind so the listener captures the item now shown in this holder.
        headerViewHolder.viewHeaderLayout.setOnClickListener(headerRowOnClickListner(item, headerViewHolder))
    }

    private fun setChildRowData(childViewHolder: sListChildViewHolder, position: Int) {
        val slot = data[position].slot

        // Rows whose item has no slot keep whatever a previous bind left in them.
        if (slot != null) {
            setSlotStatusBarColor(childViewHolder, slot)
            setSlotTimeData(childViewHolder, slot)
            setSlotPriceData(childViewHolder, slot)
        }
    }

    private fun setSlotStatusBarColor(childViewHolder: sListChildViewHolder, slot: Slot) {

        // Both indicators are reset first because holders are recycled between slots of different
        // fill.
        childViewHolder.statusIndicator.visibility = View.VISIBLE
        childViewHolder.imageAlmostFullSlot.visibility = View.GONE

        val fillPercentage = slot.fillPercentage

        // Bands: 0–33 green, above 33 to 66 yellow, above 66 and below 90 light brown, 90 to below
        // 100 swaps the bar for the almost-full icon, and 100 or more is transparent. For example,
        // 95 shows the icon. A negative value matches no branch and keeps the reset state.
        if (fillPercentage >= 0.00 && fillPercentage <= 33.00) {
            setStatusBarColorCode(childViewHolder, R.color.prisma_green)
        } else if (fillPercentage > 33.00 && fillPercentage <= 66.00) {
            setStatusBarColorCode(childViewHolder, R.color.prisma_yellow)
        } else if (fillPercentage > 66.00 && fillPercentage < 90.00) {
            setStatusBarColorCode(childViewHolder, R.color.prisma_light_brown)
        } else if (fillPercentage >= 90.00 && fillPercentage < 100.00) {
            childViewHolder.statusIndicator.visibility = View.GONE
            childViewHolder.imageAlmostFullSlot.visibility = View.VISIBLE
        } else if (fillPercentage >= 100.00) {
            setStatusBarColorCode(childViewHolder, R.color.transparent)
        }
    }

    private fun setSlotTimeData(childViewHolder: sListChildViewHolder, slot: Slot) {
        childViewHolder.textViewTime.text = "${slot.startTime} - ${slot.endTime}"

    }

    private fun setSlotPriceData(childViewHolder: sListChildViewHolder, slot: Slot) {
        // The locale decides the decimal separator; a priceVat of 4.9 gives two decimals followed
        // by the currency suffix.
        val priceDisp = String.format(locale, "%.2f%s", slot.priceVat, InternalConfig.CURRENCY)
        childViewHolder.textViewPrice.text = String.format(locale, "Keräilymaksu %s", priceDisp)
        val isSelected = selectedSlot != null && slot == selectedSlot
        childViewHolder.textViewReserve.text = if (isSelected) reservedText else reserveText
        childViewHolder.imageViewSelectOn.visibility = if (isSelected) View.VISIBLE else View.GONE
        // Remembering the bound selected row lets the next tap clear its check mark even after
        // scrolling.
        if (isSelected) previouslySelectedRow = childViewHolder
    }

    private fun setStatusBarColorCode(h: sListChildViewHolder, c: Int) {
        // The color is set according to the background's drawable type; any other type is left
        // unchanged.
        val drawable = h.statusIndicator.background
        if (drawable is ShapeDrawable) {
            drawable.paint.color = ContextCompat.getColor(activity, c)
        } else if (drawable is GradientDrawable) {
            drawable.setColor(ContextCompat.getColor(activity, c))
        } else if (drawable is ColorDrawable) {
            drawable.color = ContextCompat.getColor(activity, c)
        }
    }

    private fun reserveSlot(slot: Slot) {
        // Set before the request so that rows bound meanwhile show the pending choice; the failure
        // paths clear it.
        selectedSlot = slot
        // PlaceUtil.COLLECT selects the pickup endpoint; every other value goes to delivery.
        if (deliveryType == PlaceUtil.COLLECT) {
            reservePickupSlots(slot)
        } else {
            reserveDeliverySlots(slot)
        }
    }

    private fun reserveDeliverySlots(slot: Slot) {
        selectedPlace ?: return
        retailerApiUtil.reserveDeliverySlot(selectedPlace.uuid, slot)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ success ->
                Log.e("reserveDeliverySlots", "success: ${success.data}")
                // A response without a slot is treated as a failure, with the same cleanup as
                // onReserveFailed.
                if (success == null || success.data.slot == null) {
                    selectedSlot = null
                    Toast.makeText(activity, R.string.error_perform_action, Toast.LENGTH_LONG).show()
                    selectedRow.progessBarReserve.visibility = View.GONE
                    selectedRow.layoutSelectSlot.visibility = View.VISIBLE
                } else {
                    // On success the row is marked and the response is stored, so that
                    // CancelReservation can release it on the next tap.
                    updateSelectedRow()
                    saveSlotInfo(success)
                }
            }, { error ->
                Log.e("reserveDeliverySlots", "error: ${error.message}")
                onReserveFailed()
            })
    }

    /**
     * Mirrors reserveDeliverySlots against the pickup endpoint.
     */
    private fun reservePickupSlots(slot: Slot) {
        selectedPlace ?: return
        retailerApiUtil.reservePickupSlot(selectedPlace.uuid, slot)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ success ->
                Log.e("reservePickupSlots", "success: ${success.data}")
                if (success == null || success.data.slot == null) {
                    selectedSlot = null
                    Toast.makeText(activity, R.string.error_perform_action, Toast.LENGTH_LONG).show()
                    selectedRow.progessBarReserve.visibility = View.GONE
                    selectedRow.layoutSelectSlot.visibility = View.VISIBLE
                } else {
                    updateSelectedRow()
                    saveSlotInfo(success)
                }
            }, { error ->
                Log.e("reservePickupSlots", "error: ${error.message}")
                onReserveFailed()
            })
    }

    private fun saveSlotInfo(reservedSlot: SlotReservationResponse) {
        // The stored response is what CancelReservation later reads back as selectedSlotData.
        placeUtil.setSelectedSlotData(reservedSlot)
    }

    /**
     * Error path: the choice is dropped and the tapped row gets its controls back so the user can
     * retry.
     */
    private fun onReserveFailed() {
        selectedSlot = null
        Toast.makeText(activity, R.string.error_perform_action, Toast.LENGTH_LONG).show()
        selectedRow.progessBarReserve.visibility = View.GONE
        selectedRow.layoutSelectSlot.visibility = View.VISIBLE
    }

    /**
     * Shared completion for both modes; the reserved toast appears only when reserving.
     */
    private fun updateSelectedRow() {
        selectedRow.progessBarReserve.visibility = View.GONE
        selectedRow.layoutSelectSlot.visibility = View.VISIBLE
        selectedRow.imageViewSelectOn.visibility = View.VISIBLE
        selectedRow.textViewReserve.text = reservedText
        previouslySelectedRow = selectedRow
        if (!isCheckout)
            Toast.makeText(activity, R.string.reserve_slot_reserved, Toast.LENGTH_LONG).show()
    }

    /**
     * The endpoint is chosen from the stored reservation's own slot deliveryType, not from this
     * adapter's deliveryType, so it matches how the old slot was booked. Results are only logged.
     */
    private fun CancelReservation() {
        selectedPlace ?: return
        val selectedSlotData = placeUtil.selectedSlotData
        val isPickup = selectedSlotData?.data?.slot?.deliveryType == PlaceUtil.COLLECT
        if (isPickup) {
            retailerApiUtil.deleteReservedPickupSlot(selectedPlace.uuid, selectedSlotData!!)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    Log.e("deleteReservedPickup", "success: ")
                }, { error ->
                    Log.e("deleteReservedPickup", "error: ${error.message}")
                })
        } else {
            // Without a stored reservation there is nothing to cancel.
            selectedSlotData ?: return
            retailerApiUtil.deleteReservedDeliverySlot(selectedPlace.uuid, selectedSlotData)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    Log.e("deleteReservedDeli", "success: ")
                }, { error ->
                    Log.e("deleteReservedDeli", "error: ${error.message}")
                })
        }
    }

    /**
     * The listener is called only in checkout mode, when a slot row that is not full is tapped.
     */
    fun setSlotlotClickListener(listener: SlotClickListener) {
        this.slotClickListener = listener
    }

    /**
     * A header carries text; a child carries a slot. While its header is collapsed,
     * invisibleChildren holds the removed child items in order.
     */
    class Item {
        var type: Int = 0
        var text: String? = null
        var invisibleChildren: MutableList<Item>? = null
        var slot: Slot? = null

        constructor(type: Int, text: String) {
            this.type = type
            this.text = text
        }

        constructor(type: Int, slot: Slot) {
            this.type = type
            this.slot = slot
        }
    }

    private class sListHeaderViewHolder constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var refferalItem: Item? = null
        var textViewHeader: TextView = itemView.findViewById(R.id.headerTitle)
        var imageViewExpandToggle: ImageView = itemView.findViewById(R.id.btnExpandToggle)
        var viewDivider: View = itemView.findViewById(R.id.view)
        var viewHeaderLayout: View = itemView.findViewById(R.id.header)
    }

    private class sListChildViewHolder constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var refferalItem: Item? = null
        var textViewTime: TextView = itemView.findViewById(R.id.time)
        var textViewPrice: TextView = itemView.findViewById(R.id.price)
        var textViewReserve: TextView = itemView.findViewById(R.id.textViewReserve)
        var imageViewSelectOn: ImageView = itemView.findViewById(R.id.image_select_on)
        var layoutSelectSlot: LinearLayout = itemView.findViewById(R.id.layout_select_slot)
        var progessBarReserve: ProgressBar = itemView.findViewById(R.id.reserve_loader)
        var statusIndicator: View = itemView.findViewById(R.id.status_indicator)
        var imageAlmostFullSlot: ImageView = itemView.findViewById(R.id.image_slot_almost_full_indicator)
        var contentLayout: View = itemView.findViewById(R.id.content_layout)
    }

    interface SlotClickListener {
        fun slotClicked(slot: Slot)
    }

    companion object {

        /**
         * Used both as Item.type and as the RecyclerView view type.
         */
        val HEADER = 0
        val CHILD = 1
    }
}
