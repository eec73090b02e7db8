/*
 * Builds a view with a four-row status legend above a vertical RecyclerView of service slots
 * grouped under date headers. Construction inflates the layout, fills the legend, turns the
 * ServiceSlot list into header items that carry their slots as hidden children, and attaches a
 * SlotsExpandableListAdapter. A one-shot callback runs on the first global layout after the
 * adapter is attached and clicks the first few headers. Slot clicks from the adapter come back
 * through slotClicked and go to the registered SlotItemSelectedListener.
 */
package foodie.views

import android.app.Activity
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.ShapeDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewTreeObserver.OnGlobalLayoutListener
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager

import com.lordalio.Foodie.R

import foodie.InternalConfig
import foodie.apiresponses.checkout.ServiceSlot
import foodie.apiresponses.store.Place
import foodie.apiresponses.store.Slot
import foodie.slots.SlotsExpandableListAdapter

import kotlinx.android.synthetic.main.slot_list_view.view.*

class SlotList(context: Context,
               private var slots: List<ServiceSlot>,
               var store: Place) : RelativeLayout(context), SlotsExpandableListAdapter.SlotClickListener {

    // The context must be an Activity, and init uses it at once, so any other context fails with a
    // ClassCastException during construction.
    private val activity: Activity by lazy { context as Activity }
    private var slotItemSelectedListener: SlotItemSelectedListener? = null
    // Set by displayRowsExpandedByDefault and cleared after it runs once.
    private var mRecyclerViewReadyCallback: RecyclerViewReadyCallback? = null

    private fun inflate() {
        LayoutInflater.from(activity).inflate(R.layout.slot_list_view, this, true)
        slotsRecyclerView.setHasFixedSize(true)

        slotsRecyclerView.isNestedScrollingEnabled = false;
        val layoutManager = LinearLayoutManager(activity)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        slotsRecyclerView.layoutManager = layoutManager
        slotsRecyclerView.setHasFixedSize(false)

        renderStatusBar()
        showSlots(slots)
    }

    // This runs after the property initializers above, so the callback stored during inflate is
    // not reset by its field's null initializer; declaring those fields below this block would
    // wipe it.
    init {
        inflate()
    }
    private fun renderStatusBar(){
        for (i in 0..3) {
            // Inflated with a null parent, so the row root's own layout parameters are ignored and
            // addView gives it the container's defaults.
            val statusBarItem = activity.layoutInflater.inflate(R.layout.partial_status_code_bar, null) as LinearLayout
            layoutStatusBar.addView(statusBarItem)
            val textView = statusBarItem.findViewById(R.id.order_status_desc) as TextView
            val statusIndicator = statusBarItem.findViewById(R.id.status_indicator) as View
            val statusIndicatorAlmostFull = statusBarItem.findViewById(R.id.image_slot_almost_full_indicator) as ImageView
            // Indices 0 to 2 tint the round indicator with a colour resource; index 3 hides it and
            // shows the almost-full image instead, with its label taken from a literal.
            when (i) {
                0 -> {
                    textView.text = resources.getString(R.string.available)
                    setDrawableColor(statusIndicator, R.color.prisma_green)
                }
                1 -> {
                    textView.text = resources.getString(R.string.some_orders)
                    setDrawableColor(statusIndicator, R.color.prisma_yellow)
                }
                2 -> {
                    textView.text = resources.getString(R.string.nearly_full)
                    setDrawableColor(statusIndicator, R.color.prisma_light_brown)
                }
                3 -> {
                    textView.text = "Sulkeutumassa"
                    statusIndicator.visibility = View.GONE
                    statusIndicatorAlmostFull.visibility = View.VISIBLE
                }
            }
        }
    }

    private fun showSlots(slots: List<ServiceSlot>) {
        val slotsSortedByDate = setDataForExpandableList(slots)
        val adapter = SlotsExpandableListAdapter(activity, slotsSortedByDate, true, 0)
        adapter.setSlotlotClickListener(this)
        // The layout listener and callback are in place before the adapter is set, so the first
        // layout pass that holds header rows finds the callback ready.
        addRecyclerViewGlobalLayoutListener()
        displayRowsExpandedByDefault()
        slotsRecyclerView.adapter = adapter
    }


    private fun addRecyclerViewGlobalLayoutListener() {
        // The listener stays registered on the view tree, so clearing the field is what stops the
        // header clicks from repeating on later layout passes.
        slotsRecyclerView.viewTreeObserver.addOnGlobalLayoutListener(OnGlobalLayoutListener {
            mRecyclerViewReadyCallback?.onLayoutReady()
            mRecyclerViewReadyCallback = null
        })
    }

    private fun displayRowsExpandedByDefault() {
        mRecyclerViewReadyCallback = object : RecyclerViewReadyCallback {
            override fun onLayoutReady() {
                var i = 0
                // Bounded by both the configured count and childCount, so only rows that were laid
                // out get clicked; a configured count of 3 with 2 laid-out rows clicks rows 0 and
                // 1.
                while (i < InternalConfig.countOfExpandedHeadersInSlotsView && i < slotsRecyclerView.childCount) {
                    val headerHolder = slotsRecyclerView.findViewHolderForLayoutPosition(i)
                    headerHolder!!.itemView.findViewById<View>(R.id.header).performClick()
                    i++
                }
            }
        }
    }


    // Each ServiceSlot becomes one HEADER item for its date, and every slot is wrapped as a CHILD
    // item in that header's invisibleChildren rather than in the returned list; two dates with 3
    // and 2 slots give 2 headers holding 3 and 2 hidden children.
    private fun setDataForExpandableList(serviceSlots: List<ServiceSlot>): MutableList<SlotsExpandableListAdapter.Item> {
        val data: MutableList<SlotsExpandableListAdapter.Item> = ArrayList()
        for (slotsByDate in serviceSlots) {
            val h = SlotsExpandableListAdapter.Item(SlotsExpandableListAdapter.HEADER, slotsByDate.date)
            h.invisibleChildren = ArrayList()
            for (slot in slotsByDate.slots) {
                // Writes the group date onto each Slot, changing the caller's objects, so a child
                // item carries its date on its own.
                slot.date = slotsByDate.date
                h.invisibleChildren!!.add(SlotsExpandableListAdapter.Item(SlotsExpandableListAdapter.CHILD, slot))

            }
            data.add(h)
        }
        return data
    }

    // Resolves the colour resource and writes it into the background according to its drawable
    // type; a null background or any other drawable type is left unchanged.
    fun setDrawableColor(view: View, color: Int) {
        when (view.background) {
            is ShapeDrawable -> {
                (view.background as ShapeDrawable).paint.color = ContextCompat.getColor(activity, color)
            }
            is GradientDrawable -> {
                (view.background as GradientDrawable).setColor(ContextCompat.getColor(activity, color))
            }
            is ColorDrawable -> {
                (view.background as ColorDrawable).setColor(ContextCompat.getColor(activity, color))
            }
        }
    }


    override fun slotClicked(slot: Slot) {
        slotItemSelectedListener?.slotSelected(slot)
    }

    fun setSlotlotClickListener(listener: SlotItemSelectedListener) {
        slotItemSelectedListener = listener
    }

    interface SlotItemSelectedListener {
        fun slotSelected(slot: Slot)
    }

    interface RecyclerViewReadyCallback {
        fun onLayoutReady()
    }


}
