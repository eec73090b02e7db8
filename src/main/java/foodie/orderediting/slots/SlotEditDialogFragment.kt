/*
 * Shows a full-screen dialog in which the user picks a new delivery slot for an existing order.
 * The order and place theme arrive as serialized arguments. onViewCreated builds a
 * SlotEditViewModel, attaches this fragment as its view and asks for slots; the
 * SlotEditInterface.View methods below are the callbacks it can use. renderSlots draws a
 * four-entry colour legend and a list of date headers that expand into slot rows. Clicks on rows
 * update the shared selectedSlot, and the save button hands that slot and the order back to the
 * view model.
 */
package foodie.orderediting.slots

import android.annotation.SuppressLint
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.ShapeDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.lordalio.Foodie.R

import foodie.apiresponses.foodieCheckout.DeliverySlotObject
import foodie.apiresponses.foodieCheckout.Slot
import foodie.apiresponses.order.Order
import foodie.apiresponses.store.PlaceTheme
import foodie.checkout.slotselection.SlotDateHeaderViewHolder
import foodie.checkout.slotselection.SlotRowViewHolder
import foodie.extensions.toViewVisibility
import foodie.generics.GenericAdapter
import foodie.orderediting.payment.EditPaymentMethodDialogFragment
import foodie.util.FoodieApiUtil

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class SlotEditDialogFragment : DialogFragment(), SlotEditInterface.View {

    /**
     * Holds the subscription to the adapter's click stream made in showSlots.
     */
    private val subscription: CompositeDisposable = CompositeDisposable()
    lateinit var order: Order
    lateinit var viewModel: SlotEditViewModel
    lateinit var placeTheme: PlaceTheme
    /**
     * Run by refreshOrderView and passed on to the repayment dialog; the empty default lets it be
     * called even when nothing was supplied.
     */
    var refreshRequired: () -> Unit = {}

    companion object {
        private const val ARG_ORDER = "order"
        private const val ARG_PLACE_THEME = "place_theme"

        /**
         * Order and theme travel in the arguments bundle, while the refresh callback is held only
         * in the field.
         */
        fun newInstance(order: Order, placeTheme: PlaceTheme, refreshRequired: () -> Unit): SlotEditDialogFragment {
            val args = Bundle()
            args.putSerializable(ARG_ORDER, order)
            args.putSerializable(ARG_PLACE_THEME, placeTheme)
            val fragment = SlotEditDialogFragment()
            fragment.arguments = args
            fragment.refreshRequired = refreshRequired
            return fragment
        }

    }

    override fun onStart() {
        super.onStart()

        // The dialog window exists by onStart, so the layout can be stretched to the full screen
        // here.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.foodie_order_edit_slot_selection, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both arguments must be present: a cast of null to these non-null types throws.
        order = arguments?.getSerializable(ARG_ORDER) as Order
        placeTheme = arguments?.getSerializable(ARG_PLACE_THEME) as PlaceTheme
        applyPlaceTheme()
        // The view is attached before slots are requested, so the view model's callbacks have a
        // target.
        viewModel = SlotEditViewModel(context!!, FoodieApiUtil(context!!))
        viewModel.attachView(this)
        viewModel.getDeliverySlots(order)
    }

    override fun onDestroyView() {
        // Requests still running are dropped, so their answers do not reach this destroyed view.
        viewModel.detachView()
        super.onDestroyView()
    }

    private fun applyPlaceTheme() {
        placeTheme = arguments?.getSerializable(ARG_PLACE_THEME) as PlaceTheme

        // The save label uses the secondary colour unless the theme asks for the main colour only.
        if (!placeTheme.useMainColorOnly) {
            view!!.findViewById<TextView>(R.id.slotSelectionSave).setTextColor(placeTheme.secondaryColor)
        } else {
            view!!.findViewById<TextView>(R.id.slotSelectionSave).setTextColor(placeTheme.mainColor)
        }

    }

    override fun setTitleDelivery() {
        // do nothing, this function is not required here
    }

    override fun setTitlePickup() {
        // do nothing, this function is not required here
    }

    override fun showLoader(show: Boolean) {
        view!!.findViewById<RelativeLayout>(R.id.progressloader).visibility = show.toViewVisibility()
    }

    /**
     * Left empty, so the call has no visible effect in this dialog.
     */
    override fun showDayLimitation() {

    }

    override fun showRepaymentDialog(order: Order, checkoutUrl: String) {
        val dialog = EditPaymentMethodDialogFragment.newInstance(order, checkoutUrl, placeTheme, refreshRequired)
        // Not cancelable, so back presses and outside touches do not close the repayment dialog.
        dialog.isCancelable = false
        dialog.show(requireFragmentManager(), "EditPaymentMethodDialogFragment")
    }

    override fun renderSlots(slots: MutableList<DeliverySlotObject>) {
        view!!.findViewById<RecyclerView>(R.id.slotsRecyclerView).setHasFixedSize(true)
        view!!.findViewById<RecyclerView>(R.id.slotsRecyclerView).isNestedScrollingEnabled = false
        val linearLayoutMgr = LinearLayoutManager(context)
        linearLayoutMgr.orientation = LinearLayoutManager.VERTICAL
        view!!.findViewById<RecyclerView>(R.id.slotsRecyclerView).layoutManager = linearLayoutMgr
        // This later call is the one that stays in effect.
        view!!.findViewById<RecyclerView>(R.id.slotsRecyclerView).setHasFixedSize(false)
        renderStatusBar()
        showSlots(slots)
    }

    override fun showError() {
        Toast.makeText(context!!, R.string.error_perform_action, Toast.LENGTH_SHORT).show()
    }

    private fun showSlots(slots: MutableList<DeliverySlotObject>) {
        // Every item is a DeliverySlotObject: a non-empty date marks a date header, an empty date
        // marks a slot row. The layout id doubles as the view type that getViewHolder switches on.
        val mAdapter = object : GenericAdapter<Any>(slots) {
            override fun getLayoutId(position: Int, obj: Any): Int {
                return if ((obj as DeliverySlotObject).date.isNotEmpty()) R.layout.list_header else R.layout.foodie_checkout_slot_row
            }

            override fun getViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {
                return if (viewType == R.layout.list_header) SlotDateHeaderViewHolder(view) else SlotRowViewHolder(view, this@SlotEditDialogFragment.context!!, true)
            }
        }

        view!!.findViewById<RecyclerView>(R.id.slotsRecyclerView).layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        // Captured by the click handler, so it keeps the last selected row across clicks for this
        // adapter.
        var previouslySelectedSlot: DeliverySlotObject? = null

        // Handlers run on the main thread, where adapter and view changes must happen.
        subscription.add(mAdapter.positionClicks
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ data ->
                    if ((data.obj as DeliverySlotObject).date.isNotEmpty()) {
                        // date header: expand or collapse it by adding/removing its slot rows
                        val currentPosition = data.position
                        // Collapsing: for a header at position 3 with 4 slots, position 4 is
                        // removed four times, since each removal shifts the next row up.
                        if ((data.obj as DeliverySlotObject).expanded) {
                            (data.obj as DeliverySlotObject).expanded = !(data.obj as DeliverySlotObject).expanded
                            mAdapter.updateItem(data.obj)

                            val startingPos = currentPosition + 1
                            val slotCount = (data.obj as DeliverySlotObject).slots.size
                            for (i in 0 until slotCount) {
                                mAdapter.removeItem(startingPos)
                                mAdapter.notifyItemRangeChanged(0, mAdapter.itemCount)
                            }
                        } else {
                            (data.obj as DeliverySlotObject).expanded = !(data.obj as DeliverySlotObject).expanded
                            mAdapter.updateItem(data.obj)

                            // Expanding: for the same header, rows are inserted at positions 4, 5,
                            // 6 and 7, matching the range a later collapse removes.
                            var startingPos = currentPosition + 1
                            (data.obj as DeliverySlotObject).slots.forEach {
                                // Each new row has an empty date and no sub-slots, so it renders
                                // as a slot row; it starts selected when its slot equals the
                                // tracked selection's slot.
                                mAdapter.appendItem(DeliverySlotObject(ArrayList(), "", false, it, previouslySelectedSlot?.slot == it), startingPos++)
                                mAdapter.notifyItemRangeChanged(0, mAdapter.itemCount)
                            }
                        }

                        view!!.findViewById<RecyclerView>(R.id.slotsRecyclerView).invalidate()
                    } else {
                        // slot row: select it, deselect the previously selected one and notify the view model
                        (data.obj as DeliverySlotObject).selected = true
                        mAdapter.updateItem(data.obj)

                        if (previouslySelectedSlot != null) {
                            // indexOf can return -1 when the earlier row has been removed, such as
                            // by collapsing its header; the click is then tracked as the only
                            // selection.
                            val previousPosition = mAdapter.listItems.indexOf(previouslySelectedSlot!!)
                            if (previousPosition >= 0) {
                                (mAdapter.listItems[previousPosition] as DeliverySlotObject).selected = false
                                mAdapter.notifyItemChanged(previousPosition)
                                // When the cleared row carries the clicked slot's id, nothing
                                // stays tracked as previously selected.
                                previouslySelectedSlot =
                                        if ((mAdapter.listItems[previousPosition] as DeliverySlotObject).slot!!.id == (data.obj as DeliverySlotObject).slot!!.id) {
                                            null
                                        } else {
                                            data.obj as DeliverySlotObject
                                        }
                            } else {
                                previouslySelectedSlot = data.obj as DeliverySlotObject
                            }
                        } else {
                            previouslySelectedSlot = data.obj as DeliverySlotObject
                        }
                        // Slot rows always carry a slot, which is stored for saving and reported
                        // to the view model.
                        setSlotSelected((data.obj as DeliverySlotObject).slot!!)
                        viewModel.timeSlotSelected(data.obj as DeliverySlotObject)
                    }
                }))
        view!!.findViewById<RecyclerView>(R.id.slotsRecyclerView).adapter = mAdapter
        // The slot passed may be null when no row has been clicked yet.
        view!!.findViewById<TextView>(R.id.slotSelectionSave).setOnClickListener {
            viewModel.saveSlotChange(selectedSlot, order)
        }
    }

    /**
     * Set only from slot-row clicks through setSlotSelected.
     */
    var selectedSlot: Slot? = null

    private fun setSlotSelected(slot: Slot) {
        selectedSlot = slot
    }

    override fun showSlotChanged() {
        Toast.makeText(context!!, R.string.delivery_slot_changed, Toast.LENGTH_SHORT).show()
    }

    override fun dismissDialog() {
        dismiss()
    }

    override fun refreshOrderView() {
        refreshRequired()
    }

    private fun renderStatusBar() {
        // Legend entries, in order: available in green, some orders in yellow, nearly full in
        // light brown, and closing, which hides the dot and shows the pulsing image instead.
        for (i in 0 until 4) {
            val layoutInflater = LayoutInflater.from(context)

            @SuppressLint("InflateParams") val view = layoutInflater.inflate(R.layout.partial_status_code_bar, null)
            this.view!!.findViewById<LinearLayout>(R.id.layoutStatusBar).addView(view)
            val statusDescription = view.findViewById<TextView>(R.id.order_status_desc)
            val dotView = view.findViewById<View>(R.id.status_indicator)
            val pulsingViewLayout = view.findViewById<View>(com.lordalio.Foodie.R.id.image_slot_almost_full_indicator) as ImageView
            if (i == 0) {
                statusDescription.text = resources.getString(R.string.available)
                setDrawableColor(dotView, R.color.prisma_green)
            } else if (i == 1) {
                statusDescription.text = resources.getString(R.string.some_orders)
                setDrawableColor(dotView, R.color.prisma_yellow)
            } else if (i == 2) {
                statusDescription.text = resources.getString(R.string.nearly_full)
                setDrawableColor(dotView, R.color.prisma_light_brown)
            } else if (i == 3) {
                statusDescription.text = context!!.getString(R.string.slot_closing)
                dotView.visibility = View.GONE
                pulsingViewLayout.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Resolves the colour resource and tints the dot's background in place; backgrounds other than
     * shape, gradient or colour drawables are left as they are.
     */
    private fun setDrawableColor(dotView: View, color: Int) {
        val unwrappedDrawable = dotView.background
        if (unwrappedDrawable is ShapeDrawable) {
            (unwrappedDrawable).paint.color = ContextCompat.getColor(context!!, color)

        } else if (unwrappedDrawable is GradientDrawable) {
            unwrappedDrawable.setColor(ContextCompat.getColor(context!!, color))
        } else if (unwrappedDrawable is ColorDrawable) {
            unwrappedDrawable.color = ContextCompat.getColor(context!!, color)
        }
    }

}
